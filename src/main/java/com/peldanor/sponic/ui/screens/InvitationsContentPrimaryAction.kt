/*
 * Wraps one state holder so that a no-argument callback calls onInvitationsContentPrimaryAction
 * with it and returns its result; create just calls the constructor.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsContentPrimaryAction(
    @JvmField val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return onInvitationsContentPrimaryAction(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): InvitationsContentPrimaryAction {
            return InvitationsContentPrimaryAction(state)
        }
    }
}
