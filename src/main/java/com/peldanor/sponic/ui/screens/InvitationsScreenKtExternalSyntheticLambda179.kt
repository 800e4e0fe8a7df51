/*
 * Keeps two shared MutableState holders and, when invoked with no arguments, passes both to
 * InvitationsScreenKt.invitationsScreenLambda179 and returns its result.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda179(mutableState: MutableState<*>, mutableState2: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>

    init {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
    }

    override fun invoke(): Any? {
        // The argument order mirrors the constructor order. Since both fields are MutableState<*>,
        // the compiler would not catch the two being exchanged.
        return InvitationsScreenKt.invitationsScreenLambda179(this.`f$0`, this.`f$1`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda179 {
            return InvitationsScreenKtExternalSyntheticLambda179(mutableState, mutableState2)
        }
    }
}
