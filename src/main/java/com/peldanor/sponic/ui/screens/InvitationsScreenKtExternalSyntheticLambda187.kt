/*
 * Combines a Boolean with three MutableState holders and, when invoked, passes all four to
 * InvitationsScreenKt.invitationsScreenLambda187 and returns the result. The state holders are
 * shared with the creator, while the Boolean is fixed when the object is built.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda187(z: Boolean, mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>) : Function0<Any?> {
    /**
     * f$0 is a primitive copied at construction. A later change in the value the creator holds
     * does not reach this object, so a new instance is needed to pass a different flag.
     */
    @JvmField val `f$0`: Boolean
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>

    init {
        this.`f$0` = z
        this.`f$1` = mutableState
        this.`f$2` = mutableState2
        this.`f$3` = mutableState3
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda187(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
    }

    companion object {
        @JvmStatic
        fun create(z: Boolean, mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda187 {
            return InvitationsScreenKtExternalSyntheticLambda187(z, mutableState, mutableState2, mutableState3)
        }
    }
}
