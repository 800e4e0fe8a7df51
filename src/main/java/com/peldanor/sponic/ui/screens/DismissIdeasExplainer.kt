/*
 * Pairs a SharedPreferences instance with one MutableState. Each no-argument call forwards both to
 * InvitationsScreenKt.dismissIdeasExplainer and returns the result. Both are held by
 * reference, so the callee works on the live preferences and the live state holder.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class DismissIdeasExplainer(sharedPreferences: SharedPreferences, mutableState: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: SharedPreferences
    @JvmField val `f$1`: MutableState<*>

    init {
        this.`f$0` = sharedPreferences
        this.`f$1` = mutableState
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.dismissIdeasExplainer(this.`f$0`, this.`f$1`)
    }

    companion object {
        @JvmStatic
        fun create(sharedPreferences: SharedPreferences, mutableState: MutableState<*>): DismissIdeasExplainer {
            return DismissIdeasExplainer(sharedPreferences, mutableState)
        }
    }
}
