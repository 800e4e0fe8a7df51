/*
 * Stores a single shared MutableState and hands it to
 * InvitationsScreenKt.invitationsScreenLambda184 each time it is invoked, returning the result of
 * that call.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda184(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda184(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda184 {
            return InvitationsScreenKtExternalSyntheticLambda184(mutableState)
        }
    }
}
