/*
 * When Compose disposes the effect, the activity's lifecycle stops delivering events to this
 * observer by removing it.
 */
package com.peldanor.sponic

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposer(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
