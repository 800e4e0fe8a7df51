/*
 * Holds one MutableState<Boolean> and turns it into a no-argument callback; every invoke hands
 * that same holder to invitationsLambda204.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

/** Adapts invitationsLambda204 to a Function0. */
class InvitationsScreenLambda204(
    val target: MutableState<Boolean>
) : Function0<Unit> {
    companion object {
        @JvmStatic
        fun create(target: MutableState<Boolean>): InvitationsScreenLambda204 = InvitationsScreenLambda204(target)
    }

    override fun invoke() { invitationsLambda204(target) }
}
