/*
 * Wraps one shared MutableState as a no-argument callback. Each invoke passes it to
 * InvitationsScreenKt.invitationsScreenLambda190 and returns the callee's result.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda190(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda190(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda190 {
            return InvitationsScreenKtExternalSyntheticLambda190(mutableState)
        }
    }
}
