/*
 * The top of the Compose tree that MainActivity.onCreate sets as its content. MainActivityContent
 * takes the launch decision and the values read from preferences under the names onCreate uses,
 * and hands them to MainActivityOnCreateContent (the theme) under the names the body uses. Its
 * body, MainActivityOnCreateContentBody, passes them on to MainActivityAlertHostContent, which
 * wraps MainActivityBody in the alert host. Nothing here holds state: the launch values are fixed
 * for the life of this composition.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.screens.EventFeedbackTarget

/**
 * isAuthenticated is true exactly when savedUserName is non-null, so the body needs only the name:
 * it treats a blank name as signed out. spotscreenPrefs becomes devicePrefs (the per-install
 * device-id store that push-token registration also reads), and launchScreen the initial screen.
 */
@Composable
internal fun MainActivityContent(
    prefs: SharedPreferences,
    activity: MainActivity,
    loginHistoryPrefs: SharedPreferences,
    deviceInstanceId: String,
    spotscreenPrefs: SharedPreferences,
    scriptedLegalNoticeDriver: Boolean,
    launchScreen: Screen,
    initialAppLinkRoute: AppRoute?,
    initialLoggedOutPushScreen: Screen?,
    initialLoggedOutEventFeedbackTarget: EventFeedbackTarget?,
    notificationEventFeedbackTarget: EventFeedbackTarget?,
    @Suppress("UNUSED_PARAMETER") isAuthenticated: Boolean,
    savedUserName: String?,
    savedUserEmail: String?,
    savedUserPhoto: String?,
    savedUserLang: String?,
    defaultLang: Language,
    savedInterviewLang: String?,
    debugMode: Boolean,
    remoteDiagnosticsEnabled: Boolean,
    showInterviewPrompt: Boolean,
    welcomeDismissed: Boolean,
    showAnalyticsConsentAtLaunch: Boolean,
) {
    // Built once: every value is a launch value that onCreate computed before setContent.
    val content = remember {
        MainActivityOnCreateContent(
            prefs = prefs,
            activity = activity,
            loginHistoryPrefs = loginHistoryPrefs,
            deviceInstanceId = deviceInstanceId,
            devicePrefs = spotscreenPrefs,
            legalNoticeScripted = scriptedLegalNoticeDriver,
            initialScreen = launchScreen,
            appLinkRoute = initialAppLinkRoute,
            signedOutPushScreen = initialLoggedOutPushScreen,
            signedOutEventFeedback = initialLoggedOutEventFeedbackTarget,
            initialEventFeedback = notificationEventFeedbackTarget,
            savedName = savedUserName,
            savedEmail = savedUserEmail,
            savedPhoto = savedUserPhoto,
            savedLang = savedUserLang,
            defaultLang = defaultLang,
            savedInterviewLang = savedInterviewLang,
            savedDebugMode = debugMode,
            savedRemoteDiagnostics = remoteDiagnosticsEnabled,
            savedShowInterviewPrompt = showInterviewPrompt,
            savedWelcomeMessageDismissed = welcomeDismissed,
            showAnalyticsConsentAtLaunch = showAnalyticsConsentAtLaunch,
        )
    }
    content.Content()
}

/**
 * Drawn inside SponicTheme. The alert host goes between the theme and the body, so every alert
 * the body raises is styled by the theme.
 */
@Composable
internal fun MainActivityOnCreateContentBody(
    prefs: SharedPreferences,
    activity: MainActivity,
    loginHistoryPrefs: SharedPreferences,
    deviceInstanceId: String,
    devicePrefs: SharedPreferences,
    legalNoticeScripted: Boolean,
    initialScreen: Screen,
    appLinkRoute: AppRoute?,
    signedOutPushScreen: Screen?,
    signedOutEventFeedback: EventFeedbackTarget?,
    initialEventFeedback: EventFeedbackTarget?,
    savedName: String?,
    savedEmail: String?,
    savedPhoto: String?,
    savedLang: String?,
    defaultLang: Language,
    savedInterviewLang: String?,
    savedDebugMode: Boolean,
    savedRemoteDiagnostics: Boolean,
    savedShowInterviewPrompt: Boolean,
    savedWelcomeMessageDismissed: Boolean,
    showAnalyticsConsentAtLaunch: Boolean,
) {
    val host = remember {
        MainActivityAlertHostContent(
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
            showAnalyticsConsentAtLaunch = showAnalyticsConsentAtLaunch,
        )
    }
    host.Content()
}
