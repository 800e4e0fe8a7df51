/*
 * Turns a single MutableState<Int> into a no-argument callback that passes that state to
 * invitationsLambda159 on each call.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsLambda159(
    val f0: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        invitationsLambda159(f0)

    }
    companion object {
        @JvmStatic
        fun create(f0: MutableState<Int>): InvitationsLambda159 = InvitationsLambda159(f0)
    }
}
