/*
 * Stores a fixed set of values passed in at construction: preferences, device id, launch targets,
 * saved profile fields and settings. When Content is composed, it wraps them in SponicTheme and
 * forwards them unchanged to MainActivityOnCreateContentBody. The class keeps no mutable state and
 * does no work of its own.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.screens.EventFeedbackTarget
import com.peldanor.sponic.ui.theme.SponicTheme

/**
 * Every property is read-only and forwarded under the same name. A new parameter must be added
 * both here and in the call below, or the body never receives it.
 */
internal class MainActivityOnCreateContent(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val loginHistoryPrefs: SharedPreferences,
    private val deviceInstanceId: String,
    private val devicePrefs: SharedPreferences,
    private val legalNoticeScripted: Boolean,
    private val initialScreen: Screen,
    private val appLinkRoute: AppRoute?,
    private val signedOutPushScreen: Screen?,
    private val signedOutEventFeedback: EventFeedbackTarget?,
    private val initialEventFeedback: EventFeedbackTarget?,
    private val savedName: String?,
    private val savedEmail: String?,
    private val savedPhoto: String?,
    private val savedLang: String?,
    private val defaultLang: Language,
    private val savedInterviewLang: String?,
    private val savedDebugMode: Boolean,
    private val savedRemoteDiagnostics: Boolean,
    private val savedShowInterviewPrompt: Boolean,
    private val savedWelcomeMessageDismissed: Boolean,
    private val showAnalyticsConsentAtLaunch: Boolean
) {
    /**
     * Must run in a composable scope. Each recomposition passes the same stored values, since none
     * of them can change after construction.
     */
    @Composable
    fun Content() {
        // The body is composed inside SponicTheme's content lambda, so everything it draws sits
        // under the app theme.
        SponicTheme {
            // Named arguments matter here because many parameters share a type (several Strings,
            // Booleans and SharedPreferences), so a positional mix-up would still compile.
            MainActivityOnCreateContentBody(
                prefs = prefs,
                activity = activity,
                loginHistoryPrefs = loginHistoryPrefs,
                deviceInstanceId = deviceInstanceId,
                devicePrefs = devicePrefs,
                legalNoticeScripted = legalNoticeScripted,
                initialScreen = initialScreen,
                appLinkRoute = appLinkRoute,
                signedOutPushScreen = signedOutPushScreen,
                signedOutEventFeedback = signedOutEventFeedback,
                initialEventFeedback = initialEventFeedback,
                savedName = savedName,
                savedEmail = savedEmail,
                savedPhoto = savedPhoto,
                savedLang = savedLang,
                defaultLang = defaultLang,
                savedInterviewLang = savedInterviewLang,
                savedDebugMode = savedDebugMode,
                savedRemoteDiagnostics = savedRemoteDiagnostics,
                savedShowInterviewPrompt = savedShowInterviewPrompt,
                savedWelcomeMessageDismissed = savedWelcomeMessageDismissed,
                showAnalyticsConsentAtLaunch = showAnalyticsConsentAtLaunch
            )
        }
    }
}
