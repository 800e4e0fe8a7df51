/*
 * Keeps a single MutableState<Boolean> and exposes it as a no-argument callback; each invoke
 * passes that same holder to invitationsLambda206.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

/** Adapts invitationsLambda206 to a Function0. */
class InvitationsScreenLambda206(
    val target: MutableState<Boolean>
) : Function0<Unit> {
    companion object {
        @JvmStatic
        fun create(target: MutableState<Boolean>): InvitationsScreenLambda206 = InvitationsScreenLambda206(target)
    }

    override fun invoke() { invitationsLambda206(target) }
}
