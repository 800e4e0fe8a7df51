/*
 * Compose DisposableEffect result that removes a lifecycle observer from its owner when the effect
 * leaves composition or restarts, so the observer stops getting lifecycle events.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class CalendarScreenLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
