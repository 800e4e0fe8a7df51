/*
 * Turns a batch of picked image URIs into screenshot entries. Each URI's bytes and preview are
 * produced on the IO dispatcher, each successful entry gets an id from the shared counter, and all
 * of them are appended to the picked list at the end. An error message is then chosen for the
 * batch, and the importing flag is cleared on every exit.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.ReportKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the picked screenshots and their previews on IO and appends them. */
private suspend fun importPickedMedia(
    toLoad: List<Uri>,
    overflow: Boolean,
    maxScreenshots: Int,
    context: Context,
    nextShotId: MutableLongState,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
    prefix: String,
    selectedKind: MutableState<ReportKind>,
    copyStrings: Map<String, String>,
    errorText: MutableState<String?>,
    isImportingScreenshots: MutableState<Boolean>,
) {
    try {
        val added = mutableListOf<PickedScreenshot>()
        var failed = false
        for (uri in toLoad) {
            // An unreadable URI is skipped and reported once the batch is done.
            val bytes = withContext(Dispatchers.IO) {
                loadPickedMediaBytes(context, uri)
            }
            if (bytes == null) {
                failed = true
                continue
            }
            val preview = withContext(Dispatchers.IO) { decodePickedMediaPreview(bytes) }
            // The post-increment means a failed URI uses no id: with the counter at 5 and two
            // successes, the ids are 5 and 6 and the counter ends at 7.
            added.add(PickedScreenshot(id = nextShotId.longValue++, jpeg = bytes, preview = preview))
        }
        if (added.isNotEmpty()) {
            // One assignment publishes the whole batch as a single state change; an empty batch
            // leaves the list untouched.
            pickedScreenshots.value = pickedScreenshots.value + added
        }
        // A read failure takes precedence over the overflow notice, and a clean batch resets any
        // earlier message to null.
        errorText.value = when {
            failed -> copyText(
                prefix, selectedKind.value, copyStrings, "screenshot_failed",
                "Could not add one of those photos. Please try again.",
                "Could not add one of those photos. Please try again.",
            )
            overflow -> copyText(
                prefix, selectedKind.value, copyStrings, "max_screenshots",
                "Up to $maxScreenshots screenshots per report.",
                "Up to $maxScreenshots screenshots per request.",
            )
            else -> null
        }
    } finally {
        // Runs even on exceptions or cancellation, so the UI never stays stuck in the importing
        // state.
        isImportingScreenshots.value = false
    }
}
