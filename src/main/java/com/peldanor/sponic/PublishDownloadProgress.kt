/*
 * Shows download progress in the app-update state, but only for the update the caller's generation
 * number still matches.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.ui.components.AppUpdateUiState
import com.peldanor.sponic.update.AppUpdateLogic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publishes download progress on the main thread, ignoring progress from a superseded generation. */
internal suspend fun publishDownloadProgress(
    generation: Long,
    release: AppUpdateLogic.ReleaseCandidate,
    appUpdateGeneration: MutableState<Long>,
    appUpdateState: MutableState<AppUpdateUiState>,
    pct: Int,
) {
    // Immediate runs the block at once when already on the main thread and otherwise hops there
    // before writing the state.
    withContext(Dispatchers.Main.immediate) {
        // A download tagged 3 is ignored once appUpdateGeneration is 4, so its late progress
        // cannot overwrite the newer state.
        if (generation == appUpdateGeneration.value) {
            appUpdateState.value = AppUpdateUiState.Downloading(release, pct)
        }
    }
}

/**
 * The progress callback handed to the APK download: every percentage goes through
 * publishDownloadProgress with the attempt's generation, so a superseded download stays silent.
 */
internal fun downloadProgressListener(
    generation: Long,
    release: AppUpdateLogic.ReleaseCandidate,
    appUpdateGeneration: MutableState<Long>,
    appUpdateState: MutableState<AppUpdateUiState>,
): suspend (Int) -> Unit = { pct ->
    publishDownloadProgress(generation, release, appUpdateGeneration, appUpdateState, pct)
}
