/*
 * Holds one MutableState<Boolean> and exposes it as a no-argument callback; each invoke passes
 * that same holder to invitationsLambda201.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

/** Adapts invitationsLambda201 to a Function0. */
class InvitationsScreenLambda201(
    val target: MutableState<Boolean>
) : Function0<Unit> {
    companion object {
        @JvmStatic
        fun create(target: MutableState<Boolean>): InvitationsScreenLambda201 = InvitationsScreenLambda201(target)
    }

    override fun invoke() { invitationsLambda201(target) }
}
