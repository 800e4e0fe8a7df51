/*
 * Suspends until the interview language settles by forwarding all of its arguments to
 * awaitInterviewLanguageSettled. It returns that call's Boolean unchanged and adds no logic of its
 * own.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language

suspend fun interviewLanguageSettledWaiter(
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    interviewLanguageConfirmed: MutableState<Language?>,
    prefs: SharedPreferences,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>
): Boolean {
    // The arguments are passed by name, so this function's parameter order can differ from the
    // callee's without mixing up arguments of the same type.
    return awaitInterviewLanguageSettled(
        activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
        interviewLanguageSaving = interviewLanguageSaving,
        interviewLanguagePending = interviewLanguagePending,
        abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
        interviewLanguageConfirmed = interviewLanguageConfirmed,
        prefs = prefs,
        interviewLanguage = interviewLanguage,
        interviewLanguageSyncFailed = interviewLanguageSyncFailed,
    )
}
