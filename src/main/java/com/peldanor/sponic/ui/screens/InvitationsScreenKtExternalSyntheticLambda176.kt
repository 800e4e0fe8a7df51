/*
 * Holds one MutableState and, on each no-argument call, passes it to
 * InvitationsScreenKt.invitationsScreenLambda176 and returns that result. The holder is shared
 * rather than copied, so the callee always sees its current value.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda176(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda176(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda176 {
            return InvitationsScreenKtExternalSyntheticLambda176(mutableState)
        }
    }
}
