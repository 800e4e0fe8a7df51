/*
 * Wraps a single MutableState<Boolean> as a no-argument callback; every invoke passes that same
 * holder to invitationsLambda210.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

/** Adapts invitationsLambda210 to a Function0. */
class InvitationsScreenLambda210(
    val target: MutableState<Boolean>
) : Function0<Unit> {
    companion object {
        @JvmStatic
        fun create(target: MutableState<Boolean>): InvitationsScreenLambda210 = InvitationsScreenLambda210(target)
    }

    override fun invoke() { invitationsLambda210(target) }
}
