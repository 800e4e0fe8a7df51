/*
 * Thin suspend wrapper that returns, unchanged, the Boolean from the package-level
 * awaitInterviewLanguageSettled. It passes the interview-language save state, preferences and
 * language holders through by name.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.Language

/**
 * Being private, it is reachable only from this file. The call uses the qualified package name, so
 * it binds to the top-level function even if a member or local with the same name is in scope.
 */
private suspend fun awaitInterviewLanguageSettledFlag(
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    interviewLanguageConfirmed: MutableState<Language?>,
    prefs: SharedPreferences,
    interviewLanguage: MutableState<Language>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
): Boolean =
    com.peldanor.sponic.awaitInterviewLanguageSettled(
        activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
        interviewLanguageSaving = interviewLanguageSaving,
        interviewLanguagePending = interviewLanguagePending,
        abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
        interviewLanguageConfirmed = interviewLanguageConfirmed,
        prefs = prefs,
        interviewLanguage = interviewLanguage,
        interviewLanguageSyncFailed = interviewLanguageSyncFailed,
    )
