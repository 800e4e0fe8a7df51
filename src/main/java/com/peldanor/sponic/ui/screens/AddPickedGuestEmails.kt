/*
 * Wraps a call to addPickedGuestEmails in an object usable wherever a one-argument function
 * is expected. Its eight other inputs are fixed at construction, and only the list arrives at call
 * time.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.peldanor.sponic.ui.components.DisappearingAlertController

class AddPickedGuestEmails(
    private val mode: ContactsPickerMode,
    private val controller: DisappearingAlertController,
    private val map: Map<*, *>,
    private val list: SnapshotStateList<*>,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
) : Function1<Any?, Any?> {
    /**
     * The argument must be a List. A null or any other type makes the cast throw, and the element
     * types are not checked.
     */
    override fun invoke(p1: Any?): Any = addPickedGuestEmails(mode, controller, map, list, state, state1, state2, state3, p1 as List<*>)

    companion object {
        @JvmStatic
        fun create(mode: ContactsPickerMode, controller: DisappearingAlertController, map: Map<*, *>, list: SnapshotStateList<*>, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>): AddPickedGuestEmails = AddPickedGuestEmails(mode, controller, map, list, state, state1, state2, state3)
    }
}
