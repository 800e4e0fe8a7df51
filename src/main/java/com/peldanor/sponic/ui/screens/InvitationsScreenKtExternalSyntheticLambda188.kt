/*
 * Keeps a single MutableState and forwards it to InvitationsScreenKt.invitationsScreenLambda188
 * whenever it is called with no arguments, returning that result unchanged.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda188(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda188(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda188 {
            return InvitationsScreenKtExternalSyntheticLambda188(mutableState)
        }
    }
}
