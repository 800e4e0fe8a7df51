/*
 * Carries launch-time values into the Compose tree. Content places MainActivityBody inside
 * DisappearingAlertHost, so everything the body draws is nested within that host. The class keeps
 * no state of its own: each constructor value goes through unchanged under the same parameter
 * name. Adding a new launch setting therefore means touching three places: this constructor, the
 * argument list in Content, and MainActivityBody's signature.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.components.DisappearingAlertHost
import com.peldanor.sponic.ui.screens.EventFeedbackTarget

/**
 * The saved values and flags are fixed when the instance is built. The three SharedPreferences are
 * passed on as objects rather than as copies of their contents.
 */
internal class MainActivityAlertHostContent(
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
    private val showAnalyticsConsentAtLaunch: Boolean,
) {
    /**
     * Content adds no remember or state of its own, so each recomposition simply calls
     * MainActivityBody again with the same fields.
     */
    @Composable
    fun Content() {
        // MainActivityBody is the host's child lambda, so the host is the outer layer.
        DisappearingAlertHost {
            // Arguments are named and follow constructor order. Naming them prevents swapping the
            // adjacent Boolean or String? parameters, a mistake that would still compile if they
            // were passed by position.
            MainActivityBody(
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
    }
}
