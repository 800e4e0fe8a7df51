/*
 * Bundles six state holders into a no-argument callback: three MutableState<Boolean>, two
 * MutableState<Int> and one MutableState<Long>. Each invoke passes them to invitationsLambda205 in
 * order from stateA to stateF. Because stateA, stateB and stateD share a type, putting them in a
 * different order would still compile.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

/** Adapts invitationsLambda205 to a Function0. */
class InvitationsScreenLambda205(
    val stateA: MutableState<Boolean>,
    val stateB: MutableState<Boolean>,
    val stateC: MutableState<Int>,
    val stateD: MutableState<Boolean>,
    val stateE: MutableState<Int>,
    val stateF: MutableState<Long>
) : Function0<Unit> {
    companion object {
        @JvmStatic
        fun create(
            stateA: MutableState<Boolean>,
            stateB: MutableState<Boolean>,
            stateC: MutableState<Int>,
            stateD: MutableState<Boolean>,
            stateE: MutableState<Int>,
            stateF: MutableState<Long>
        ): InvitationsScreenLambda205 = InvitationsScreenLambda205(stateA, stateB, stateC, stateD, stateE, stateF)
    }

    override fun invoke() { invitationsLambda205(stateA, stateB, stateC, stateD, stateE, stateF) }
}
