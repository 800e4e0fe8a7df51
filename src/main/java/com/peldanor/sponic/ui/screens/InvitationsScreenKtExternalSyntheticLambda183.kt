/*
 * Wraps one MutableState as a no-argument callback. Invoking it passes that holder to
 * InvitationsScreenKt.invitationsScreenLambda183 and returns the callee's result as is.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda183(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda183(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda183 {
            return InvitationsScreenKtExternalSyntheticLambda183(mutableState)
        }
    }
}
