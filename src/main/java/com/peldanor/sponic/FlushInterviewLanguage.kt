/*
 * The queue behind interview-language saves. A pick of the interview language writes the chosen
 * language into interviewLanguagePending and bumps interviewLanguageSeq; flushInterviewLanguage
 * then sends the newest pending language with `profile-save`, one save at a time, and
 * flushInterviewLanguageSave applies each result and flushes again. awaitInterviewLanguageSettled
 * lets a screen wait until the queue is empty before it starts an interview in that language, and
 * rollbackInterviewLanguage restores the last confirmed language after a failed save.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.ProfileSyncClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long a screen waits for a language save before it gives up on it. */
private const val INTERVIEW_LANGUAGE_SETTLE_TIMEOUT_MS = 15_000L

/** Poll interval while waiting for the save queue to drain. */
private const val INTERVIEW_LANGUAGE_SETTLE_POLL_MS = 50L

/**
 * Starts the save of the newest pending interview language, unless a save is already in flight
 * (its result flushes again) or nothing is pending. Without a session the pick stays local and is
 * counted as confirmed.
 */
internal fun flushInterviewLanguage(
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    interviewLanguageSeq: MutableState<Int>,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    appScope: CoroutineScope,
    appAuthToken: MutableState<String>,
    interviewLanguageConfirmed: MutableState<Language?>,
    prefs: SharedPreferences,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
    profileSyncClient: ProfileSyncClient,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
) {
    if (interviewLanguageSaving.value) return
    val target = interviewLanguagePending.value ?: return
    interviewLanguagePending.value = null
    val token = appAuthToken.value
    if (token.isBlank()) {
        interviewLanguageConfirmed.value = target
        return
    }
    // The seq of the pick being sent: a failure rolls back only while no newer pick exists.
    val seq = interviewLanguageSeq.value
    activeInterviewLanguageSaveSeq.value = seq
    interviewLanguageSaving.value = true
    interviewLanguageSyncFailed.value = false
    appScope.launch {
        val saved = try {
            profileSyncClient.saveProfile(token, mapOf("interview_language" to target.code))
        } catch (e: Exception) {
            ProfileSyncClient.Result.Error(0, "network_error", e.message)
        }
        flushInterviewLanguageSave(
            abandonedInterviewLanguageSaveSeqs, seq, activeInterviewLanguageSaveSeq,
            interviewLanguageSaving, interviewLanguageConfirmed, target, interviewLanguageSeq, prefs,
            interviewLanguagePending, interviewLanguage, interviewLanguageSyncFailed, appScope,
            appAuthToken, profileSyncClient, saved,
        )
    }
}

/**
 * Suspends until no interview-language save is pending or in flight, and returns whether the
 * chosen language is stored. A save that does not finish in time is abandoned and the choice is
 * rolled back to the last confirmed language, so the caller never starts in a language the server
 * does not know.
 */
internal suspend fun awaitInterviewLanguageSettled(
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    interviewLanguageConfirmed: MutableState<Language?>,
    prefs: SharedPreferences,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
): Boolean {
    val drained = withTimeoutOrNull(INTERVIEW_LANGUAGE_SETTLE_TIMEOUT_MS) {
        while (interviewLanguageSaving.value || interviewLanguagePending.value != null) {
            delay(INTERVIEW_LANGUAGE_SETTLE_POLL_MS)
        }
        true
    } ?: false
    if (!drained) {
        activeInterviewLanguageSaveSeq.value?.let(abandonedInterviewLanguageSaveSeqs::add)
        activeInterviewLanguageSaveSeq.value = null
        interviewLanguageSaving.value = false
        rollbackInterviewLanguage(
            interviewLanguageConfirmed, prefs, interviewLanguagePending, interviewLanguage,
            interviewLanguageSyncFailed,
        )
        return false
    }
    return !interviewLanguageSyncFailed.value
}

/**
 * Puts the last confirmed interview language back in state and prefs, drops any queued pick and
 * marks the sync as failed. With nothing confirmed yet the local choice is kept.
 */
internal fun rollbackInterviewLanguage(
    interviewLanguageConfirmed: MutableState<Language?>,
    prefs: SharedPreferences,
    interviewLanguagePending: MutableState<Language?>,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
) {
    interviewLanguagePending.value = null
    interviewLanguageSyncFailed.value = true
    val confirmed = interviewLanguageConfirmed.value ?: return
    interviewLanguage.value = confirmed
    prefs.edit().putString("interview_lang", confirmed.code).apply()
}
