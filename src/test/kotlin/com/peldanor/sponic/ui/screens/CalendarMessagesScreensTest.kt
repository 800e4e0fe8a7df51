package com.peldanor.sponic.ui.screens

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.Gson
import com.peldanor.sponic.BuildConfig
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import java.net.BindException
import java.time.Duration
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.runBlocking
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
import stubs.backend.BackendServer

/**
 * Calendar and Messages screens (jobs 68-73) driven directly against the replacement backend on
 * 127.0.0.1:54321: the composables are set on a plain activity, the window's semantics tree is read
 * and its click / set-text actions are invoked, as a member's taps would.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarMessagesScreensTest {
    private var backend: BackendServer? = null
    private val controllers = mutableListOf<ActivityController<ComponentActivity>>()
    private val http = OkHttpClient()
    private val gson = Gson()

    @Before
    fun setUp() {
        backend = try {
            BackendServer(54321).start()
        } catch (e: BindException) {
            null
        }
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Let Compose's main-thread dispatcher run what it has queued, so the next test's
        // compositions are not left waiting on a callback this test's looper never ran.
        settle(500)
        backend?.stop()
    }

    @Test
    fun rsvpChangesTheCalendarListAndTheJoinedBadge() {
        val host = signIn("cal-host")
        val guest = signIn("cal-guest")
        val id = publishEvent(host, "Board games night")
        call("spotka-invitations", guest, mapOf("action" to "express_interest", "invitation_id" to id))

        val reload = mutableStateOf(0)
        val activity = show { CalendarScreenUnderTest(guest, reload.value) }
        waitFor(activity) { "Board games night" in it && "You haven't answered yet" in it }
        assertEquals(1, CalendarJoinedBus.count.value)

        click(activity, "Can't go")
        waitFor(activity) { "You can't go" in it }
        assertEquals(0, CalendarJoinedBus.count.value)

        // The answer is the server's now: a fresh load shows it too.
        reload.value += 1
        settle(1_000)
        waitFor(activity) { "You can't go" in it && "Board games night" in it }
    }

    @Test
    fun subscribingBuildsTheFeedLinkAndOpensIt() {
        val member = signIn("cal-feed")
        val activity = show { CalendarScreenUnderTest(member, 0) }
        waitFor(activity) { "Subscribe in your calendar app" in it }

        click(activity, "Subscribe in your calendar app")
        val link = waitFor(activity) { texts -> texts.any { it.startsWith("webcal://127.0.0.1:54321/calendar/feed/") } }
            .first { it.startsWith("webcal://") }

        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        val ics = http.newCall(Request.Builder().url(link.replace("webcal://", "http://")).build()).execute().use { it.body!!.string() }
        assertTrue(ics.startsWith("BEGIN:VCALENDAR"))
    }

    @Test
    fun aMessageSentFromOneAccountShowsInTheOthersInboxWithTheUnreadBadge() {
        val alice = signIn("msg-alice")
        val bob = signIn("msg-bob")

        val sender = show { ThreadUnderTest(alice, kind = "member", recipient = userId(bob), title = "Bob") }
        waitFor(sender) { "No messages yet. Say hello!" in it }
        typeInto(sender, "See you at the picnic?")
        click(sender, "Send")
        waitFor(sender) { "See you at the picnic?" in it && "Write a message" in it }
        settle(1_500)

        val inbox = show { InboxUnderTest(bob) }
        val texts = waitFor(inbox) { "See you at the picnic?" in it }
        assertTrue(texts.toString(), "1" in texts && "1 new" in texts)
    }

    @Test
    fun aDraftSurvivesLeavingTheThread() {
        val member = signIn("msg-draft")
        val open = mutableStateOf(true)
        val activity = show {
            if (open.value) ThreadUnderTest(member, kind = "fern", recipient = null, title = "Fern") else Text("Elsewhere")
        }
        waitFor(activity) { "Ask Fern anything about your plans." in it }
        typeInto(activity, "Half a thought about Saturday")
        waitFor(activity) { "Half a thought about Saturday" in it }

        open.value = false
        waitFor(activity) { "Elsewhere" in it && "Half a thought about Saturday" !in it }
        open.value = true
        waitFor(activity) { "Half a thought about Saturday" in it }
    }

    // ---- screens under test ----

    @Composable
    private fun CalendarScreenUnderTest(token: String, reloadToken: Int) {
        val section = remember { mutableStateOf(HomeSectionLoadState<HomeNextPlan?>()) }
        CalendarScreen(
            authToken = token,
            refreshAuthToken = { null },
            topBarActions = topBar(),
            copyStrings = emptyMap(),
            prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("t", 0),
            eventId = null,
            initialTab = 0,
            reloadToken = reloadToken,
            calendarClient = remember { SpotkaCalendarClient() },
            homeCalendarSection = section,
            onOpenInvitation = {},
            onOpenThread = {},
            onBack = {},
        )
    }

    @Composable
    private fun ThreadUnderTest(token: String, kind: String, recipient: String?, title: String) {
        MessageThreadScreen(
            authToken = token,
            refreshAuthToken = { null },
            topBarActions = topBar(email = "${userId(token)}@t.invalid"),
            copyStrings = emptyMap(),
            conversationId = null,
            kind = kind,
            recipientAppUserId = recipient,
            title = title,
            eventSource = null,
            eventId = null,
            launchNonce = null,
            displayLanguage = "en",
            onOpenInvitation = {},
            onBack = {},
        )
    }

    @Composable
    private fun InboxUnderTest(token: String) {
        ConversationsScreen(
            authToken = token,
            app = "spotka",
            topBarActions = topBar(),
            refreshAuthToken = { null },
            onOpenThread = { _, _, _, _, _, _ -> },
            onSignInRequired = {},
            onBack = {},
        )
    }

    private fun topBar(email: String = "member@t.invalid") = SponicaTopBarActions(
        userName = "Member",
        userEmail = email,
        language = Language("en", "English"),
        copyStrings = emptyMap(),
        onLanguageChanged = {},
        onProfileClick = {},
        onSettingsClick = {},
        onLogout = {},
    )

    // ---- backend ----

    private fun signIn(alias: String): String {
        val result = runBlocking { SupabaseSessionClient().signInWithTestAlias(alias) }
        return (result as? SupabaseSessionClient.Result.Ok)?.session?.accessToken ?: error("sign-in failed: $result")
    }

    private fun userId(token: String): String {
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]))
        return gson.fromJson(payload, Map::class.java)["sub"] as String
    }

    private fun call(fn: String, token: String, body: Map<String, Any?>): Map<*, *> {
        val request = Request.Builder()
            .url("${BuildConfig.SUPABASE_URL}/functions/v1/$fn")
            .header("Authorization", "Bearer $token")
            .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(request).execute().use { resp ->
            val text = resp.body!!.string()
            check(resp.isSuccessful) { "$fn ${body["action"]}: ${resp.code} $text" }
            gson.fromJson(text, Map::class.java)
        }
    }

    /** A published invitation three days ahead, hosted by [host]; returns its id. */
    private fun publishEvent(host: String, title: String): String {
        val created = call("spotka-invitations", host, mapOf("action" to "create_invitation"))
        val id = (created["data"] as Map<*, *>)["invitation_id"] as String
        call("spotka-invitations", host, mapOf("action" to "set_invitation_details", "id" to id, "title" to title))
        val window = mapOf("date" to LocalDate.now().plusDays(3).toString(), "start" to "18:00", "end" to "20:00")
        call("spotka-invitations", host, mapOf("action" to "set_time_windows", "id" to id, "time_windows" to listOf(window)))
        call("spotka-invitations", host, mapOf("action" to "publish_invitation", "id" to id))
        return id
    }

    // ---- window driver ----

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controllers += controller
        controller.get().setContent { content() }
        settle(500)
        return controller.get()
    }

    private fun settle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(minOf(left, 100L)))
            Thread.sleep(20)
            left -= 100
        }
        looper.idle()
    }

    private fun waitFor(activity: ComponentActivity, condition: (List<String>) -> Boolean): List<String> {
        repeat(100) {
            val texts = texts(activity)
            if (condition(texts)) return texts
            settle(100)
        }
        error("condition not met; screen shows ${texts(activity)}")
    }

    private fun texts(activity: ComponentActivity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    /** Taps the closest clickable node around the node showing [label]. */
    private fun click(activity: ComponentActivity, label: String) {
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
        } ?: error("no '$label' on screen: ${texts(activity)}")
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$label' is not clickable" }.invoke()
        settle(300)
    }

    private fun typeInto(activity: ComponentActivity, text: String) {
        val field = nodes(activity).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field on screen: ${texts(activity)}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        // No draw pass runs here, so lay the windows out before reading them.
        roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun roots(view: View): List<ViewRootForTest> = buildList {
        if (view is ViewRootForTest) add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) addAll(roots(view.getChildAt(i)))
    }
}
