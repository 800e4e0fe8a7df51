/*
 * The dialog that the top bar's "Check for updates" item opens: it shows the current
 * AppUpdateUiState (checking, up to date, newer local build, available with its download, download
 * progress, ready to install, error) and hands the member's Download / Install / Close taps back to
 * the host, which runs checkAndroidAppUpdate, downloadAndInstallApk and AppUpdateInstaller.install.
 */
package com.peldanor.sponic

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.AppUpdateUiState
import com.peldanor.sponic.update.AppUpdateLogic

/**
 * Stateless: it draws only from state and copyStrings, and every tap leaves through a callback, so
 * the dialog changes only when the host replaces state (for example Available with Downloading
 * after onDownload).
 */
@Composable
internal fun AppUpdateDialog(
    state: AppUpdateUiState,
    copyStrings: Map<String, String>,
    onDownload: (AppUpdateLogic.ReleaseCandidate) -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With no else branch this when must cover every state, so a new AppUpdateUiState kind needs
    // its message here before it compiles. Error shows its own message as is, without a copy key.
    val message = when (state) {
        // Each text is looked up by key in copyStrings, with the English fallback when the key is
        // missing; versions and percent are appended outside the translated text, so Downloading
        // with progressPercent 42 reads "Downloading… 42%".
        AppUpdateUiState.Checking -> copyText(copyStrings, "mobile.update.checking", fallback = "Checking for updates…")
        is AppUpdateUiState.Current ->
            "${copyText(copyStrings, "mobile.update.current", fallback = "You have the latest version.")} (${state.localVersionName})"
        is AppUpdateUiState.LocalAhead ->
            "${copyText(copyStrings, "mobile.update.local_ahead", fallback = "This build is newer than the latest release.")} (${state.localVersionName} / ${state.remoteVersionName})"
        is AppUpdateUiState.Available ->
            "${copyText(copyStrings, "mobile.update.available", fallback = "A new version is available:")} ${state.release.versionName}"
        is AppUpdateUiState.Downloading ->
            "${copyText(copyStrings, "mobile.update.downloading", fallback = "Downloading…")} ${state.progressPercent}%"
        is AppUpdateUiState.ReadyToInstall -> if (state.needsUnknownSources) {
            // Only the message differs: ReadyToInstall shows the same Install button whether or
            // not needsUnknownSources is set.
            copyText(copyStrings, "mobile.update.allow_installs", fallback = "Allow installs from this app, then tap Install.")
        } else {
            copyText(copyStrings, "mobile.update.ready", fallback = "Downloaded and verified. Ready to install.")
        }
        is AppUpdateUiState.Error -> state.message
    }
    // Close and a tap outside both call onDismiss, in every state including Checking and
    // Downloading.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(copyText(copyStrings, "mobile.account.check_for_update", fallback = "Check for updates")) },
        text = { Text(message) },
        confirmButton = {
            when (state) {
                is AppUpdateUiState.Available -> TextButton(onClick = { onDownload(state.release) }) {
                    // The release comes from the Available state, so the host receives the same
                    // candidate whose version the message shows.
                    Text(copyText(copyStrings, "mobile.update.download", fallback = "Download"))
                }
                is AppUpdateUiState.ReadyToInstall -> TextButton(onClick = onInstall) {
                    // In all other states confirmButton stays empty, leaving Close as the only
                    // button.
                    Text(copyText(copyStrings, "mobile.update.install", fallback = "Install"))
                }
                else -> Unit
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(copyText(copyStrings, "mobile.update.close", fallback = "Close")) }
        },
    )
}
