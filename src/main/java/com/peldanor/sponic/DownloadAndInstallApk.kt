/*
 * Downloads a release APK, checks it against the release's package name and version code, and
 * writes the outcome into shared Compose state. The generation number ties this attempt to
 * appUpdateGeneration, and the progress listener gets the same value, so only the latest attempt
 * may publish results. On success the file and release are kept for a later install step. Every
 * failure clears both and shows an error text looked up from copyStrings.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.AppUpdateUiState
import com.peldanor.sponic.update.AppUpdateInstaller
import com.peldanor.sponic.update.AppUpdateLogic
import java.io.File

internal suspend fun downloadAndInstallApk(
    activity: MainActivity,
    release: AppUpdateLogic.ReleaseCandidate,
    generation: Long,
    appUpdateGeneration: MutableState<Long>,
    appUpdateState: MutableState<AppUpdateUiState>,
    appUpdateApkFile: MutableState<File?>,
    pendingInstallRelease: MutableState<AppUpdateLogic.ReleaseCandidate?>,
    copyStrings: MutableState<Map<String, String>>
) {
    // The expected SHA-256 goes in with the URL, so a checksum mismatch comes back as an Error
    // code rather than as a file.
    val result = AppUpdateInstaller.downloadApk(
        activity,
        release.downloadUrl,
        release.artifactSha256,
        downloadProgressListener(generation, release, appUpdateGeneration, appUpdateState)
    )
    // A newer update attempt has started; drop this result.
    if (generation != appUpdateGeneration.value) return
    when (result) {
        is AppUpdateInstaller.DownloadResult.Ok -> {
            // A download that passed its checksum is still rejected here if its package name or
            // version code differs from the release.
            val validation = AppUpdateInstaller.validateApkArchive(
                activity,
                result.file,
                release.packageName,
                release.versionCode
            )
            if (validation == AppUpdateInstaller.ApkValidation.Ok) {
                appUpdateApkFile.value = result.file
                pendingInstallRelease.value = release
                // The second argument is true when canRequestPackageInstalls reports false for
                // this activity.
                appUpdateState.value = AppUpdateUiState.ReadyToInstall(
                    release,
                    !AppUpdateInstaller.canRequestPackageInstalls(activity)
                )
            } else {
                // The file is deleted and both pending fields are cleared, so a later install step
                // cannot pick up a mismatched APK.
                result.file.delete()
                appUpdateApkFile.value = null
                pendingInstallRelease.value = null
                appUpdateState.value = AppUpdateUiState.Error(
                    copyText(copyStrings.value, "mobile.update.error_verification", fallback = "Downloaded APK did not match its registered package or version.")
                )
            }
        }
        is AppUpdateInstaller.DownloadResult.Error -> {
            appUpdateApkFile.value = null
            pendingInstallRelease.value = null
            // Error codes map to three messages: checksum_mismatch and unsafe_redirect share the
            // verification text, unsafe_url has its own, and any other code gets the generic retry
            // text.
            appUpdateState.value = AppUpdateUiState.Error(
                when (result.code) {
                    "checksum_mismatch", "unsafe_redirect" -> copyText(
                        copyStrings.value,
                        "mobile.update.error_verification",
                        fallback = "Downloaded APK did not match its registered package or version."
                    )
                    "unsafe_url" -> copyText(
                        copyStrings.value,
                        "mobile.update.error_unsafe_url",
                        fallback = "The release download link is not a trusted HTTPS APK URL."
                    )
                    else -> copyText(copyStrings.value, "mobile.update.error_download", fallback = "Download failed. Please try again.")
                }
            )
        }
    }
}
