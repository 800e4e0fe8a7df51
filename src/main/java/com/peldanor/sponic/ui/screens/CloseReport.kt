/*
 * Holds four MutableState holders and, on each no-argument call, passes them in constructor order
 * to InvitationsScreenKt.closeReport and returns its result. Because the holders
 * are shared rather than copied, the callee reads and writes the same state its creator observes.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

class CloseReport(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>

    /**
     * All four parameters share the type MutableState<*>, so only this assignment order, matched
     * in invoke and create, keeps each holder in its intended position.
     */
    init {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
        this.`f$2` = mutableState3
        this.`f$3` = mutableState4
    }

    override fun invoke(): Any? {
        return InvitationsScreenKt.closeReport(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>): CloseReport {
            return CloseReport(mutableState, mutableState2, mutableState3, mutableState4)
        }
    }
}
