/*
 * Holds one MutableState and, on each call without arguments, forwards it to
 * InvitationsScreenKt.invitationsScreenLambda186 and returns what that call returns.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda186(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda186(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda186 {
            return InvitationsScreenKtExternalSyntheticLambda186(mutableState)
        }
    }
}
