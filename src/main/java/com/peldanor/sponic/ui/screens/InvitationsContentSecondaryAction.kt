/*
 * Wraps one state holder so that a no-argument callback calls onInvitationsContentSecondaryAction
 * with it and returns its result; create just calls the constructor.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsContentSecondaryAction(
    @JvmField val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return onInvitationsContentSecondaryAction(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): InvitationsContentSecondaryAction {
            return InvitationsContentSecondaryAction(state)
        }
    }
}
