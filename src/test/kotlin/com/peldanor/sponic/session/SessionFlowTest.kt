/*
 * The session core against the replacement backend, through the app's own entry points: signing
 * in by email code (code sent, verified, optional password saved, session stored), a call that
 * gets a 401 (redoing the interview) refreshing the session and retrying once with the new token, a refused refresh token
 * ending on Login with the expired-session notice. Signing out is tested through the app's menu
 * (ProfileSettingsSupportScreensTest).
 */
package com.peldanor.sponic.session

import com.peldanor.sponic.testing.AppHost
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.peldanor.sponic.EmailOtpLoginAction
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.PendingOtpLogin
import com.peldanor.sponic.RedoBasicProfileInterview
import com.peldanor.sponic.Screen
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.completeOtpSetPasswordCall
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.sessionRestore
import com.peldanor.sponic.submitEmailOtp
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.screens.EmailAuthResult
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.net.BindException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/**
 * Each test signs in a new timestamped address against a backend this class starts. It then calls
 * the app's own top-level functions with holders this class owns. Results are read straight from
 * those holders and from the secure prefs, with no UI involved.
 */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    private lateinit var backend: BackendServer
    private lateinit var activity: MainActivity
    private lateinit var prefs: SharedPreferences
    private lateinit var loginHistoryPrefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed background launch from cancelling the others. The empty
     * handler keeps such a failure from reaching the thread and failing the test. tearDown cancels
     * the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
    /**
     * One client is shared by sign-in, redo and restore within a test.
     */
    private val sessionClient = SupabaseSessionClient()
    private val subtitleClient = SubtitleClient()

    // The shared state the app's composition holds, one holder per name.
    private val appAuthToken = mutableStateOf("")
    private val googleIdToken = mutableStateOf("")
    private val userName = mutableStateOf("")
    private val userEmail = mutableStateOf("")
    private val userPhoto = mutableStateOf("")
    private val isStaff = mutableStateOf(false)
    private val freshSignInRequested = mutableStateOf(false)
    private val sessionExpiredNotice = mutableStateOf(false)
    private val screen: MutableState<Screen> = mutableStateOf(Screen.Login)
    private val language = mutableStateOf(Language("en", "English"))
    private val interviewLanguage = mutableStateOf(Language("en", "English"))
    private val copyStrings = mutableStateOf(emptyMap<String, String>())
    private val hasAuthenticatedBefore = mutableStateOf(false)
    private val hasCompletedInterview = mutableStateOf(false)
    private val profileCompleteness = mutableStateOf<Int?>(null)
    private val profileShouldExtend = mutableStateOf(false)
    private val profileCompletionUserPrompt = mutableStateOf<String?>(null)
    private val profileCompletionSegments = mutableStateOf(emptyList<ProfileReflectionSegmentWire>())
    private val appLanguagePickedLocally = mutableStateOf(false)
    /**
     * These are plain counters handed to the app rather than Compose state.
     */
    private val appLanguageAccountGen = AtomicInteger()
    private val appLanguageSavesInFlight = AtomicInteger()
    private val isWelcomeMessageDismissed = mutableStateOf(false)
    /**
     * The interview-language save sequence fields are needed only because redo and restore take
     * them as parameters.
     */
    private val activeInterviewLanguageSaveSeq = mutableStateOf<Int?>(null)
    private val interviewLanguageSaving = mutableStateOf(false)
    private val interviewLanguagePending = mutableStateOf<Language?>(null)
    private val interviewLanguageConfirmed = mutableStateOf<Language?>(null)
    private val interviewLanguageSeq = mutableStateOf(0)
    private val serverFirstNameCheck = mutableStateOf(ServerFirstNameCheck("", false, 0L))
    private val ideasAcquisitionDone = mutableStateOf(false)
    private val pendingIdeasInterestsSearch = mutableStateOf(false)
    private val profileStrengthPct = mutableStateOf<Int?>(null)
    private val activitiesReadiness = mutableStateOf<HostMvpProfileClient.ActivitiesBlock?>(null)
    private val homeEvents = mutableStateOf(emptyList<HostMvpProfileClient.HomeEvent>())
    private val homeEventsForByOthersSeed = mutableStateOf<List<SpotkaInvitationsClient.Match>?>(null)
    /**
     * This holds a Job that the app may start. It is only cancelled through appScope if it was
     * launched there.
     */
    private val onboardingPayoffHandOverJob = mutableStateOf<Job?>(null)
    private val onboardingPayoffHandOverStarted = mutableStateOf(false)
    private val onboardingPayoff = mutableStateOf<HostMvpProfileClient.OnboardingPayoff?>(null)
    private val profileAcquisition = mutableStateOf<ProfileAcquisitionClient.GetResponse?>(null)
    private val acquisitionSavingSurface = mutableStateOf<String?>(null)
    private val acquisitionCompletedSurfaces = mutableStateOf(emptySet<String>())
    private val showActivitiesChip = mutableStateOf(false)
    /**
     * A plain set, not observable state, as RedoBasicProfileInterview and sessionRestore take it.
     */
    private val abandonedInterviewLanguageSaveSeqs = mutableSetOf<Int>()

    @Before
    fun setUp() {
        // This must come before SecurePrefs.open, which needs an "AndroidKeyStore" provider that
        // Robolectric lacks.
        FakeAndroidKeyStore.install()
        // The backend starts before anything signs in, since the sign-in calls go to
        // BuildConfig.SUPABASE_URL.
        backend = startBackend()
        // get() returns the activity without running its lifecycle. The tests only need it as a
        // Context and as an argument to the app's functions.
        activity = Robolectric.buildActivity(MainActivity::class.java).get()
        prefs = SecurePrefs.open(activity)
        // The same login-history prefs go to both halves of the email sign-in.
        loginHistoryPrefs = activity.getSharedPreferences("login_history", Context.MODE_PRIVATE)
    }

    @After
    fun tearDown() {
        // Background work launched during sign-in is cancelled before its backend is stopped.
        appScope.cancel()
        backend.stop()
    }

    @Test
    fun emailCodeSignInStoresTheSession() {
        // A new address each run keeps the account new, which is what makes verification offer the
        // password step.
        val email = "code-${System.nanoTime()}@example.com"
        signInByEmailCode(email)

        assertTrue(appAuthToken.value.isNotBlank())
        // The held token and the stored token must be the same string.
        assertEquals(appAuthToken.value, prefs.getString("supabase_access_token", null))
        assertTrue(!prefs.getString("supabase_refresh_token", null).isNullOrBlank())
        assertEquals(email, prefs.getString("user_email", null))
        assertEquals(email, userEmail.value)
        // Any screen other than Login counts as signed in.
        assertNotEquals(Screen.Login, screen.value)
    }

    @Test
    fun aRejectedTokenIsRefreshedAndTheCallRetriedOnce() {
        signInByEmailCode("redo-${System.nanoTime()}@example.com")
        // The spent tokens are kept so the test can show that both were rotated.
        val spentToken = appAuthToken.value
        val spentRefresh = prefs.getString("supabase_refresh_token", null)
        // This is set to true only so the test can see the redo reset it to false.
        hasCompletedInterview.value = true
        // The server forgets every access token, as after an expiry; the refresh token still works.
        // The held token still looks valid locally, so the reset is first sent with it and gets 401.
        backend.auth.expireAccessTokens()
        val alerts = mutableListOf<String>()

        // Both alert kinds append to one list, so an empty list means nothing was shown. The
        // returned action runs inside runBlocking, so the test waits for the 401, the refresh, the
        // retry and the reset.
        runBlocking { redoInterview(DisappearingAlertController({ alerts += it }, { m, _, _ -> alerts += m }))() }

        assertEquals(emptyList<String>(), alerts)
        assertEquals(false, hasCompletedInterview.value)
        // The retried reset must move the app to PreInterview.
        assertTrue(screen.value is Screen.PreInterview)
        assertNotEquals(spentToken, appAuthToken.value)
        // The refresh token rotates too, and the new pair replaces the old one in the prefs.
        assertNotEquals(spentRefresh, prefs.getString("supabase_refresh_token", null))
        assertEquals(appAuthToken.value, prefs.getString("supabase_access_token", null))
    }

    @Test
    fun aRefusedRefreshTokenEndsOnLoginWithTheExpiredNotice() {
        signInByEmailCode("expired-${System.nanoTime()}@example.com")
        // Cold start long after the last run: nothing held, the stored access token has expired and
        // the stored refresh token is one the server no longer accepts.
        appAuthToken.value = ""
        prefs.edit()
            .putLong("supabase_expires_at_millis", 1L)
            .putString("supabase_refresh_token", "not-a-live-refresh-token")
            .commit()

        runBlocking { restoreSession() }

        assertEquals(Screen.Login, screen.value)
        assertTrue(sessionExpiredNotice.value)
        assertEquals("", appAuthToken.value)
        // A refused refresh clears the stored session and the stored profile name, not just the
        // held token.
        assertNull(prefs.getString("supabase_access_token", null))
        assertNull(prefs.getString("user_name", null))
    }

    /** Email code sign-in as the login screen runs it: send, verify, then save the offered password. */
    private fun signInByEmailCode(email: String) = runBlocking {
        // The code must be accepted as sent before the backend has one to give out.
        assertEquals(EmailAuthResult.Ok, submitEmailOtp(email, sessionClient, language, copyStrings))
        // lastOtp reads the code the backend issued for this address, so the test never needs a
        // mailbox.
        val code = backend.lastOtp(email) ?: error("no code was sent to $email")
        // The same PendingOtpLogin must go to verify and then to the password step, which reads
        // what verify left in it.
        val pending = PendingOtpLogin()
        val verify = EmailOtpLoginAction(
            sessionClient, pending, loginHistoryPrefs, language, prefs, subtitleClient, appScope,
            hasAuthenticatedBefore, interviewLanguage, copyStrings, userEmail, userName, userPhoto,
            googleIdToken, appAuthToken, freshSignInRequested, sessionExpiredNotice,
            hasCompletedInterview, profileCompleteness, profileShouldExtend,
            profileCompletionUserPrompt, profileCompletionSegments, appLanguagePickedLocally,
            appLanguageAccountGen, appLanguageSavesInFlight, Mutex(), ProfileSyncClient(), activity,
            isStaff, isWelcomeMessageDismissed, screen,
        )
        // A new account has no password yet, so the optional password step comes first.
        assertEquals(EmailAuthResult.OfferSetPassword, verify(email, code))
        // The password step is completed with a fixed password. Ok is the only result the sign-in
        // accepts.
        val saved = completeOtpSetPasswordCall(
            pending, sessionClient, copyStrings, loginHistoryPrefs, language, prefs, subtitleClient,
            appScope, hasAuthenticatedBefore, interviewLanguage, userEmail, userName, userPhoto,
            googleIdToken, appAuthToken, freshSignInRequested, sessionExpiredNotice,
            hasCompletedInterview, profileCompleteness, profileShouldExtend,
            profileCompletionUserPrompt, profileCompletionSegments, appLanguagePickedLocally,
            appLanguageAccountGen, appLanguageSavesInFlight, Mutex(), ProfileSyncClient(), activity,
            isStaff, isWelcomeMessageDismissed, screen, "long-enough-pass-1",
        )
        assertEquals(EmailAuthResult.Ok, saved)
    }

    /**
     * This uses the same prefs, activity and holders as the sign-in, so the redo runs against that
     * session and updates those holders.
     */
    private fun redoInterview(alert: DisappearingAlertController) = RedoBasicProfileInterview(
        alert, DinnerProfileGetClient(), prefs, activity, appAuthToken, googleIdToken, userName,
        isStaff, sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
        subtitleClient, activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
        appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
        homeEventsForByOthersSeed, onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
        onboardingPayoff, profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
        showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
        language, hasCompletedInterview, profileCompleteness,
    )

    /**
     * The argument list mirrors the redo's, minus the alert, the profile client, the language and
     * the interview flags.
     */
    private suspend fun restoreSession() = sessionRestore(
        prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
        freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, subtitleClient,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
        userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
        profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
        profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
        showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
    )

    /**
     * This test's own backend on the port BuildConfig.SUPABASE_URL names (the one-time codes are
     * read from it); waits while another run holds the port.
     */
    private fun startBackend(): BackendServer {
        // Retries up to 120 times, 1 s apart, so it gives up after about two minutes. Unlike
        // AppHost.startBackend, it never settles for a server that is already listening, because
        // the codes are read from this instance.
        repeat(120) {
            try {
                return BackendServer(AppHost.backendPort).start()
            } catch (e: BindException) {
                // A BindException means another run holds the port. Waiting lets that run stop
                // first.
                Thread.sleep(1_000)
            }
        }
        error("127.0.0.1:54321 stayed in use")
    }
}
