package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language

/**
 * Waits until the interview-language save settles and returns its result.
 */
internal suspend fun awaitInterviewLanguageSettledResult(
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    interviewLanguageConfirmed: MutableState<Language?>,
    preferences: SharedPreferences,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
): Boolean = awaitInterviewLanguageSettled(
    activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
    interviewLanguageSaving = interviewLanguageSaving,
    interviewLanguagePending = interviewLanguagePending,
    abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
    interviewLanguageConfirmed = interviewLanguageConfirmed,
    prefs = preferences,
    interviewLanguage = interviewLanguage,
    interviewLanguageSyncFailed = interviewLanguageSyncFailed,
)
