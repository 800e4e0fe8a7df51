/*
 * Detaches the held observer from the activity lifecycle on effect disposal, so it receives no
 * further lifecycle callbacks.
 */
package com.peldanor.sponic

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class NestedObserverDisposer(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
