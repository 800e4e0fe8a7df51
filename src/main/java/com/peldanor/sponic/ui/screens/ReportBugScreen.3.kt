/*
 * Validates a report form held in Compose states, then sends it in a coroutine as a bug or a
 * feature request through BugReportClient and writes the outcome back into those states. The
 * checks, clearing focus, setting the submitting flag and picking screenshots all run on the
 * caller before the launch. The network call and all result handling run inside the launched
 * coroutine. On success the form is reset and the stored draft cleared. On failure the draft is
 * saved and an error message matching the report kind is shown.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.peldanor.sponic.network.BugReportClient
import com.peldanor.sponic.network.ReportKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns null only when the token is null; otherwise it returns the first call's result or a
 * single retry's result. It retries only when the error is a 401 or one of the two token error
 * codes, and only if the refresh gives a non-null token different from the original.
 */
private suspend fun callWithRefresh(
    token: String?,
    refreshAuthToken: suspend () -> String?,
    call: suspend (String) -> BugReportClient.Result<BugReportClient.Response>,
): BugReportClient.Result<BugReportClient.Response>? {
    if (token == null) return null
    val first = call(token)
    if (first is BugReportClient.Result.Error &&
        (first.statusCode == 401 ||
            first.errorCode == "invalid_google_token" ||
            first.errorCode == "invalid_token")
    ) {
        // Auth was rejected: fetch a fresh token and retry once if it changed.
        val refreshed = refreshAuthToken()
        // If the refresh returns the same token, a retry would likely be rejected again, so the
        // first error is kept. For example, token "a" gets a 401 and the refresh returns "a": no
        // retry happens and the 401 error is returned.
        if (refreshed != null && refreshed != token) return call(refreshed)
    }
    return first
}

// Checks the form, then sends the report in the background and updates the screen state.
internal fun submit(
    authToken: String?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    descriptionState: MutableState<String>,
    prefix: String,
    selectedKindState: MutableState<ReportKind>,
    copyStrings: Map<String, String>,
    errorTextState: MutableState<String?>,
    notifyEmailState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    maxScreenshots: Int,
    lastScreenJpeg: ByteArray?,
    includeLastScreenState: MutableState<Boolean>,
    pickedScreenshotsState: MutableState<List<PickedScreenshot>>,
    prefs: SharedPreferences,
    draftAccountKey: String,
    client: BugReportClient,
    locale: String,
    sourceScreen: String?,
    productUrl: String?,
    screenContext: String?,
    fernPrefillActive: Boolean,
    debugMode: Boolean,
    noAutofix: Boolean,
    refreshAuthToken: suspend () -> String?,
    notifyEmailPreferenceKey: String,
    noAutofixChoiceState: MutableState<Boolean>,
    successTaskNoState: MutableState<Int?>,
    submitSucceededState: MutableState<Boolean>,
) {
    // Whitespace-only input counts as empty, and the trimmed text is what gets sent.
    val trimmed = readDescription(descriptionState).trim()
    if (trimmed.isEmpty()) {
        setErrorText(
            errorTextState,
            kindCopy(prefix, selectedKindState, copyStrings, "description_required", "Please describe the problem before sending.", "Please describe your idea before sending."),
        )
        return
    }
    // The notify email is optional: an empty value passes. A non-empty value must pass
    // isPlausibleEmail, and the trimmed form is what gets sent and later saved.
    val inviteEmail = readNotifyEmail(notifyEmailState).trim()
    if (inviteEmail.isNotEmpty() && !isPlausibleEmail(inviteEmail)) {
        setErrorText(errorTextState, copyText(copyStrings, "mobile.bugreport.notify_email_invalid", "Enter a valid email address."))
        return
    }
    if (authToken.isNullOrBlank()) {
        setErrorText(
            errorTextState,
            kindCopy(prefix, selectedKindState, copyStrings, "sign_in_required", "Sign in again to send a report.", "Sign in again to send a request."),
        )
        return
    }
    // These state changes happen before the launch, so the in-flight state is set as soon as
    // submit returns.
    focusManager.clearFocus()
    setSubmitting(submittingState, true)
    setErrorText(errorTextState, null)
    // Screenshots are worked out here, before the coroutine starts, so changes to the include
    // toggle or the picked list during the request do not change what is sent.
    val shots = effectiveScreenshots(
        maxScreenshots,
        lastScreenJpeg,
        includeLastScreenState,
        pickedScreenshotsState,
    )

    scope.launch {
        // The selected kind is read inside the lambda, so a retry reads it again at that moment.
        var sentKind = readSelectedKind(selectedKindState)
        val result = callWithRefresh(authToken, refreshAuthToken) { token ->
            when (readSelectedKind(selectedKindState).also { sentKind = it }) {
                ReportKind.BUG -> client.submitBugText(
                    token,
                    trimmed,
                    shots,
                    locale,
                    sourceScreen,
                    productUrl,
                    screenContext,
                    fernPrefillActive,
                    debugMode,
                    noAutofix,
                    inviteEmail,
                )
                ReportKind.FEATURE_REQUEST -> client.submitFeatureRequestText(
                    token,
                    trimmed,
                    shots,
                    locale,
                    sourceScreen,
                    productUrl,
                    screenContext,
                    fernPrefillActive,
                    debugMode,
                    noAutofix,
                    inviteEmail,
                )
            }
        }
        // The flag is reset before branching, so every outcome ends the submitting state,
        // including null.
        setSubmitting(submittingState, false)
        when (result) {
            // null comes only from a null token, and submit has already returned early for a null
            // or blank token.
            null -> setErrorText(
                errorTextState,
                kindCopy(prefix, selectedKindState, copyStrings, "sign_in_required", "Sign in again to send a report.", "Sign in again to send a request."),
            )
            is BugReportClient.Result.Ok -> {
                // The email preference is saved only after a successful send. The draft is cleared
                // for the kind that was actually sent.
                persistNotifyEmail(prefs, notifyEmailPreferenceKey, inviteEmail)
                ReportDraftStore.clear(prefs, draftAccountKey, sentKind)
                setDescription(descriptionState, "")
                setNoAutofixChoice(noAutofixChoiceState, false)
                setPickedScreenshots(pickedScreenshotsState, emptyList())
                setSuccessTaskNo(successTaskNoState, result.data.task_no)
                setSubmitSucceeded(submitSucceededState, true)
            }
            is BugReportClient.Result.Error -> {
                // On failure the current form is saved as a draft, so the user's text is kept for
                // another attempt.
                persistDraft(prefs, draftAccountKey, selectedKindState, descriptionState, noAutofixChoiceState, notifyEmailState, readSelectedKind(selectedKindState))
                setErrorText(
                    errorTextState,
                    when {
                        // The branches are checked in order. A 401 that also carries
                        // "rate_limited" gets the rate-limit message, and a 401 reaching this
                        // point means the refresh-and-retry did not help.
                        result.statusCode == 429 || result.errorCode == "rate_limited" ->
                            kindCopy(prefix, selectedKindState, copyStrings, "rate_limited", "Too many reports recently. Please wait a bit and try again.", "Too many requests recently. Please wait a bit and try again.")
                        result.statusCode == 401 ->
                            kindCopy(prefix, selectedKindState, copyStrings, "sign_in_required", "Sign in again to send a report.", "Sign in again to send a request.")
                        result.statusCode == -1 ->
                            kindCopy(prefix, selectedKindState, copyStrings, "network_error", "Network problem. Please try again.", "Network problem. Please try again.")
                        else ->
                            kindCopy(prefix, selectedKindState, copyStrings, "submit_failed", "Could not send the report. Please try again.", "Could not send the request. Please try again.")
                    },
                )
            }
        }
    }
}
