/*
 * Removes the given lifecycle observer from the activity when the owning Compose effect is
 * disposed, so events stop arriving.
 */
package com.peldanor.sponic

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class BrandObserverDisposer(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
