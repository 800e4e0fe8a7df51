/*
 * Adapts a no-argument callback into a call to onAcceptedGardensSharedStateAction with the alert
 * controller, map and state holder fixed at construction, and returns the handler's result.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.ui.components.DisappearingAlertController

class AcceptedGardensSharedStateAction(
    @JvmField val alertController: DisappearingAlertController,
    @JvmField val map: Map<*, *>,
    @JvmField val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return onAcceptedGardensSharedStateAction(alertController, map, state)
    }

    companion object {
        @JvmStatic
        fun create(
            alertController: DisappearingAlertController,
            map: Map<*, *>,
            state: MutableState<*>
        ): AcceptedGardensSharedStateAction {
            // Behaves the same as calling the constructor; @JvmStatic exposes it to Java as a
            // static method.
            return AcceptedGardensSharedStateAction(alertController, map, state)
        }
    }
}
