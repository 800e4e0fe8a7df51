/*
 * Holds one MutableState and, when invoked with no arguments, hands it to
 * InvitationsScreenKt.invitationsScreenLambda193 and returns whatever that call gives back.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda193(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda193(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda193 {
            return InvitationsScreenKtExternalSyntheticLambda193(mutableState)
        }
    }
}
