/*
 * Holds three MutableState holders and forwards them, in constructor order, to
 * InvitationsScreenKt.invitationsScreenLambda182 on every invoke, returning whatever that call
 * gives back. The holders are shared, not copied.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda182(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>

    init {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
        this.`f$2` = mutableState3
    }

    override fun invoke(): Any? {
        // The three fields all have the type MutableState<*>. Their order here must match the
        // constructor, or the callee would receive the holders in the wrong positions without any
        // compile error.
        return InvitationsScreenKt.invitationsScreenLambda182(this.`f$0`, this.`f$1`, this.`f$2`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda182 {
            return InvitationsScreenKtExternalSyntheticLambda182(mutableState, mutableState2, mutableState3)
        }
    }
}
