/*
 * Models the app update flow as one sealed set of states, so a screen can match every step
 * exhaustively; only Available, Downloading and ReadyToInstall carry an
 * AppUpdateLogic.ReleaseCandidate.
 */
package com.peldanor.sponic.ui.components

import com.peldanor.sponic.update.AppUpdateLogic

sealed class AppUpdateUiState {
    data object Checking : AppUpdateUiState()
    data class Current(
        val localVersionName: String,
        val localVersionCode: Int,
        val remoteVersionName: String,
    ) : AppUpdateUiState()
    /**
     * Holds the same fields as Current, so both can be shown with the same version details.
     */
    data class LocalAhead(
        val localVersionName: String,
        val localVersionCode: Int,
        val remoteVersionName: String,
    ) : AppUpdateUiState()
    data class Available(
        val release: AppUpdateLogic.ReleaseCandidate,
        val localVersionName: String,
        val localVersionCode: Int,
    ) : AppUpdateUiState()
    data class Downloading(
        val release: AppUpdateLogic.ReleaseCandidate,
        val progressPercent: Int,
    ) : AppUpdateUiState()
    data class ReadyToInstall(
        val release: AppUpdateLogic.ReleaseCandidate,
        val needsUnknownSources: Boolean,
    ) : AppUpdateUiState()
    data class Error(val message: String) : AppUpdateUiState()
}
