/*
 * Stores two MutableState holders and forwards them to
 * InvitationsScreenKt.invitationsScreenLambda178 whenever it is invoked, returning that call's
 * result.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda178(mutableState: MutableState<*>, mutableState2: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>

    init {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
    }

    override fun invoke(): Any? {
        // f$0 must stay first and f$1 second to match the constructor. Swapping them would still
        // compile, because both fields have the type MutableState<*>.
        return InvitationsScreenKt.invitationsScreenLambda178(this.`f$0`, this.`f$1`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda178 {
            return InvitationsScreenKtExternalSyntheticLambda178(mutableState, mutableState2)
        }
    }
}
