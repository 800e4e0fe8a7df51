/*
 * Turns a single MutableState<Boolean> into a no-argument callback that hands that same state
 * holder to invitationsLambda163 on every call.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsLambda163(
    val f0: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        invitationsLambda163(f0)

    }
    companion object {
        @JvmStatic
        fun create(f0: MutableState<Boolean>): InvitationsLambda163 = InvitationsLambda163(f0)
    }
}
