/*
 * Stores a single MutableState and forwards that same holder to
 * InvitationsScreenKt.invitationsScreenLambda192 on every call, returning the result of that call
 * unchanged.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda192(mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    init {
        this.`f$0` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda192(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda192 {
            return InvitationsScreenKtExternalSyntheticLambda192(mutableState)
        }
    }
}
