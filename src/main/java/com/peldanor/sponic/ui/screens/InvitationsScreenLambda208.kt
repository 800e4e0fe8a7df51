/*
 * Stores one MutableState<Boolean> and acts as a no-argument callback; each invoke hands that same
 * holder to invitationsLambda208.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

/** Adapts invitationsLambda208 to a Function0. */
class InvitationsScreenLambda208(
    val target: MutableState<Boolean>
) : Function0<Unit> {
    companion object {
        @JvmStatic
        fun create(target: MutableState<Boolean>): InvitationsScreenLambda208 = InvitationsScreenLambda208(target)
    }

    override fun invoke() { invitationsLambda208(target) }
}
