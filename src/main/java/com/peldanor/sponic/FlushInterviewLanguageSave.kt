/*
 * Applies the outcome of one queued interview-language save and then lets the queue continue. A
 * result from an abandoned generation is discarded untouched; otherwise the in-flight markers are
 * cleared, and a success records the sent language as confirmed. A failure of the newest push
 * rolls the local choice back and stops. Any other outcome re-enters flushInterviewLanguage, and
 * the shared MutableState values carry the queue between the two functions.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.ProfileSyncClient
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the result of an interview-language `profile/save` and hands off
 * to [flushInterviewLanguage] for the next queued save.
 */
internal suspend fun flushInterviewLanguageSave(
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    seq: Int,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguageConfirmed: MutableState<Language?>,
    target: Language,
    interviewLanguageSeq: MutableState<Int>,
    prefs: SharedPreferences,
    interviewLanguagePending: MutableState<Language?>,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
    appScope: CoroutineScope,
    appAuthToken: MutableState<String>,
    profileSyncClient: ProfileSyncClient,
    saved: ProfileSyncClient.Result<ProfileSyncClient.SaveResponse>,
) {
    // This save's generation was abandoned meanwhile: drop its result.
    if (abandonedInterviewLanguageSaveSeqs.remove(seq)) {
        // Returning before the two resets below leaves whatever a newer generation set untouched;
        // remove also consumes each abandoned seq exactly once.
        return
    }
    // Both markers are cleared before branching, so flushInterviewLanguage sees no save in flight
    // and may start the next one.
    activeInterviewLanguageSaveSeq.value = null
    interviewLanguageSaving.value = false
    // A failure whose seq is older than interviewLanguageSeq falls through to the flush: if seq 3
    // fails while the counter is 4, nothing is rolled back and the newer pending value is sent.
    if (saved is ProfileSyncClient.Result.Ok) {
        // `target` is what was sent; on an Ok it is the stored value.
        interviewLanguageConfirmed.value = target
    } else if (seq == interviewLanguageSeq.value) {
        // Only the latest push rolls back so a faster later flip doesn't
        // get clobbered by an earlier failure.
        rollbackInterviewLanguage(interviewLanguageConfirmed, prefs, interviewLanguagePending,
            interviewLanguage, interviewLanguageSyncFailed)
        // After a rollback no further flush is started.
        return
    }
    // Continue with the next queued save, if any.
    flushInterviewLanguage(interviewLanguageSaving, interviewLanguagePending, interviewLanguageSeq,
        activeInterviewLanguageSaveSeq, appScope, appAuthToken, interviewLanguageConfirmed, prefs,
        interviewLanguage, interviewLanguageSyncFailed, profileSyncClient,
        abandonedInterviewLanguageSaveSeqs)
}
