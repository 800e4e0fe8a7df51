/*
 * Turns each launch or relaunch intent into a starting screen or a navigation command. In onCreate
 * it normalizes and sanitizes VIEW data and reads the signed-in state and saved account fields
 * from SecurePrefs. It then picks a launch screen in a fixed order (deep link, restored route,
 * then Home or Login) and passes everything to MainActivityContent. Later intents go through
 * onNewIntent, which submits PushCommand values to PushCommandBus rather than rebuilding the UI.
 * The lifecycle callbacks share LaunchNavigationState with the UI: onStop stamps the time the app
 * went to the background, onStart decides whether a home reset is pending, and onPause/onResume
 * toggle SpotscreenCaptureGate.
 */
package com.peldanor.sponic

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldanor.sponic.audio.AudioDeviceManager
import com.peldanor.sponic.auth.EmailAuthLink
import com.peldanor.sponic.auth.EmailAuthLinkParser
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.model.AccountAvatarStore
import com.peldanor.sponic.model.AppRoutes
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.LastViewStore
import com.peldanor.sponic.model.LaunchNavigationState
import com.peldanor.sponic.model.LaunchResumeNavigationPolicy
import com.peldanor.sponic.push.PushCommand
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.push.PushIntentExtras
import com.peldanor.sponic.push.SpotscreenCaptureGate
import com.peldanor.sponic.ui.screens.ProfileFormState
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    /** Handle to the audio endpoint monitor, released in onDestroy. */
    internal var deviceManager: AudioDeviceManager? = null
    /**
     * Counter raised in onNewIntent for each intent that intentIsIntentionalLaunchRoute accepts.
     * When a reset is due, onStart copies its current value into pendingHomeResetGeneration, so a
     * pending reset is tagged with the generation it was scheduled under.
     */
    @Volatile
    internal var intentionalRouteGeneration: Long = 0L

    /**
     * Activity-scoped view model, so its fields (background time, pending reset, encoded route,
     * pending auth link) outlive a configuration change that recreates this activity.
     */
    internal val launchNavigationState by viewModels<LaunchNavigationState>()
    /** Email auth link from the launch intent or the latest `onNewIntent`. */
    internal var pendingEmailAuthLink by mutableStateOf<EmailAuthLink?>(null)
    /** Debug-only refresh token passed via the launch intent. */
    internal var pendingTestRefreshToken by mutableStateOf<String?>(null)

    /**
     * Debug-only session seeding: takes a test user's refresh token (non-empty after trimming,
     * at most 4096 characters) from the intent and removes the extra. A no-op in release builds.
     */
    private fun takeTestSessionExtra(intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        // Example: "  abc " trims to "abc" and is kept. A value of only spaces trims to empty and
        // is ignored, as is any token of 4097 characters or more. In both rejected cases the extra
        // stays on the intent.
        val token = intent?.getStringExtra("sg_test_refresh_token")?.trim()
        if (token.isNullOrEmpty() || token.length > 4096) return
        // Removing the extra means this intent object yields the token at most once.
        intent?.removeExtra("sg_test_refresh_token")
        pendingTestRefreshToken = token
    }

    override fun onStop() {
        // A configuration change also stops and restarts the activity; skipping it keeps a
        // rotation from counting as a trip to the background.
        if (!isChangingConfigurations) {
            launchNavigationState.backgroundedAtMs = System.currentTimeMillis()
        }
        super.onStop()
    }

    override fun onPause() {
        // Cleared before super.onPause, so the gate reads not-resumed for the whole pause.
        SpotscreenCaptureGate.setActivityResumed(false)
        super.onPause()
    }

    override fun onStart() {
        // The policy is given only the stored background time, with hasIntentionalRoute fixed to
        // false.
        val shouldResetHome =
            LaunchResumeNavigationPolicy.shouldResetNavigationOnResume(
                backgroundedAtMs = launchNavigationState.backgroundedAtMs,
                hasIntentionalRoute = false,
            )
        if (shouldResetHome) {
            // onNewIntent clears this field when an intentional route arrives, so a later deep
            // link cancels a reset scheduled here.
            launchNavigationState.pendingHomeResetGeneration = intentionalRouteGeneration
        } else if (!isChangingConfigurations) {
            launchNavigationState.backgroundedAtMs = null
            launchNavigationState.pendingHomeResetGeneration = null
        }
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Set only after super.onResume returns, so the gate is true only between resume and the
        // next pause.
        SpotscreenCaptureGate.setActivityResumed(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        com.peldanor.sponic.push.SponicMessagingService.ensureChannels(this)
        // Normalization runs before the email auth parse below, so the parser sees the normalized
        // URL. The analytics call on the next line also sees that normalized URI, before the
        // credential is stripped.
        normalizeEmailEntryIntent(intent)
        noteEmailEntryFromIntent(intent)
        // A link already held by the launch state takes precedence over the intent.
        pendingEmailAuthLink = launchNavigationState.pendingEmailAuthLink ?: intent
            ?.takeIf { it.action == Intent.ACTION_VIEW }
            ?.dataString
            ?.let(EmailAuthLinkParser::parse)
        // Once a link is known it is copied to the launch state. A recreation then reads it from
        // there, since the intent data now holds only sanitizedUrl.
        pendingEmailAuthLink?.let { link ->
            launchNavigationState.pendingEmailAuthLink = link
            // Strip the raw credential from the intent kept by the Activity.
            intent?.data = Uri.parse(link.sanitizedUrl)
            setIntent(intent)
        }
        takeTestSessionExtra(intent)
        // The same driver extra is read three times: to record it, to decide whether the consent
        // prompt shows, and to flag a scripted run for scriptedLegalNoticeDriver.
        com.peldanor.sponic.analytics.Analytics.noteLaunchDriver(
            intent?.getStringExtra("spotkaAnalyticsDriver"),
        )
        val showAnalyticsConsentAtLaunch =
            com.peldanor.sponic.analytics.Analytics.shouldShowConsentPrompt(
                this, intent?.getStringExtra("spotkaAnalyticsDriver"),
            )
        val scriptedLegalNoticeDriver =
            com.peldanor.sponic.analytics.Analytics.isScriptedRun(
                intent?.getStringExtra("spotkaAnalyticsDriver")
            )
        val prefs = SecurePrefs.open(this)
        // Runs before any stored value below is read, so every read sees prefs as they are after
        // enforce for the current backend environment.
        SponicaAuthScope.enforce(prefs, SponicaBackendEnvironment.current(this))

        val loginHistoryPrefs = getSharedPreferences("login_history", MODE_PRIVATE)
        // A saved user name means the install has authenticated before; record that once.
        val legacyUserName = prefs.getString("user_name", null)
        if (legacyUserName != null &&
            !loginHistoryPrefs.getBoolean("has_authenticated_before", false)
        ) {
            // The flag is only ever set here, never cleared in this class; apply writes it
            // asynchronously.
            loginHistoryPrefs.edit().putBoolean("has_authenticated_before", true).apply()
        }
        val userLang = prefs.getString("user_lang", null)
        val userInterviewLang = prefs.getString("interview_lang", null)
        val userEmail = prefs.getString("user_email", null)
        val userPhoto = AccountAvatarStore.read(prefs, userEmail)
        val debugMode = prefs.getBoolean("debug_mode", false)
        val remoteDiagnosticsEnabled = prefs.getBoolean("remote_diagnostics_enabled", false)
        val showInterviewPrompt = prefs.getBoolean("debug_show_interview_prompt", true)
        // Per-install id, generated once and reused.
        val spotscreenPrefs = getSharedPreferences("spotscreen_device", MODE_PRIVATE)
        // The new id is used at once even though apply persists it asynchronously.
        val deviceInstanceId = spotscreenPrefs.getString("device_instance_id", null) ?: UUID.randomUUID().toString().also {
            spotscreenPrefs.edit().putString("device_instance_id", it).apply()
        }
        val welcomeDismissed = prefs.getBoolean("welcome_message_dismissed", false)
        // Matches the default locale's language code, for example "de" from a German locale,
        // against UI_LOCALES. Any unsupported language falls back to English.
        val defaultLang = Language.UI_LOCALES.find { it.code == Locale.getDefault().language } ?: Language("en", "English")

        // App link route from a VIEW intent on cold start; warm starts arrive in onNewIntent.
        val initialAppLinkRoute = if (pendingEmailAuthLink != null || intent?.action != Intent.ACTION_VIEW) {
            null
        } else {
            // publicInvitationAppRoute is tried on the Uri first; only when it yields null is the
            // string given to AppRoutes.parse. The intent is non-null here because the action
            // check passed.
            intent.data
                ?.let(::publicInvitationAppRoute)
                ?: intent.data?.toString()?.let(AppRoutes::parse)
        }

        // Notification-tap target (PushIntentExtras) -> typed Screen.
        val pushStartScreen: Screen? = when (PushIntentExtras.target(intent)) {
            "event_feedback" -> Screen.Home
            "messages" -> Screen.Conversations
            // `messages_thread`: open the conversation's thread.
            "messages_thread" -> Screen.MessageThread(
                conversationId = PushIntentExtras.conversationId(intent),
                kind = PushIntentExtras.kind(intent) ?: "member",
            )
            "ideas" -> Screen.Invitations(initialTab = 2)
            // `calendar`: open the calendar tab (optional focus event id).
            "calendar" -> Screen.Calendar(eventId = PushIntentExtras.calendarEventId(intent))
            "invitation" -> Screen.Invitations(
                focusInvitationId = PushIntentExtras.invitationId(intent),
                initialTab = invitationPushTab(
                    PushIntentExtras.tab(intent),
                    PushIntentExtras.type(intent),
                ),
            )
            else -> null
        }

        // Signed-in here rests only on a saved user_name, not on the access token that
        // noteEmailEntryFromIntent checks.
        val isAuthenticated = legacyUserName != null
        // Only signed-in users follow deep links: app link route first, then sg_action, then push target.
        val deepLinkScreen: Screen? = if (isAuthenticated) {
            // If toScreen() gives null, the sg_action extra decides. "consim" yields null
            // outright, so the push target is not used for it. Any other or missing action falls
            // back to pushStartScreen.
            initialAppLinkRoute?.toScreen() ?: when (intent?.getStringExtra("sg_action")) {
                "consim" -> null
                "interview" -> Screen.VoiceHost(
                    "interview",
                    null,
                    autoStart = getIntent().getBooleanExtra("sg_autostart", true),
                    entryPoint = "deep_link",
                )
                else -> pushStartScreen
            }
        } else {
            null
        }
        // The saved last-view route is cleared on every create; runCatching swallows any failure
        // so launch goes on.
        runCatching { LastViewStore.clearRoute(prefs) }
        // On recreation without a deep link, restore the route kept in the launch state.
        val configurationScreen = if (savedInstanceState != null && deepLinkScreen == null) {
            // Restores only on recreation with no deep link, and this holds for signed-out users
            // too. A decode failure becomes null, and a decoded route goes through
            // normalizedForCurrentBrand.
            runCatching { decodeLaunchRoute(launchNavigationState.encodedRoute) }
                .getOrNull()
                ?.normalizedForCurrentBrand()
        } else {
            null
        }
        // Example: a signed-in cold start with no link gives Home. A signed-out rotation with a
        // stored route gives that route. A signed-out cold start gives Login.
        val launchScreen = deepLinkScreen
            ?: configurationScreen
            ?: if (isAuthenticated) Screen.Home else Screen.Login
        // Written on every create so the next recreation can restore the chosen screen.
        launchNavigationState.encodedRoute = encodeLaunchRoute(launchScreen)
        // At most one of this and loggedOutEventFeedbackTarget is non-null; isAuthenticated picks
        // which.
        val notificationEventFeedbackTarget =
            if (isAuthenticated) eventFeedbackTargetFromIntent(intent) else null
        // Logged out, the notification's event-feedback target is carried as initial UI state.
        val loggedOutEventFeedbackTarget =
            if (!isAuthenticated) eventFeedbackTargetFromIntent(intent) else null

        setContent {
            MainActivityContent(
                prefs = prefs,
                activity = this,
                loginHistoryPrefs = loginHistoryPrefs,
                deviceInstanceId = deviceInstanceId,
                spotscreenPrefs = spotscreenPrefs,
                scriptedLegalNoticeDriver = scriptedLegalNoticeDriver,
                launchScreen = launchScreen,
                initialAppLinkRoute = initialAppLinkRoute,
                initialLoggedOutPushScreen = if (!isAuthenticated) pushStartScreen else null,
                initialLoggedOutEventFeedbackTarget = loggedOutEventFeedbackTarget,
                notificationEventFeedbackTarget = notificationEventFeedbackTarget,
                isAuthenticated = isAuthenticated,
                savedUserName = legacyUserName,
                savedUserEmail = userEmail,
                savedUserPhoto = userPhoto,
                savedUserLang = userLang,
                defaultLang = defaultLang,
                savedInterviewLang = userInterviewLang,
                debugMode = debugMode,
                remoteDiagnosticsEnabled = remoteDiagnosticsEnabled,
                showInterviewPrompt = showInterviewPrompt,
                welcomeDismissed = welcomeDismissed,
                showAnalyticsConsentAtLaunch = showAnalyticsConsentAtLaunch,
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceManager?.release()
    }

    private fun normalizeEmailEntryIntent(intent: Intent?) {
        // Only VIEW intents are touched. If AppRoutes.normalizeEmailEntry returns null, the data
        // is left as is.
        val view = intent?.takeIf { it.action == Intent.ACTION_VIEW } ?: return
        val normalized = view.data?.toString()
            ?.let(AppRoutes::normalizeEmailEntry)
            ?: return
        view.data = Uri.parse(normalized)
    }

    private fun noteEmailEntryFromIntent(intent: Intent?) {
        val view = intent?.takeIf { it.action == Intent.ACTION_VIEW } ?: return
        val uri = view.data ?: return
        val prefs = SecurePrefs.open(this)
        // Signed-in for analytics means a non-blank stored access token.
        val signedIn = !prefs.getString("supabase_access_token", null).isNullOrBlank()
        com.peldanor.sponic.analytics.Analytics.noteEmailEntry(uri, signedIn)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first so getIntent() returns this intent; the helpers below change this
        // same object.
        setIntent(intent)
        normalizeEmailEntryIntent(intent)
        noteEmailEntryFromIntent(intent)
        takeTestSessionExtra(intent)
        // An intentional route moves the generation on and clears both reset markers. Any home
        // reset pending from onStart is therefore dropped in favour of the new route.
        if (intentIsIntentionalLaunchRoute(intent)) {
            intentionalRouteGeneration += 1
            launchNavigationState.pendingHomeResetGeneration = null
            launchNavigationState.backgroundedAtMs = null
        }
        // An email link takes priority: when parse returns a link, none of the app-link or push
        // handling below runs.
        EmailAuthLinkParser.parse(intent.dataString)
            ?.also { link ->
                pendingEmailAuthLink = link
                launchNavigationState.pendingEmailAuthLink = link
                // The raw credential is stripped just as in onCreate before the intent is stored
                // again.
                intent.data = Uri.parse(link.sanitizedUrl)
                setIntent(intent)
            }
            ?: run {
                // Same two-step route lookup as in onCreate, but the result is sent as a command
                // rather than used as a start screen.
                val appLinkRoute = if (intent.action == Intent.ACTION_VIEW) {
                    intent.data
                        ?.let(::publicInvitationAppRoute)
                        ?: intent.data?.toString()?.let(AppRoutes::parse)
                } else {
                    null
                }
                if (appLinkRoute != null) {
                    // The millisecond suffix makes each key differ between two taps on the same
                    // link. The return after submitting stops any push-target handling.
                    PushCommandBus.submit(
                        PushCommand(
                            "navigate", null, null, false, null,
                            "applink-${intent.data}-${System.currentTimeMillis()}",
                            pageKey = appLinkRoute.key,
                            pageParams = appLinkRoute.params,
                        )
                    )
                    return
                }
                // An intent with no target is ignored. A target value not listed below falls
                // through the when with no effect.
                val target = PushIntentExtras.target(intent) ?: return
                when (target) {
                    "messages" -> {
                        val key = "messages-${System.currentTimeMillis()}"
                        PushCommandBus.submit(PushCommand("navigate", null, "messages", false, null, key))
                    }
                    "messages_thread" -> {
                        // Open the conversation's thread.
                        val convId = PushIntentExtras.conversationId(intent)
                        val kind = PushIntentExtras.kind(intent)
                        // With no conversation id the key reads like "msg--<millis>" and
                        // conversationKey is null.
                        val key = "msg-${convId ?: ""}-${System.currentTimeMillis()}"
                        PushCommandBus.submit(
                            PushCommand(
                                "navigate", null, "messages_thread", false, null, key,
                                conversationId = convId,
                                conversationKind = kind,
                            ),
                        )
                    }
                    "calendar" -> {
                        val id = PushIntentExtras.calendarEventId(intent)
                        val key = "calendar-${id ?: ""}-${System.currentTimeMillis()}"
                        PushCommandBus.submit(
                            PushCommand(
                                "navigate", null, "calendar", false, null, key,
                                calendarEventId = id,
                            ),
                        )
                    }
                    "ideas" -> {
                        val key = "ideas-${System.currentTimeMillis()}"
                        PushCommandBus.submit(PushCommand("navigate", null, "ideas", false, null, key))
                    }
                    "event_feedback" -> {
                        // If the intent carries no event-feedback target, nothing is submitted.
                        val eventFeedbackTarget = eventFeedbackTargetFromIntent(intent) ?: return
                        val key =
                            "event_feedback-${eventFeedbackTarget.sourceTable}-" +
                                "${eventFeedbackTarget.sourceId}-${System.currentTimeMillis()}"
                        PushCommandBus.submit(
                            PushCommand(
                                "navigate", null, "event_feedback", false, null, key,
                                feedbackSourceTable = eventFeedbackTarget.sourceTable,
                                feedbackSourceId = eventFeedbackTarget.sourceId,
                            ),
                        )
                    }
                    "invitation" -> {
                        val id = PushIntentExtras.invitationId(intent)
                        // The tab index maps to a name: 0 gives "mine", 2 gives "ideas", and any
                        // other value, such as 1, gives "matches". onCreate passes the same index
                        // straight to initialTab instead.
                        val tab = when (invitationPushTab(
                            PushIntentExtras.tab(intent),
                            PushIntentExtras.type(intent),
                        )) {
                            0 -> "mine"
                            2 -> "ideas"
                            else -> "matches"
                        }
                        val key = "invitation-${id ?: ""}-${System.currentTimeMillis()}"
                        PushCommandBus.submit(
                            PushCommand(
                                "navigate", null, "invitation", false, null, key,
                                invitationId = id,
                                invitationTab = tab,
                            ),
                        )
                    }
                }
            }
    }

    /**
     * Defaults for missing keys: gain 1.0, 24000 Hz, one channel, noise suppression and local
     * recording on, cloud sync and location sharing off.
     */
    internal fun loadAudioSettings(prefs: SharedPreferences): AudioSettings = AudioSettings(
        gain = prefs.getFloat("audio_gain", 1.0f),
        sampleRate = prefs.getInt("audio_sample_rate", 24000),
        channels = prefs.getInt("audio_channels", 1),
        noiseSuppression = prefs.getBoolean("audio_noise_suppression", true),
        localRecording = prefs.getBoolean("audio_local_recording", true),
        cloudSync = if (prefs.contains("audio_cloud_sync")) {
            prefs.getBoolean("audio_cloud_sync", false)
        } else {
            false
        },
        locationSharing = prefs.getBoolean("audio_location_sharing", false),
    )

    /**
     * Example: "a,,b, " gives [a, b]. A missing key reads as "", which splits to [""] and filters
     * to an empty list.
     */
    private fun loadProfileCsv(prefs: SharedPreferences, key: String): List<String> =
        prefs.getString(key, "").orEmpty().split(",").filter { it.isNotBlank() }

    internal fun loadProfile(prefs: SharedPreferences, userName: String?): ProfileFormState =
        ProfileFormState(
            firstName = prefs.getString("profile_first_name", "").orEmpty(),
            lastName = prefs.getString("profile_last_name", "").orEmpty(),
            displayName = prefs.getString("profile_display_name", userName) ?: userName.orEmpty(),
            email = prefs.getString("user_email", "").orEmpty(),
            phone = prefs.getString("profile_phone", "").orEmpty(),
            phone2 = prefs.getString("profile_phone2", "").orEmpty(),
            whatsapp = prefs.getString("profile_whatsapp", "").orEmpty(),
            gender = prefs.getString("profile_gender", "").orEmpty(),
            bio = prefs.getString("profile_bio", "").orEmpty(),
            personalUrl = prefs.getString("profile_personal_url", "").orEmpty(),
            publishPublicInvites = prefs.getBoolean("profile_publish_public_invites", false),
            company = prefs.getString("profile_company", "").orEmpty(),
            jobTitle = prefs.getString("profile_job_title", "").orEmpty(),
            nationality = prefs.getString("profile_nationality", "").orEmpty(),
            locationBase = prefs.getString("profile_location_base", "").orEmpty(),
            birthday = prefs.getString("profile_birthday", "").orEmpty(),
            instagram = prefs.getString("profile_instagram", "").orEmpty(),
            telegram = prefs.getString("profile_telegram", "").orEmpty(),
            facebook = prefs.getString("profile_facebook", "").orEmpty(),
            linkedin = prefs.getString("profile_linkedin", "").orEmpty(),
            tiktok = prefs.getString("profile_tiktok", "").orEmpty(),
            languagePreferences = com.peldanor.sponic.model.LanguagePreferences.decodeLocal(
                prefs.getString("profile_language_preferences", "").orEmpty()
            ),
            languageLevel = prefs.getString("profile_language_level", "").orEmpty(),
            dietaryPreferences = loadProfileCsv(prefs, "profile_dietary_prefs"),
            dietaryOther = prefs.getString("profile_dietary_other", "").orEmpty(),
            allergies = loadProfileCsv(prefs, "profile_allergies"),
            allergiesOther = prefs.getString("profile_allergies_other", "").orEmpty(),
            musicalPreferences = prefs.getString("profile_musical_preferences", "").orEmpty(),
            fitnessGoals = prefs.getString("profile_fitness_goals", "").orEmpty(),
            fitnessPreferences = prefs.getString("profile_fitness_preferences", "").orEmpty(),
            fitnessNotes = prefs.getString("profile_fitness_notes", "").orEmpty(),
            interestAreas = loadProfileCsv(prefs, "profile_interest_areas"),
            gatheredInformation = prefs.getString("profile_gathered_information", "").orEmpty(),
            reviewableInformation = prefs.getString("profile_reviewable_information", "").orEmpty(),
            socialEnergy = prefs.getString("profile_social_energy", "").orEmpty(),
            lifeStage = prefs.getString("profile_life_stage", "").orEmpty(),
            activityStyle = com.peldanor.sponic.model.ActivityStyle.decodeLocal(
                prefs.getString("profile_activity_style", "")
            ),
        )

    /**
     * Writes the same seven keys loadAudioSettings reads, in one editor batch so they are saved
     * together. apply persists them asynchronously.
     */
    internal fun saveAudioSettings(prefs: SharedPreferences, settings: AudioSettings) {
        prefs.edit().apply {
            putFloat("audio_gain", settings.gain)
            putInt("audio_sample_rate", settings.sampleRate)
            putInt("audio_channels", settings.channels)
            putBoolean("audio_noise_suppression", settings.noiseSuppression)
            putBoolean("audio_local_recording", settings.localRecording)
            putBoolean("audio_cloud_sync", settings.cloudSync)
            putBoolean("audio_location_sharing", settings.locationSharing)
            apply()
        }
    }
}
