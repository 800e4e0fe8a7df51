/*
 * Wraps a single MutableState so that it can be handed out as a no-argument callback. Each invoke
 * forwards that same holder to InvitationsScreenKt.invitationsScreenLambda177 and returns the
 * callee's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda177(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda177(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda177 {
            return InvitationsScreenKtExternalSyntheticLambda177(mutableState)
        }
    }
}
