/*
 * Keeps the interview-language step open until the language save settles, and reports a failure
 * through the shared saveError state.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText

/**
 * Waits for the interview language to settle; shows a save error if it did not,
 * otherwise continues.
 */
internal suspend fun saveInterviewLanguage(
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    onContinue: () -> Unit,
    copyStrings: Map<String, String>,
    saveError: MutableState<String?>,
) {
    val settled = awaitInterviewLanguageSettled()
    if (!settled) {
        saveError.value =
            copyText(
                copyStrings,
                "mobile.settings.interview_language.save_failed",
                "Couldn't save that — check your connection and try again.",
            )
        // Returning here means onContinue is never called, so the user stays on the step and sees
        // the error.
        return
    }
    onContinue()
}
