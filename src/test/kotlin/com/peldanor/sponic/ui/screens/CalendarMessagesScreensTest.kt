/*
 * Drives MainActivity end to end under Robolectric against a local backend server. Each test seeds
 * accounts, invitations and messages through AppHost function calls, launches the app at a route
 * with a stored session, and then polls the window's semantics texts until the expected copy
 * appears. Clicks climb from the labelled node to the nearest node with an OnClick action, and
 * typing goes into the first node exposing SetText. Every launched controller is recorded so
 * tearDown can destroy it before the backend stops, and every action is followed by AppHost.settle
 * so queued work runs.
 */
package com.peldanor.sponic.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.peldanor.sponic.BuildConfig
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/**
 * Calendar and Messages through the running app against the replacement backend:
 * MainActivity starts with a stored session at the app links /app/calendar, /app/messages and
 * /app/messages/<id>; the window's semantics tree is read and its click / set-text actions are
 * invoked, as a member's taps would, and the server's records are checked after each change.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarMessagesScreensTest {
    /**
     * Assigned in setUp and stopped in tearDown. It is nullable, and the safe call in tearDown
     * covers the case where it was never set.
     */
    private var backend: BackendServer? = null
    /**
     * Every controller that launch builds is added here. close removes its own, and tearDown
     * destroys whatever remains.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Used to fetch the calendar feed, the Google consent link and the sync calls directly,
     * outside the app.
     */
    private val http = OkHttpClient()
    private val gson = Gson()

    @Before
    fun setUp() {
        // Runs before each test, so every test starts with the keystore fake in place, a reset
        // Compose dispatcher and a newly started backend.
        FakeAndroidKeyStore.install()
        AppHost.resetComposeDispatcher()
        backend = AppHost.startBackend()
    }

    @After
    fun tearDown() {
        // runCatching lets one controller that fails to tear down leave the others still
        // destroyed. Controllers already closed are no longer in the list.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs what the destroyed windows left queued while this test's looper still exists.
        AppHost.settle(500)
        backend?.stop()
    }

    @Test
    fun rsvpChangesTheCalendarListAndTheJoinedBadge() {
        val host = AppHost.accessToken("cal-host")
        val guest = AppHost.accessToken("cal-guest")
        val id = publishEvent(host, "Board games night")
        // The guest's interest is recorded on the server before the app starts, so the first
        // calendar load already lists the event as unanswered.
        AppHost.callFunction("spotka-invitations", guest, mapOf("action" to "express_interest", "invitation_id" to id))

        val activity = open("cal-guest", "calendar")
        waitFor(activity) { "Board games night" in it && "You haven't answered yet" in it }
        // With one joined event the shared badge counter reads 1, and declining must bring it back
        // to 0.
        assertEquals(1, CalendarJoinedBus.count.value)

        // The click itself settles only 300 ms, so waitFor polls until the declined state is
        // shown.
        click(activity, "Can't go")
        waitFor(activity) { "You can't go" in it }
        assertEquals(0, CalendarJoinedBus.count.value)

        // The answer is the server's now: a fresh start of the app shows it too.
        close(activity)
        val again = open("cal-guest", "calendar")
        waitFor(again) { "You can't go" in it && "Board games night" in it }
    }

    @Test
    fun subscribingBuildsTheFeedLinkAndOpensIt() {
        val activity = open("cal-feed", "calendar")
        waitFor(activity) { "Subscribe in your calendar app" in it }

        click(activity, "Subscribe in your calendar app")
        val link = waitFor(activity) { texts -> texts.any { it.startsWith("webcal://127.0.0.1:${AppHost.backendPort}/calendar/feed/") } }
            .first { it.startsWith("webcal://") }

        // The same link must have been passed to a VIEW intent, which the shadow records instead
        // of opening.
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        // The webcal scheme is swapped for http so OkHttp can fetch the feed, whose body must be
        // an iCalendar document.
        val ics = http.newCall(Request.Builder().url(link.replace("webcal://", "http://")).build()).execute().use { it.body!!.string() }
        assertTrue(ics.startsWith("BEGIN:VCALENDAR"))
    }

    @Test
    fun googleCalendarConnectAddEventAndDisconnect() {
        val host = AppHost.accessToken("gcal-host")
        val guest = AppHost.accessToken("gcal-guest")
        val id = publishEvent(host, "Pottery evening")
        AppHost.callFunction("spotka-invitations", guest, mapOf("action" to "express_interest", "invitation_id" to id))
        // launch is used instead of open so the controller stays at hand for the pause and resume
        // below.
        val controller = launch("gcal-guest", "calendar")
        val activity = controller.get()
        waitFor(activity) { "Pottery evening" in it && "Connect Google Calendar" in it }

        click(activity, "Connect Google Calendar")
        // Polls up to 100 times, settling between tries, for the intent that carries the consent
        // URL.
        val consent = waitForStarted(activity)
        assertEquals(Intent.ACTION_VIEW, consent.action)
        // The browser step: the consent page links the account; then the member returns to the app.
        http.newCall(Request.Builder().url(consent.dataString!!).build()).execute().use { assertTrue(it.isSuccessful) }
        // Pausing and then resuming stands in for the member returning from the browser; only
        // after this must the screen report the connection.
        controller.pause().resume()
        waitFor(activity) { "Google Calendar is connected." in it }
        click(activity, "Pottery evening")
        waitFor(activity) { "Add to Google Calendar" in it }

        click(activity, "Add to Google Calendar")
        waitFor(activity) { ShadowToast.getTextOfLatestToast() == "Added to Google Calendar." }
        // Takes the id of the first event in the guest's calendar list as the server returns it.
        val eventId = ((AppHost.getFunction("spotka-calendar-events", guest)["events"] as List<*>).first() as Map<*, *>)["id"] as String
        // The event is on the member's Google calendar already, so a second sync finds it there.
        assertEquals(true, syncToGoogle(guest, eventId).second?.get("existing"))

        click(activity, "Disconnect")
        waitFor(activity) { "Connect Google Calendar" in it && "Google Calendar is connected." !in it }
        // After disconnecting, a direct sync attempt must be refused with status 409.
        assertEquals(409, syncToGoogle(guest, eventId).first)
    }

    @Test
    fun aMessageSentFromOneAccountShowsInTheOthersInboxWithTheUnreadBadge() {
        val alice = AppHost.accessToken("msg-alice")
        val bob = AppHost.accessToken("msg-bob")
        // Sending as bob to alice's user id starts the conversation, and its id lets the app open
        // the thread directly by route.
        val opened = AppHost.callFunction(
            "messages-send", bob,
            mapOf("platform" to "android", "body" to "Picnic on Sunday?", "display_language" to "en", "recipient_app_user_id" to userId(alice), "app" to "spotka"),
        )
        val conversation = opened["conversation_id"] as String

        val sender = open("msg-alice", "messages/$conversation?kind=member")
        waitFor(sender) { "Picnic on Sunday?" in it }
        typeInto(sender, "See you at the picnic?")
        click(sender, "Send")
        // The composer placeholder showing again means the field was cleared by the send.
        waitFor(sender) { "See you at the picnic?" in it && "Write a message" in it }
        // The sender's window closes before the other account signs in on the same device.
        close(sender)

        val inbox = open("msg-bob", "messages")
        val texts = waitFor(inbox) { "See you at the picnic?" in it && "1 new" in it }
        // A separate node reading exactly "1" is taken as the unread badge. The screen texts serve
        // as the failure message.
        assertTrue(texts.toString(), "1" in texts)
    }

    @Test
    fun aPhotoAttachedInAThreadIsSentWithTheMessage() {
        val alice = AppHost.accessToken("msg-photo-alice")
        val bob = AppHost.accessToken("msg-photo-bob")
        val opened = AppHost.callFunction(
            "messages-send", bob,
            mapOf("platform" to "android", "body" to "Send me the map?", "display_language" to "en", "recipient_app_user_id" to userId(alice), "app" to "spotka"),
        )
        val conversation = opened["conversation_id"] as String

        val activity = open("msg-photo-alice", "messages/$conversation?kind=member")
        waitFor(activity) { "Send me the map?" in it }
        click(activity, "Add a photo")
        // Robolectric records the picker intent instead of running it, and its result is delivered
        // by hand below.
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "the photo picker was not opened" }
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        // A 64×64 checkerboard of 8-pixel squares, written as a JPEG into the app's cache
        // directory so the app can read it through a file URI.
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) 0x2E8B57 else 0xFFFFFF)
        val file = File(activity.cacheDir, "map.jpg")
        file.writeBytes(ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray())
        // Answers the recorded picker request with RESULT_OK and the file's URI, as if the member
        // had chosen it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor(activity) { "Remove photo" in it }
        typeInto(activity, "Here it is")
        click(activity, "Send")
        // The "Remove photo" control disappearing shows that the attachment was used up by the
        // send.
        waitFor(activity) { "Here it is" in it && "Remove photo" !in it }

        // Bob's copy of the thread holds the message with the picture attached.
        val thread = AppHost.callFunction("messages-thread", bob, mapOf("conversation_id" to conversation, "display_language" to "en", "limit" to 50))
        // Reads bob's copy of up to 50 messages and takes the last one with this body. Its
        // attachment must carry a non-blank URL.
        val sent = (thread["messages"] as List<*>).map { it as Map<*, *> }.last { it["body"] == "Here it is" }
        assertTrue(sent.toString(), ((sent["attachment"] as? Map<*, *>)?.get("url") as? String).orEmpty().isNotBlank())
    }

    @Test
    fun aDraftSurvivesLeavingTheThread() {
        // The thread is opened by the fixed route segment fern, and no conversation is seeded
        // first.
        val controller = launch("msg-draft", "messages/fern")
        val activity = controller.get()
        waitFor(activity) { "Ask Fern anything about your plans." in it }
        typeInto(activity, "Half a thought about Saturday")
        waitFor(activity) { "Half a thought about Saturday" in it }

        // The thread's Back leaves it; the Fern link opens it again in the running app.
        click(activity, "Back")
        // Both the thread's prompt and the draft must leave the screen, showing that Back left the
        // thread.
        waitFor(activity) { "Ask Fern anything about your plans." !in it && "Half a thought about Saturday" !in it }
        // newIntent delivers the link to the same running activity, so the draft has to survive in
        // the app's state rather than come from a fresh launch.
        controller.newIntent(AppHost.launchIntent(context, "https://app.example/app/messages/fern"))
        waitFor(activity) { "Half a thought about Saturday" in it }
    }

    @Test
    fun theInboxOffersEventGroupsAndPeopleAndTheSearchNarrowsThem() {
        val host = AppHost.accessToken("inbox-host")
        val other = AppHost.accessToken("inbox-other")
        // Setting first names lets the inbox list the host and the other guest by name.
        AppHost.callFunction("profile-save", host, mapOf("first_name" to "Hania"))
        AppHost.callFunction("profile-save", other, mapOf("first_name" to "Olek"))
        val id = publishEvent(host, "Kayak trip")
        // The invitation gets a capacity of 4 before the two guests express interest.
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "set_audience", "id" to id, "capacity" to 4))
        for (guest in listOf(other, AppHost.accessToken("inbox-guest"))) {
            AppHost.callFunction("spotka-invitations", guest, mapOf("action" to "express_interest", "invitation_id" to id))
        }

        val activity = open("inbox-guest", "messages")
        waitFor(activity) { "Kayak trip" in it && "Hania" in it && "Olek" in it }
        // typeInto uses the first SetText node, here the inbox search. A partial, lower-case query
        // keeps the host's name and removes the other guest's.
        typeInto(activity, "han")
        waitFor(activity) { "Hania" in it && "Olek" !in it }
        typeInto(activity, "nobody")
        // A query matching nothing must produce both empty-search messages, one for event groups
        // and one for people.
        waitFor(activity) { "No event groups match your search." in it && "No people match your search." in it }
    }

    @Test
    fun fernAnswersInItsThreadAndAMessageReachesAnEventGroup() {
        val host = AppHost.accessToken("group-host")
        val id = publishEvent(host, "Sunset walk")
        AppHost.callFunction("spotka-invitations", AppHost.accessToken("group-guest"), mapOf("action" to "express_interest", "invitation_id" to id))
        AppHost.storeSession(context, "group-guest")
        // Only the extras are given, with no URL, so the launch reaches the fern thread through
        // extras alone.
        val push = AppHost.launchIntent(context, extras = mapOf("sg_target" to "messages_thread", "sg_conversation_id" to "fern"))
        // Built directly instead of through launch because the intent carries extras. The
        // controller is still recorded for tearDown.
        val fern = Robolectric.buildActivity(MainActivity::class.java, push).setup().also { controllers += it }.get()
        waitFor(fern) { "Ask Fern anything about your plans." in it }
        typeInto(fern, "Any ideas for Sunday?")
        click(fern, "Send")
        // The reply is recognised by its "Hi " opening and a fixed sentence, not by its whole
        // text.
        waitFor(fern) { texts -> "Any ideas for Sunday?" in texts && texts.any { it.startsWith("Hi ") && "Here is where to find that." in it } }
        close(fern)

        val inbox = open("group-guest", "messages")
        waitFor(inbox) { "Sunset walk" in it }
        // Clicking the group row opens its thread, so the next typeInto fills that thread's
        // composer.
        click(inbox, "Sunset walk")
        typeInto(inbox, "Meet at the pier?")
        click(inbox, "Send")
        waitFor(inbox) { "Meet at the pier?" in it && "Write a message" in it }
        // Checked from the host's side: the event conversation's last message must be the one the
        // guest just sent.
        val listed = (AppHost.callFunction("messages-list", host, emptyMap())["conversations"] as List<*>).map { it as Map<*, *> }
        assertEquals("Meet at the pier?", (listed.first { it["kind"] == "event" }["last_message"] as Map<*, *>)["body"])
    }

    /** MainActivity signed in as [alias] (a stored session), opened at the app link /app/[route]. */
    private fun launch(alias: String, route: String): ActivityController<MainActivity> {
        // The session is stored before the activity is built, so the app starts signed in as this
        // alias.
        AppHost.storeSession(context, alias)
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, AppHost.launchIntent(context, "https://app.example/app/$route"),
        ).setup()
        controllers += controller
        // A 500 ms settle lets the first frames and loads run before the test reads the screen.
        AppHost.settle(500)
        return controller
    }

    /**
     * Returns only the activity; callers that need lifecycle control use launch.
     */
    private fun open(alias: String, route: String): MainActivity = launch(alias, route).get()

    /** Closes [activity] as leaving the app does, before another account signs in on this device. */
    private fun close(activity: MainActivity) {
        // An identity match finds this activity's controller; first throws if it was not launched
        // through launch.
        val controller = controllers.first { it.get() === activity }
        controller.pause().stop().destroy()
        // Removing it keeps tearDown from destroying it a second time.
        controllers -= controller
        AppHost.settle(500)
    }

    /** The next activity the app started (bounded wait). */
    private fun waitForStarted(activity: Activity): Intent {
        // Up to 100 tries, settling 100 ms between them, after which the test fails with the
        // screen's texts.
        repeat(100) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            AppHost.settle(100)
        }
        error("the app started no activity; screen shows ${texts(activity)}")
    }

    // ---- backend ----

    private fun userId(token: String): String {
        // The token is a JWT: its middle dot-separated part is base64url JSON, and the user id is
        // taken from its sub claim.
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]))
        return gson.fromJson(payload, Map::class.java)["sub"] as String
    }

    /** Syncs [eventId] to [token]'s Google calendar as the app does; the HTTP status and the body. */
    private fun syncToGoogle(token: String, eventId: String): Pair<Int, Map<*, *>?> {
        // Asks for one reminder 60 minutes ahead. The request goes straight to the functions
        // endpoint with the bearer token and the anon key header.
        val body = mapOf("action" to "sync_event", "event_id" to eventId, "reminder_minutes" to listOf(60))
        val request = Request.Builder()
            .url("${BuildConfig.SUPABASE_URL}/functions/v1/spotka-calendar-google")
            .header("Authorization", "Bearer $token")
            .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        // Returns the HTTP code paired with the response body parsed as a JSON map.
        return http.newCall(request).execute().use { resp -> resp.code to gson.fromJson(resp.body!!.string(), Map::class.java) }
    }

    /** A published invitation three days ahead, hosted by [host]; returns its id. */
    private fun publishEvent(host: String, title: String): String {
        // Each step is a separate action on the same function: create returns the id, then the
        // title and one time window are set, and publish comes last.
        val created = AppHost.callFunction("spotka-invitations", host, mapOf("action" to "create_invitation"))
        val id = (created["data"] as Map<*, *>)["invitation_id"] as String
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "set_invitation_details", "id" to id, "title" to title))
        // The window falls three days after today's local date, from 18:00 to 20:00, so it lies in
        // the future whatever hour the test runs.
        val window = mapOf("date" to LocalDate.now().plusDays(3).toString(), "start" to "18:00", "end" to "20:00")
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "set_time_windows", "id" to id, "time_windows" to listOf(window)))
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "publish_invitation", "id" to id))
        return id
    }

    // ---- window driver ----

    private fun waitFor(activity: Activity, condition: (List<String>) -> Boolean): List<String> {
        // Polls up to 100 times, settling 100 ms between reads, and returns the first texts that
        // satisfy condition so callers can inspect them.
        repeat(100) {
            val texts = texts(activity)
            if (condition(texts)) return texts
            AppHost.settle(100)
        }
        error("condition not met; screen shows ${texts(activity)}")
    }

    /**
     * Gathers displayed text, editable field contents and content descriptions from every node and
     * drops blanks. Callers match whole strings against this list.
     */
    private fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    /** Taps the closest clickable node around the node showing [label]. */
    private fun click(activity: Activity, label: String) {
        // Takes the first node in tree order whose text or content description equals label
        // exactly.
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
        } ?: error("no '$label' on screen: ${texts(activity)}")
        var target: SemanticsNode? = node
        // A text node is often not clickable itself, so the loop climbs to the nearest ancestor
        // with an OnClick action.
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        // A disabled target fails the test here instead of the click doing nothing.
        check(target?.config?.contains(SemanticsProperties.Disabled) != true) { "'$label' is disabled" }
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$label' is not clickable" }.invoke()
        AppHost.settle(300)
    }

    private fun typeInto(activity: Activity, text: String) {
        val field = nodes(activity).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field on screen: ${texts(activity)}")
        // SetText replaces the field's whole content with text.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        AppHost.settle(300)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(activity: Activity): List<SemanticsNode> {
        // No draw pass runs here, so lay the windows out before reading them.
        AppHost.composeRoots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Each compose root in the decor view is walked depth-first over the unmerged tree, so
        // texts inside merged buttons still appear as their own nodes.
        AppHost.composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }
}
