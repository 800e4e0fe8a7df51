/*
 * Holds the report form's Compose state behind small typed getters and setters, saves and restores
 * per-kind drafts in SharedPreferences through ReportDraftStore, and imports screenshots the user
 * picks. Picked URIs enter through onPickedUris, which trims them to the free slots, raises the
 * importing flag and launches importPickedMedia. importPickedMedia decodes and re-encodes each
 * image in parallel on the IO dispatcher, appends the results to pickedScreenshots and clears the
 * flag in a finally block. effectiveScreenshots and attachedScreenshotCount then merge the
 * optional last-screen capture with the picked images, capped at maxScreenshots.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ReportKind
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Max dimension when re-encoding user screenshots before upload. */
private const val REPORT_IMAGE_MAX_EDGE_PX = 1600

/**
 * JPEG quality passed to Bitmap.compress when re-encoding picked images, on Android's 0 to 100
 * scale.
 */
private const val REPORT_SCREENSHOT_JPEG_QUALITY = 88

/**
 * Upper bound on a picked file's raw size, 32 MiB; larger files are skipped before any decoding.
 */
private const val REPORT_MAX_SCREENSHOT_INPUT_BYTES = 32L * 1024 * 1024

/**
 * Reorders arguments for copyText so callers can put the fallback before the optional placeholder
 * args.
 */
private fun localText(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
    args: Map<String, String> = emptyMap(),
): String = copyText(copyStrings, key, args, fallback)

/**
 * Looks up "$prefix.$key" in the copy strings; the fallback is featureFallback only when the
 * selected kind is FEATURE, and bugFallback for every other kind.
 */
internal fun reportKindText(
    prefix: String,
    selectedKind: MutableState<ReportKind>,
    key: String,
    copyStrings: Map<String, String>,
    bugFallback: String,
    featureFallback: String,
): String = localText(
    copyStrings,
    "$prefix.$key",
    if (selectedKindOf(selectedKind) == ReportKind.FEATURE) featureFallback else bugFallback,
)

/**
 * Runs inside a coroutine launched by onPickedUris, which has already set isImportingScreenshots
 * to true; this function always clears it.
 */
private suspend fun importPickedMedia(
    uris: List<Uri>,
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
        // coroutineScope makes the call wait until every per-URI async finishes before results is
        // used.
        val results = coroutineScope {
            withContext(Dispatchers.IO) {
                // One async per URI on the IO dispatcher; awaitAll keeps the input order, so
                // screenshots are appended in the order they were picked.
                uris.mapNotNull { uri ->
                    async {
                        // runCatching turns any failure for one URI into null, so a single
                        // unreadable file drops only itself and not the whole batch.
                        runCatching {
                            // A null stream from the content resolver counts as a skipped image.
                            val raw = context.contentResolver.openInputStream(uri)?.use { input ->
                                input.readBytes()
                            } ?: return@runCatching null
                            // Empty files and files over 32 MiB are rejected here, for example a
                            // 40 MiB file yields null.
                            if (raw.isEmpty() || raw.size.toLong() > REPORT_MAX_SCREENSHOT_INPUT_BYTES) {
                                return@runCatching null
                            }
                            // Asks for a bitmap bounded by REPORT_IMAGE_MAX_EDGE_PX; a null decode
                            // skips the image.
                            val bmp = uri.decodeBitmapForUpload(context, REPORT_IMAGE_MAX_EDGE_PX) ?: return@runCatching null
                            // A false return from compress yields null, handled with the empty
                            // case below.
                            val out = ByteArrayOutputStream().use { byteStream ->
                                if (!bmp.compress(Bitmap.CompressFormat.JPEG, REPORT_SCREENSHOT_JPEG_QUALITY, byteStream)) {
                                    null
                                } else {
                                    byteStream.toByteArray()
                                }
                            }
                            if (out == null || out.isEmpty()) return@runCatching null
                            // The id is the counter's current value and the counter then advances,
                            // so each import takes the next number; the preview reuses the decoded
                            // bitmap.
                            PickedScreenshot(
                                id = synchronized(nextShotId) { nextShotId.longValue++ },
                                jpeg = out,
                                preview = bmp.asImageBitmap(),
                            )
                        }.getOrNull()
                    }
                }.awaitAll().filterNotNull()
            }
        }
        // Only writes the state when something succeeded, so an all-failed batch leaves the list
        // untouched.
        if (results.isNotEmpty()) {
            pickedScreenshots.value = pickedScreenshots.value + results
        }
        // overflow means some picked URIs were dropped by onPickedUris; the limit message is shown
        // after the kept ones are added.
        if (overflow) {
            setErrorText(errorText, reportKindText(prefix, selectedKind, "max_screenshots", copyStrings, "Up to $maxScreenshots screenshots per report.", "Up to $maxScreenshots screenshots per request."))
        }
    } finally {
        // Runs on success, exception or cancellation, so the importing indicator cannot stay stuck
        // on.
        isImportingScreenshots.value = false
    }
}

/**
 * Thin accessors over Compose state; writes through them trigger recomposition of readers.
 */
fun selectedKindOf(state: MutableState<ReportKind>): ReportKind = state.value
fun setSelectedKind(state: MutableState<ReportKind>, value: ReportKind) { state.value = value }
fun kindMenuExpanded(state: MutableState<Boolean>): Boolean = state.value
fun setKindMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun descriptionOf(state: MutableState<String>): String = state.value
private fun setDescription(state: MutableState<String>, value: String) { state.value = value }
private fun noAutofixChoiceOf(state: MutableState<Boolean>): Boolean = state.value
private fun setNoAutofixChoice(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun notifyEmailOf(state: MutableState<String>): String = state.value
private fun setNotifyEmail(state: MutableState<String>, value: String) { state.value = value }

private fun persistNotifyEmail(
    prefs: SharedPreferences,
    notifyEmailPreferenceKey: String,
    value: String,
) {
    // A blank result after sanitizing removes the key instead of storing an empty string.
    val clean = ReportDraftStore.sanitizedNotifyEmail(value)
    if (clean.isEmpty()) prefs.edit().remove(notifyEmailPreferenceKey).apply()
    else prefs.edit().putString(notifyEmailPreferenceKey, clean).apply()
}

/**
 * forKind defaults to the selected kind but lets a caller write the draft under a different kind.
 */
fun persistDraft(
    prefs: SharedPreferences,
    draftAccountKey: String,
    selectedKind: MutableState<ReportKind>,
    description: MutableState<String>,
    noAutofixChoice: MutableState<Boolean>,
    notifyEmail: MutableState<String>,
    forKind: ReportKind = selectedKindOf(selectedKind),
) {
    ReportDraftStore.write(
        prefs,
        draftAccountKey,
        forKind,
        ReportDraftStore.Draft(
            descriptionOf(description),
            noAutofixChoiceOf(noAutofixChoice),
            notifyEmailOf(notifyEmail),
        ),
    )
}

/**
 * With no stored draft, the description becomes empty, noAutofix false, and the notify email comes
 * from notifyEmailPreferenceKey.
 */
fun loadDraftIntoForm(
    prefs: SharedPreferences,
    draftUserSubject: String,
    userEmail: String,
    notifyEmailPreferenceKey: String,
    description: MutableState<String>,
    noAutofixChoice: MutableState<Boolean>,
    notifyEmail: MutableState<String>,
    forKind: ReportKind,
) {
    val draft = ReportDraftStore.read(prefs, draftUserSubject, userEmail, forKind)
    setDescription(description, draft?.description.orEmpty())
    // A null draft or null flag both read as false.
    setNoAutofixChoice(noAutofixChoice, draft?.noAutofix == true)
    // A draft without a notifyEmail still falls back to the saved preference, then to an empty
    // string.
    val saved = draft?.notifyEmail
        ?: prefs.getString(notifyEmailPreferenceKey, "").orEmpty()
    setNotifyEmail(notifyEmail, ReportDraftStore.sanitizedNotifyEmail(saved))
}

fun pickedScreenshotsOf(state: MutableState<List<PickedScreenshot>>): List<PickedScreenshot> = state.value
fun setPickedScreenshots(state: MutableState<List<PickedScreenshot>>, value: List<PickedScreenshot>) { state.value = value }
fun nextShotIdOf(state: MutableLongState): Long = state.longValue
fun setNextShotId(state: MutableLongState, value: Long) { state.longValue = value }
private fun includeLastScreenOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIncludeLastScreen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun submittingOf(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isImportingScreenshotsOf(state: MutableState<Boolean>): Boolean = state.value
fun setIsImportingScreenshots(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun errorTextOf(state: MutableState<String?>): String? = state.value
fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }
private fun submitSucceededOf(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitSucceeded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun successTaskNoOf(state: MutableState<Int?>): Int? = state.value
private fun setSuccessTaskNo(state: MutableState<Int?>, value: Int?) { state.value = value }

/**
 * The last-screen capture goes first when included and present; picked images fill the rest up to
 * maxScreenshots, for example max 5 with the capture and 6 picked gives the capture plus the first
 * 4 picked.
 */
private fun effectiveScreenshots(
    maxScreenshots: Int,
    lastScreenJpeg: ByteArray?,
    includeLastScreen: MutableState<Boolean>,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
): List<ByteArray> {
    val out = ArrayList<ByteArray>(maxScreenshots)
    if (includeLastScreenOf(includeLastScreen) && lastScreenJpeg != null) out.add(lastScreenJpeg)
    for (p in pickedScreenshotsOf(pickedScreenshots)) {
        if (out.size >= maxScreenshots) break
        out.add(p.jpeg)
    }
    return out
}

/**
 * Counts the same sources as effectiveScreenshots, capped the same way, for example 5 picked plus
 * the capture with max 5 gives 5, not 6.
 */
private fun attachedScreenshotCount(
    lastScreenJpeg: ByteArray?,
    maxScreenshots: Int,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
    includeLastScreen: MutableState<Boolean>,
): Int {
    val imports = pickedScreenshotsOf(pickedScreenshots).size
    var total = imports
    if (includeLastScreenOf(includeLastScreen) && lastScreenJpeg != null) total++
    return total.coerceAtMost(maxScreenshots)
}

private fun onPickedUris(
    remainingScreenshotSlots: Int,
    maxScreenshots: Int,
    scope: CoroutineScope,
    prefix: String,
    selectedKind: MutableState<ReportKind>,
    copyStrings: Map<String, String>,
    errorText: MutableState<String?>,
    isImportingScreenshots: MutableState<Boolean>,
    context: Context,
    nextShotId: MutableLongState,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
    uris: List<Uri>,
) {
    // An empty pick, such as a cancelled picker, changes nothing.
    if (uris.isEmpty()) return
    // With no free slots, only the limit message is shown and no import starts.
    if (remainingScreenshotSlots <= 0) {
        setErrorText(errorText, reportKindText(prefix, selectedKind, "max_screenshots", copyStrings, "Up to $maxScreenshots screenshots per report.", "Up to $maxScreenshots screenshots per request."))
        return
    }
    // For example 2 free slots and 3 URIs: overflow is true and only the first 2 are imported.
    val overflow = uris.size > remainingScreenshotSlots
    val toLoad = uris.take(remainingScreenshotSlots)
    // Set before launching so the indicator is already on when the coroutine starts;
    // importPickedMedia clears it.
    setIsImportingScreenshots(isImportingScreenshots, true)
    scope.launch {
        importPickedMedia(
            toLoad,
            overflow,
            maxScreenshots,
            context,
            nextShotId,
            pickedScreenshots,
            prefix,
            selectedKind,
            copyStrings,
            errorText,
            isImportingScreenshots,
        )
    }
}
