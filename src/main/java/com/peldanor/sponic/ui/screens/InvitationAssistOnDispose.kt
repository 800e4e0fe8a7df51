/*
 * Cleans up when the assist screen leaves composition by undoing the lifecycle registration and
 * stopping the live session resources held in shared state.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import io.livekit.android.room.Room

import kotlinx.coroutines.Job

/**
 * onDispose result of the screen's DisposableEffect: detaches the lifecycle
 * observer, cancels the events job and releases the room, ignoring release failures.
 */
class InvitationAssistOnDispose(
    private val lifecycleOwner: LifecycleOwner?,
    private val lifecycleObserver: LifecycleEventObserver,
    private val thisDisposableEffect: DisposableEffectScope,
    private val eventsJobState: MutableState<Job?>,
    private val roomState: MutableState<Room?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner skips observer removal entirely.
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        // The events job is cancelled before the room is released.
        eventsJobState.value?.cancel()
        // A null room skips release, and runCatching swallows any exception from it, so dispose
        // always completes.
        runCatching { roomState.value?.release() }
    }
}
