/*
 * Runs one update check per generation number, and any change to appUpdateGeneration.value makes
 * this call stale. The generation is compared before and after the network fetch, so only the
 * latest check writes appUpdateState. Every path that gets past both comparisons sets exactly one
 * state: Available, Current, LocalAhead or Error. Error text comes from copyText, which takes the
 * copyStrings map and a key and falls back to the built-in English string.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MobileBuildsClient
import com.peldanor.sponic.ui.components.AppUpdateUiState
import com.peldanor.sponic.update.AppUpdateLogic
import kotlinx.coroutines.delay

/**
 * App Updates check: fetches the latest Android release from the mobile-builds
 * registry, compares version codes, and sets one App Updates UI state.
 * Results of a superseded check (older [generation]) are dropped.
 */
internal suspend fun checkAndroidAppUpdate(
    generation: Long,
    mobileBuildsClient: MobileBuildsClient,
    appUpdateGeneration: MutableState<Long>,
    appUpdateState: MutableState<AppUpdateUiState>,
    copyStrings: MutableState<Map<String, String>>,
) {
    // Short pause so a quickly repeated check replaces this one.
    delay(180)
    // If the generation changed during the 180 ms pause, the fetch is skipped entirely and
    // appUpdateState keeps its previous value.
    if (generation != appUpdateGeneration.value) return
    val result = mobileBuildsClient.fetchLatestAndroidRelease(
        "com.peldanor.spotka",
    )
    // Checked again because the fetch suspends. For example, if checks 5 and 6 overlap and check
    // 5's result arrives when the value is already 6, it returns without writing, so the newer
    // check's result is not overwritten.
    if (generation != appUpdateGeneration.value) return
    when (result) {
        is MobileBuildsClient.Result.Ok -> {
            val remote = result.release
            // The local version code and name are literals here, so the remote code is always
            // compared against 421. The enum result alone decides which UI state is built.
            when (
                AppUpdateLogic.compareVersionCodes(
                    localVersionCode = 421,
                    remoteVersionCode = remote.versionCode,
                )
            ) {
                AppUpdateLogic.CompareResult.NEWER -> {
                    appUpdateState.value = AppUpdateUiState.Available(
                        release = remote,
                        localVersionName = "0.6.395",
                        localVersionCode = 421,
                    )
                }
                AppUpdateLogic.CompareResult.CURRENT -> {
                    appUpdateState.value = AppUpdateUiState.Current(
                        localVersionName = "0.6.395",
                        localVersionCode = 421,
                        remoteVersionName = remote.versionName,
                    )
                }
                AppUpdateLogic.CompareResult.LOCAL_AHEAD -> {
                    appUpdateState.value = AppUpdateUiState.LocalAhead(
                        localVersionName = "0.6.395",
                        localVersionCode = 421,
                        remoteVersionName = remote.versionName,
                    )
                }
                // The remote versionName fills the {remote} placeholder, so the message shows the
                // value that could not be compared.
                AppUpdateLogic.CompareResult.UNCOMPARABLE -> {
                    appUpdateState.value = AppUpdateUiState.Error(
                        copyText(
                            copyStrings.value,
                            "mobile.update.error_malformed",
                            args = mapOf("remote" to remote.versionName),
                            fallback = "Release metadata is incomplete or unreadable " +
                                "(version \u201c{remote}\u201d).",
                        )
                    )
                }
            }
        }
        // Empty means the fetch returned no release at all. It still ends in an Error state, with
        // its own copy key.
        MobileBuildsClient.Result.Empty -> {
            appUpdateState.value = AppUpdateUiState.Error(
                copyText(
                    copyStrings.value,
                    "mobile.update.error_empty",
                    fallback = "No Android release is registered yet.",
                )
            )
        }
        is MobileBuildsClient.Result.Error -> {
            // Unknown codes fall through to the generic text. The two metadata codes reuse the
            // malformed key with an em dash for {remote}, because no release version exists to
            // show.
            val message = when (result.code) {
                "network_error" -> copyText(
                    copyStrings.value,
                    "mobile.update.error_network",
                    fallback = "Could not reach the release registry. " +
                        "Check your connection and try again.",
                )
                "malformed_json", "invalid_metadata" -> copyText(
                    copyStrings.value,
                    "mobile.update.error_malformed",
                    args = mapOf("remote" to "\u2014"),
                    fallback = "Release metadata is incomplete or unreadable " +
                        "(version \u201c{remote}\u201d).",
                )
                else -> copyText(
                    copyStrings.value,
                    "mobile.update.error_generic",
                    fallback = "Could not check for updates. Please try again.",
                )
            }
            // Every error code ends in the same Error state type; only the message text differs.
            appUpdateState.value = AppUpdateUiState.Error(message)
        }
    }
}
