/*
 * Pairs a SharedPreferences instance with one MutableState. Each no-argument call forwards both to
 * InvitationsScreenKt.invitationsScreenLambda181 and returns the result. Both are held by
 * reference, so the callee works on the live preferences and the live state holder.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class InvitationsScreenKtExternalSyntheticLambda181(sharedPreferences: SharedPreferences, mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: SharedPreferences
    @JvmField val `f$1`: MutableState<*>

    init {
        this.`f$0` = sharedPreferences
        this.`f$1` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.invitationsScreenLambda181(this.`f$0`, this.`f$1`)
    }

    companion object {
        @JvmStatic
        fun create(sharedPreferences: SharedPreferences, mutableState: MutableState<*>): InvitationsScreenKtExternalSyntheticLambda181 {
            return InvitationsScreenKtExternalSyntheticLambda181(sharedPreferences, mutableState)
        }
    }
}
