/*
 * Drives MainActivity under Robolectric through sign-in, the pre-interview wizard, text and voice
 * interviews, the payoff, the transcript and lab tools, against a BackendServer that each test
 * starts on AppHost's port. Each test launches the activity with an intent built by AppHost and
 * then acts only through the Compose semantics tree: nodes() gathers every node of each window,
 * tagged, text and editable pick one node, click and setText invoke its semantics action, and
 * waitFor polls a probe while the app runs. The current screen is read from the last screen_view
 * analytics event. Results are checked on the server, either through the app's network clients or
 * by reflection into the server object. setUp must run before any launch, and tearDown destroys
 * every launched activity before it stops the server.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.SponicaBackendEnvironment
import com.peldanor.sponic.SponicaEnvironment
import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.LabPersonaClient
import com.peldanor.sponic.network.MemberFeedbackClient
import com.peldanor.sponic.network.OnboardingInterviewChatClient
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaApiKeysClient
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

/**
 * Sign-in, onboarding and the interviews with Fern, from MainActivity against the replacement
 * backend: each test drives the screens through their Compose semantics (test tags and
 * texts) and checks the outcome on the screen or on the server.
 */
@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginOnboardingScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The controller of every launched activity, added by launch, so tearDown can destroy them
     * all.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var backend: BackendServer
    /**
     * The most recently launched activity, set by launch and read by nodes(), micCircle and the
     * photo picker result; waitFor's timeout message checks that it is initialized because a probe
     * can fail before the first launch.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // Frames advance only with the clock, so the voice screen's endless orb animation cannot
        // keep the main looper busy at one instant.
        ShadowChoreographer.setPaused(true)
        AppHost.resetComposeDispatcher()
        // Blocks for up to 60 s until this test's own server holds the port; see startOwnBackend.
        backend = startOwnBackend()
        // Consent is turned off and then on, so it ends on; shownScreen depends on the recorded
        // screen_view events.
        Analytics.setConsent(context, false)
        Analytics.setConsent(context, true)
    }

    @After
    fun tearDown() {
        // Each controller gets its own runCatching, so one that fails to pause, stop or destroy
        // does not stop the rest from closing or the server from stopping.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Gives work left queued by the closed activities 100 ms to run before the server goes
        // away.
        AppHost.settle(100)
        backend.stop()
    }

    @Test
    fun emailCodeSignInFromLoginLandsSignedIn() {
        // Goes from the login screen through code entry and the skipped password step.
        signInByCode("code.member@example.com")

        // After the first code sign-in of a new email, the first screen is the pre-interview
        // wizard, and the session's access token is stored.
        assertEquals("pre_interview", shownScreen())
        assertNotNull(SecurePrefs.open(context).getString("supabase_access_token", null))
    }

    @Test
    fun wrongCodeShowsItsError() {
        val email = "wrong.code@example.com"
        // requestCode launches the app and returns the mailed code as a string of digits.
        val code = requestCode(email)
        // Adds one and wraps within six digits, so the result always differs from the real code:
        // 999999 gives 000000, and 012345 gives 012346.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')

        setText(waitFor("code field") { editable() }, wrong)
        // The Confirm tap is optional: if entering the code already submitted it and the button is
        // gone, nothing is clicked.
        text("Confirm code")?.let(::click)

        waitFor("error line") { text("Could not sign in. Try again.") }
        // The failed attempt leaves the member on the login screen.
        assertEquals("login", shownScreen())
    }

    @Test
    fun preInterviewWizardSavesItsAnswers() {
        signInByCode("wizard.member@example.com")
        // enabledTag waits until the control exists and is not disabled, so each step's Continue
        // is tapped only once that step accepts it.
        click(enabledTag(OnboardingTestTags.LANGUAGE_CONTINUE))
        setText(enabledTag(OnboardingTestTags.NAME_FIELD), "Ola")
        click(enabledTag(OnboardingTestTags.NAME_CONTINUE))
        // Day 15, month 6 and year 1990 must be saved as the ISO date 1990-06-15, which is checked
        // below.
        setText(enabledTag(OnboardingTestTags.DOB_DAY), "15")
        setText(enabledTag(OnboardingTestTags.DOB_MONTH), "6")
        setText(enabledTag(OnboardingTestTags.DOB_YEAR), "1990")
        click(enabledTag(OnboardingTestTags.DOB_CONTINUE))
        click(enabledTag(OnboardingTestTags.genderOption("female")))
        // District chips are found by the name they show.
        click(waitFor("district chip") { text("Mokotów") })
        click(enabledTag(OnboardingTestTags.intentOption("meet_people")))
        click(enabledTag(OnboardingTestTags.INTENT_CONTINUE))
        // The profile is read only once this step shows, after the wizard's steps have been
        // passed.
        waitFor("Meet Fern step") { tagged(OnboardingTestTags.MEET_FERN_START) }

        val saved = runBlocking { ProfileSyncClient().getProfile(accessToken()) }
        // A ClassCastException here means the profile fetch did not return Ok.
        val profile = (saved as ProfileSyncClient.Result.Ok).data.profile!!
        assertEquals("Ola", profile.first_name)
        assertEquals("1990-06-15", profile.birthday)
        assertEquals("female", profile.gender)
        // The district is stored with its city appended.
        assertEquals("Mokotów, Warszawa", profile.location_base)
        assertEquals(listOf("meet_people"), profile.signup_intents)
    }

    @Test
    fun theOnboardingPhotoAskUploadsThePickedPhoto() {
        // Opens the interview as a text chat for a new session under the alias photo-ask.
        openTextInterview("photo-ask")
        sendAnswer("I love jazz")
        waitFor("reply") { nodes().firstOrNull { n -> texts(n).any { it.startsWith("Nice, jazz.") } } }
        // Finish is tapped only once it is enabled, which happens after the reply arrives.
        click(waitFor("Finish") { text("Finish")?.takeIf { SemanticsProperties.Disabled !in it.config } })
        click(enabledTag("text_interview.see_results"))
        // Allows 20 s; on each poll it first taps the logistics Skip or the tags Continue if
        // either is shown, moving through those steps until the photo pick button appears.
        val pick = waitFor("photo ask", 20_000) {
            listOf(OnboardingTestTags.LOGISTICS_SKIP, OnboardingTestTags.TAGS_CONTINUE).firstNotNullOfOrNull(::tagged)?.let(::click)
            tagged("payoff.photo.pick")
        }
        click(pick)
        // Tapping pick must have started an activity for result; that request's intent is answered
        // below.
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "the photo picker was not opened" }
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        // A real 64×64 JPEG in the cache directory, returned as a file Uri as if it had been
        // chosen in the picker.
        val file = File(activity.cacheDir, "me.jpg").apply { ImageIO.write(image, "jpg", this) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        waitFor("uploaded") { text("Photo added") }
        // The upload is checked on the server: exactly one photo is listed for this account.
        val photos = AppHost.callFunction("profile-photos", accessToken(), mapOf("action" to "list"))["photos"] as List<*>
        assertEquals(1, photos.size)
    }

    @Test
    fun textInterviewTurnShowsTheReply() {
        openTextInterview("text-turn")

        sendAnswer("I mostly read at home")

        // Fern's reply is recognized by its opening words on any node.
        waitFor("Fern's reply") { nodes().firstOrNull { n -> texts(n).any { it.startsWith("Got it. ") } } }
    }

    @Test
    fun voiceInterviewReachesConnected() {
        // The microphone permission is granted before launch, so the voice screen does not have to
        // ask for it.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // storeSession signs this alias in without going through the login screen.
        AppHost.storeSession(context, "voice-connect")
        // autoStart=true in the link asks the interview screen to start as soon as it opens.
        launch(AppHost.launchIntent(context, "https://shortlink.example/app/interview?autoStart=true"))
        assertEquals("interview_voice", shownScreen())

        waitFor("connected status") {
            // Only the status node whose text starts with Connected ends the wait.
            tagged(VOICE_HOST_STATUS_TAG)?.takeIf { n -> texts(n).any { it.startsWith("Connected") } }
        }
    }

    @Test
    fun onboardingPayoffShowsWhatTheServerReturned() {
        openTextInterview("payoff")
        sendAnswer("I love jazz")
        waitFor("reply") { nodes().firstOrNull { n -> texts(n).any { it.startsWith("Nice, jazz.") } } }
        click(waitFor("Finish") { text("Finish")?.takeIf { SemanticsProperties.Disabled !in it.config } })
        click(enabledTag("text_interview.see_results"))
        // The payoff screen is given up to 20 s to appear.
        waitFor("payoff screen", 20_000) { shownScreen()?.takeIf { it == "onboarding_payoff" } }

        // The payoff the screen should show is read from the server, in English.
        val served = runBlocking { HostMvpProfileClient().fetchProfile(accessToken(), "en") }
        val payoff = (served as HostMvpProfileClient.Result.Ok).response.onboarding_payoff!!
        assertTrue(payoff.summary!!.startsWith("Enjoys jazz."))
        // Both the served summary and its one interest must be on screen; single() fails if the
        // server returned any other number of interests.
        waitFor("the served summary and interest") { text(payoff.summary!!)?.let { text(payoff.interests.single()) } }
    }

    @Test
    fun aGatedMemberWhoseSessionOpensAtHomeJoinsTheWaitlistThenLogsOut() {
        val email = AppHost.storeSession(context, "waiting-member")
        // The server marks the stored member's email as gated before the app is launched.
        backend.setBetaGated(email, true)
        launch(AppHost.launchIntent(context))

        click(waitFor("join button") { text("Save my spot") })
        waitFor("joined line") { text("You're on the waitlist. We'll email you when your place opens.") }
        // The server keys its waitlist by the lowercased email.
        val stored = waitlistOf(backend)[email.lowercase()] as Map<*, *>
        // If the stored consent text does not start as expected, the failure message shows it.
        assertTrue("${stored["consent_text"]}", "${stored["consent_text"]}".startsWith("We'll add your email to the waitlist"))

        click(waitFor("log out") { text("Log out") })
        waitFor("login screen") { tagged("login.email") }
        // Logging out also clears the stored access token.
        assertEquals(null, SecurePrefs.open(context).getString("supabase_access_token", null))
    }

    @Test
    fun aLinkKeptWhileSignedOutOpensAfterCodeSignIn() {
        val email = "kept.link@example.com"
        // The account is given a served profile first, so the sign-in goes past onboarding.
        giveProfile(email)
        // The app is opened signed out through the calendar link, which has to survive the
        // sign-in.
        signInByCode(email, "https://app.example/app/calendar")

        // The sign-in has picked its first screen once the served profile is stored.
        waitFor("the sign-in's end") { SecurePrefs.open(context).all["has_completed_interview"] }
        // The extra 500 ms lets the navigation that follows the stored profile finish before the
        // screen is read.
        AppHost.settle(500)
        assertEquals("calendar", shownScreen())
    }

    @Test
    fun emailedSignInLinkSignsInAndOpensItsReturnRoute() {
        val email = "magic.link@example.com"
        giveProfile(email)
        // Called only so that the server mails a link; the returned code is not used.
        requestCode(email)
        val link = waitFor("mailed link") { backend.lastEmailLink(email) }
        // return_to carries /app/calendar, percent-encoded, as one more query parameter on the
        // mailed link.
        launch(AppHost.launchIntent(context, "$link&return_to=%2Fapp%2Fcalendar"))

        waitFor("the sign-in's end") { SecurePrefs.open(context).all["has_completed_interview"] }
        AppHost.settle(500)
        assertEquals("calendar", shownScreen())
    }

    @Test
    fun stagingTestAliasSignsInFromLogin() {
        // With STAGING selected, the bare alias is accepted and expanded to the @stg.invalid
        // address checked below; finally restores PRODUCTION even when the test fails.
        SponicaBackendEnvironment.select(context, SponicaEnvironment.STAGING)
        try {
            launch(AppHost.launchIntent(context))
            setText(enabledTag(LoginTestTags.EMAIL_FIELD), "tststagingmember")
            click(enabledTag(LoginTestTags.CONTINUE_BUTTON))
            waitFor("signed-in screen") { shownScreen()?.takeIf { it != "login" } }
            assertEquals("tststagingmember@stg.invalid", SecurePrefs.open(context).getString("user_email", null))
        } finally {
            SponicaBackendEnvironment.select(context, SponicaEnvironment.PRODUCTION)
        }
    }

    @Test
    fun aPasswordSetAfterCodeSignInSignsIn() {
        val email = "new.password@example.com"
        // Stops at the optional password step instead of skipping it.
        enterMailedCode(email)
        setText(enabledTag(LoginTestTags.PASSWORD_FIELD), "correct-horse-9")
        click(waitFor("save password") { text("Save password") })
        waitFor("signed-in screen") { shownScreen()?.takeIf { it != "login" } }

        // A fresh password sign-in against the server shows that the password was saved.
        val again = runBlocking { SupabaseSessionClient().signInWithPassword(email, "correct-horse-9") }
        assertTrue("$again", again is SupabaseSessionClient.Result.Ok)
    }

    @Test
    fun emailAndPasswordSignInFromLogin() {
        val email = "password.member@example.com"
        runBlocking {
            // The password is set through the API first, using a test-alias session for the same
            // email.
            val session = (SupabaseSessionClient().signInWithTestAlias(email) as SupabaseSessionClient.Result.Ok).session
            SupabaseSessionClient().setPassword("open-sesame-42", session.accessToken)
        }
        // requestCode gets the app as far as the code step, and the test switches to the password
        // form from there.
        requestCode(email)
        click(enabledTag(LoginTestTags.USE_PASSWORD))
        setText(enabledTag(LoginTestTags.PASSWORD_FIELD), "open-sesame-42")
        click(enabledTag(LoginTestTags.SUBMIT_PASSWORD))

        waitFor("signed-in screen") { shownScreen()?.takeIf { it != "login" } }
        // The token the app stored must belong to this email.
        val user = runBlocking { SupabaseSessionClient().fetchUser(accessToken()) }
        assertEquals(email, (user as SupabaseSessionClient.UserResult.Ok).user.email)
    }

    @Test
    fun aReviewedTranscriptIsSaved() {
        // The interview is started and completed through the API with one user turn, so a
        // transcript exists before the screen opens.
        AppHost.storeSession(context, "transcript-review")
        val chat = OnboardingInterviewChatClient()
        runBlocking {
            val started = (chat.start(accessToken(), "en") as OnboardingInterviewChatClient.Result.Ok).response
            // The user's message is appended after the messages that the start call returned.
            val said = started.messages + OnboardingInterviewChatClient.Message("user", "I love jazz and long walks")
            chat.complete(accessToken(), started.interview_id, "en", said)
        }
        val served = fetchInterviews()
        // The first user turn is the one to hide.
        val mine = served.transcript.first { it.speaker == "user" }
        launch(AppHost.launchIntent(context, "https://app.example/app/transcript"))

        // The summary tab must show the summary the server returned.
        waitFor("served summary") { tagged(TRANSCRIPT_SUMMARY_TAG)?.takeIf { served.summary in texts(it) } }
        click(enabledTag("transcript.tab.transcript"))
        // Each turn's hide control is tagged with the turn tag, then the turn id, then .hide.
        click(enabledTag("$TRANSCRIPT_TURN_TAG.${mine.id}.hide"))
        click(enabledTag("transcript.save"))
        waitFor("saved line") { text("Your changes are saved.") }
        // Saving records the hidden turn's id as excluded on the only interview.
        assertEquals(listOf(mine.id), fetchInterviews().interviews.single().excluded_turn_ids)
    }

    @Test
    fun agentOnboardingCreatesAKeyToPaste() {
        AppHost.storeSession(context, "agent-key")
        launch(AppHost.launchIntent(context, "https://app.example/app/agent-onboarding"))

        click(enabledTag("agent_onboard.create"))
        val shown = waitFor("paste text") {
            nodes().firstNotNullOfOrNull { n -> texts(n).firstOrNull { it.startsWith("Use this key for the") } }
        }
        // orEmpty turns a null list into an empty one, so the assertion below reports that case.
        val keys = runBlocking { SpotkaApiKeysClient().list(accessToken()) }.orEmpty()
        assertEquals(listOf("onboarding"), keys.map { it.label })
        // The failure message is the shown text, which must contain the created key's prefix.
        assertTrue(shown, shown.contains(keys.single().key_prefix))
    }

    @Test
    fun interviewLanguagePickIsSavedAndAFailedSaveRollsBack() {
        signInByCode("language.member@example.com")
        val token = accessToken()
        // The pl pick is saved straight away; the wait polls the server until it reads pl.
        click(enabledTag(OnboardingTestTags.language("pl")))
        waitFor("pl stored on the server") {
            (runBlocking { ProfileSyncClient().getProfile(token) } as? ProfileSyncClient.Result.Ok)
                ?.data?.profile?.interview_language?.takeIf { it == "pl" }
        }

        // The server's access tokens expire, so the uk save fails.
        backend.expireAccessTokens()
        click(enabledTag(OnboardingTestTags.language("uk")))
        // When the save fails, the locally stored interview language goes back to pl.
        waitFor("rolled back to pl") { SecurePrefs.open(context).getString("interview_lang", null)?.takeIf { it == "pl" } }
        waitFor("the failure shown") { text("Couldn't save that — check your connection and try again.") }
    }

    @Test
    fun feedbackAfterAVoiceInterviewIsRecorded() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AppHost.storeSession(context, "voice-feedback")
        launch(AppHost.launchIntent(context, "https://shortlink.example/app/interview?autoStart=true"))
        waitFor("connected") { tagged(VOICE_HOST_STATUS_TAG)?.takeIf { n -> texts(n).any { it.startsWith("Connected") } } }
        // The room is taken from the activity once it exists; Fern joins it so that End leads to
        // the feedback form.
        letFernJoin(waitFor("live room") { AppHost.liveRoom(activity) })
        click(waitFor("End") { text("End") })

        click(enabledTag("interview_feedback.overall.good"))
        click(enabledTag("interview_feedback.send"))
        waitFor("thanks") { text("Thanks — we got your feedback.") }
        // The selected interview id ties the feedback lookup to this interview.
        val interviewId = fetchInterviews().selected_interview_id!!
        val stored = runBlocking {
            MemberFeedbackClient().getInterviewFeedback(accessToken(), interviewId, "interview", interviewId, interviewId, "basic_profile")
        }
        assertEquals("good", (stored as MemberFeedbackClient.Result.Ok<MemberFeedbackClient.GetResponse>).data.data?.feedback?.overall)
    }

    @Test
    fun fernsSpeechIsMarkedWhileHerLevelsComeFasterThanTheMeterMoves() {
        // An agent participant whose audioLevel the loop below sets directly.
        val fern = RemoteParticipant(Participant.Kind.AGENT)
        val speaking = mutableStateOf(false)
        val lastSpeech = mutableLongStateOf(0L)
        // The effect runs on its own in a plain ComponentActivity; only speaking and lastSpeech
        // are read afterwards, and the other arguments are remembered defaults.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            VoiceHostRemoteParticipantEffect(
                remember { Animatable(0f) }, remember { mutableStateOf<RemoteParticipant?>(fern) }, remember { mutableLongStateOf(0L) },
                remember { mutableStateOf(Status.Connected) }, remember { mutableStateOf<String?>(null) }, speaking,
                remember { mutableStateOf(false) }, "voice", "basic_profile", lastSpeech, remember { mutableIntStateOf(0) },
            )
        }
        AppHost.settle(100)
        // A sample every 40 ms, shorter than the meter's 120 ms move.
        for (step in 1..5) {
            // Levels rise from 0.1 to 0.5 over five steps, 200 ms in all.
            fern.audioLevel = step / 10f
            AppHost.settle(40)
        }
        // speaking is set, and a speech time above zero was recorded.
        assertTrue(speaking.value)
        assertTrue(lastSpeech.longValue > 0)
    }

    @Test
    fun aLongPressInTheInterviewPicksALabPersona() {
        AppHost.storeSession(context, "lab-member")
        launch(AppHost.launchIntent(context, "https://shortlink.example/app/interview"))
        // The first persona the server lists is the one to pick.
        val persona = runBlocking { (LabPersonaClient.list(accessToken()) as LabPersonaClient.Result.Ok).value.personas.first() }

        // Waits for the mic circle's view and its centre in root coordinates.
        val (view, center) = waitFor("mic circle") { micCircle() }
        val down = SystemClock.uptimeMillis()
        // Presses without releasing; the later UP reuses this down time, so the two events form
        // one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
        // Waiting while the finger is still down lets the long press fire and show the persona
        // sheet dialog.
        val sheet = waitFor("persona sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, center.x, center.y, 0))
        // The persona row is searched for in the dialog's own window, not the activity's.
        click(waitFor("persona row") { nodes(sheet.window!!.decorView).firstOrNull { persona.name in texts(it) } })

        waitFor("persona line") { text("Lab persona: ${persona.name}") }
        val current = runBlocking { (LabPersonaClient.list(accessToken()) as LabPersonaClient.Result.Ok).value.current_lab_agent_id }
        // The picked persona is now the member's current lab agent.
        assertEquals(persona.id, current)
    }

    // ---- the app, driven through its semantics ----

    /** Signs in by code from the Login screen and skips the optional password. */
    private fun signInByCode(email: String, url: String? = null) {
        enterMailedCode(email, url)
        // Skip for now declines the password step.
        click(waitFor("skip password") { text("Skip for now") })
        waitFor("signed-in screen") { shownScreen()?.takeIf { it != "login" } }
    }

    /** From the Login screen: email, Continue and the mailed code, up to the optional-password step. */
    private fun enterMailedCode(email: String, url: String? = null) {
        val code = requestCode(email, url)
        setText(waitFor("code field") { editable() }, code)
        text("Confirm code")?.let(::click)
    }

    /** An account that already has a served profile, so sign-in skips the onboarding wizard. */
    private fun giveProfile(email: String) = runBlocking {
        // A test-alias session for the email saves a bio, so the account already has a served
        // profile.
        val session = (SupabaseSessionClient().signInWithTestAlias(email) as SupabaseSessionClient.Result.Ok).session
        ProfileSyncClient().saveProfile(session.accessToken, mapOf("bio" to "Has a profile already"))
    }

    /** The member's interview history as dinner-profile-get serves it. */
    private fun fetchInterviews(): DinnerProfileGetClient.Response =
        (runBlocking { DinnerProfileGetClient().fetchProfile(accessToken()) } as DinnerProfileGetClient.Result.Ok).response

    /** Signed in as [alias], opens the voice interview without starting it, then types instead and starts. */
    private fun openTextInterview(alias: String) {
        AppHost.storeSession(context, alias)
        launch(AppHost.launchIntent(context, "https://shortlink.example/app/interview"))
        // The voice host is switched to text before the interview starts.
        click(waitFor("switch to text") { tagged("voice_host.switch_to_text") })
        assertEquals("interview_text", shownScreen())
        click(waitFor("start button") { text("Start the interview") })
        // The answer field's appearance shows that the chat is ready.
        waitFor("answer field") { tagged(TEXT_INTERVIEW_INPUT_TAG) }
    }

    private fun sendAnswer(answer: String) {
        setText(enabledTag(TEXT_INTERVIEW_INPUT_TAG), answer)
        click(enabledTag("text_interview.send"))
    }

    /**
     * Throws if no session is stored.
     */
    private fun accessToken(): String = SecurePrefs.open(context).getString("supabase_access_token", null)!!

    /** Launches the app signed out (from the launcher, or by the link [url]), enters [email] and continues; returns the mailed code. */
    private fun requestCode(email: String, url: String? = null): String {
        // A null url launches the app as if from the launcher.
        launch(AppHost.launchIntent(context, url))
        assertEquals("login", shownScreen())
        setText(enabledTag(LoginTestTags.EMAIL_FIELD), email)
        click(enabledTag(LoginTestTags.CONTINUE_BUTTON))
        // Polls the server until it has mailed a code to this email.
        return waitFor("mailed code") { backend.lastOtp(email) }
    }

    private fun launch(intent: Intent) {
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += controller
        activity = controller.get()
        // Gives the first screen a full second to settle before the test looks at it.
        AppHost.settle(1_000)
    }

    /**
     * The screen property of the latest screen_view analytics event; null before any screen has
     * been viewed or when that property is missing.
     */
    private fun shownScreen(): String? =
        Analytics.recordedEvents().lastOrNull { it.name == "screen_view" }?.properties?.get("screen") as String?

    private fun nodes(window: View = activity.window.decorView): List<SemanticsNode> {
        // Collects every node in tree order, each parent before its children.
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Every Compose root view under the given view, found depth-first; a dialog has its own
        // window, so a caller passes that window's decor view.
        fun roots(view: View): List<ViewRootForTest> = buildList {
            if (view is ViewRootForTest) add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) addAll(roots(view.getChildAt(i)))
        }
        roots(window).forEach {
            // Measures and lays out first, so the semantics tree matches the latest state.
            it.measureAndLayoutForTest()
            // The unmerged tree keeps each child's text and tag on a node of its own.
            walk(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    /**
     * The node's own Text values as plain strings; empty when it has none.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * The first node in tree order whose test tag equals tag, or null.
     */
    private fun tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * The first node that has exactly this text among its values; partial matches do not count.
     */
    private fun text(text: String) = nodes().firstOrNull { text in texts(it) }

    /**
     * The first node that accepts SetText, which is the first text field in tree order.
     */
    private fun editable() = nodes().firstOrNull { SemanticsActions.SetText in it.config }

    /**
     * Waits up to the default 10 s until a node with this tag exists and is not disabled.
     */
    private fun enabledTag(tag: String) =
        waitFor("enabled $tag") { tagged(tag)?.takeIf { SemanticsProperties.Disabled !in it.config } }

    private fun setText(node: SemanticsNode, value: String) {
        // Replaces the whole content of the field; throws if the node has no SetText action.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        AppHost.settle(300)
    }

    /** Clicks [node], or the clickable inside it, or the clickable around it (a label's button). */
    private fun click(node: SemanticsNode) {
        // Depth-first descendants, each before its own children.
        fun descendants(n: SemanticsNode): Sequence<SemanticsNode> =
            n.children.asSequence().flatMap { sequenceOf(it) + descendants(it) }
        // The search order is the node itself, then everything inside it, then its ancestors,
        // nearest first; first() throws if none of them is clickable.
        val target = (sequenceOf(node) + descendants(node) + generateSequence(node.parent) { it.parent })
            .first { SemanticsActions.OnClick in it.config }
        // Tapping a disabled target fails the test instead of passing as a silent no-op.
        check(SemanticsProperties.Disabled !in target.config) { "a disabled control was tapped: ${texts(target)}" }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        AppHost.settle(300)
    }

    /** Polls [probe] up to [millis] of wall time, running the app between polls. */
    private fun <T : Any> waitFor(what: String, millis: Long = 10_000, probe: () -> T?): T {
        // The wait is bounded by wall time, not by the app's clock.
        val end = System.currentTimeMillis() + millis
        while (true) {
            // The probe runs before the deadline check, so it is always tried at least once.
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what; screen ${shownScreen()} shows ${if (::activity.isInitialized) AppHost.screenText(activity) else emptyList()}"
            }
            // The app runs for 100 ms between polls.
            AppHost.settle(100)
        }
    }

    /**
     * The LiveKit stand-in lets no agent in, so Fern joins [room] here the way the real server
     * announces her: an agent participant and its ParticipantConnected event.
     */
    private fun letFernJoin(room: Room) {
        // Kind AGENT is what marks this participant as Fern.
        val fern = RemoteParticipant(Participant.Kind.AGENT)
        @Suppress("UNCHECKED_CAST")
        (field(room, "remotes") as MutableMap<String, RemoteParticipant>)["fern-agent"] = fern
        @Suppress("UNCHECKED_CAST")
        (field(room, "eventFlow") as MutableSharedFlow<RoomEvent>).tryEmit(RoomEvent.ParticipantConnected(room, fern))
        AppHost.settle(500)
    }

    /**
     * Reads the field called name from the nearest class in target's class chain that declares it,
     * after making it accessible; firstNotNullOf throws if no class in the chain declares it.
     */
    private fun field(target: Any, name: String): Any? =
        generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }
            .apply { isAccessible = true }
            .get(target)

    /** The interview's mic circle (the layout node whose pointer input is keyed on the "interview" mode): its view and centre. */
    private fun micCircle(): Pair<View, Offset>? {
        // Matches a pointer-input modifier by the simple name of its class and by its first key.
        fun keyedOnInterview(modifier: Modifier) = modifier.javaClass.simpleName == "SuspendPointerInputElement" &&
            modifier.javaClass.getMethod("getKey1").invoke(modifier) == "interview"
        // Depth-first search over layout nodes, reading each node's children by reflection.
        fun find(node: LayoutInfo): LayoutInfo? =
            node.takeIf { n -> n.getModifierInfo().any { keyedOnInterview(it.modifier) } }
                ?: (node.javaClass.getMethod("getChildren\$ui_release").invoke(node) as List<*>)
                    .firstNotNullOfOrNull { find(it as LayoutInfo) }
        fun roots(view: View): List<ViewRootForTest> = buildList {
            if (view is ViewRootForTest) add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) addAll(roots(view.getChildAt(i)))
        }
        // The first root that holds the node gives its view and the centre of the node's bounds in
        // root coordinates; the result is null while the node has no coordinates.
        return roots(activity.window.decorView).firstNotNullOfOrNull { root ->
            val layout = find(root.javaClass.getMethod("getRoot").invoke(root) as LayoutInfo)
            layout?.coordinates?.boundsInRoot()?.center?.let { root.view to it }
        }
    }

    /** Its own backend, so mailed codes and stored joins can be read; waits while another run holds the port. */
    private fun startOwnBackend(): BackendServer {
        // Retries every 500 ms for up to 60 s, about 120 attempts.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // startBackend returns null while the port is taken.
            AppHost.startBackend()?.let { return it }
            check(System.currentTimeMillis() < end) { "127.0.0.1:${AppHost.backendPort} stayed in use" }
            Thread.sleep(500)
        }
    }

    /** The backend's waitlist records by email (the server keeps them in memory only). */
    private fun waitlistOf(server: BackendServer): Map<*, *> {
        // Reads the server's private misc field by reflection, then the private waitlist map
        // inside it.
        val misc = BackendServer::class.java.getDeclaredField("misc").apply { isAccessible = true }.get(server)
        return misc.javaClass.getDeclaredField("waitlist").apply { isAccessible = true }.get(misc) as Map<*, *>
    }
}
