package com.peldanor.sponic.ui.screens

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.peldanor.sponic.BuildConfig
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.Screen
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.refreshHomeIdeas
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.ui.components.DisappearingAlertHost
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer

/**
 * Home and Ideas (jobs 44-51) against the replacement backend on 127.0.0.1:54321: the Home and
 * Invitations (Ideas tab) screens are set on a plain activity with the app's own loaders, and the
 * home-event star runs through the launched app; the window's semantics tree is read and its click
 * and set-text actions are invoked, as a member's taps would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class HomeIdeasScreensTest {
    private var backend: BackendServer? = null
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val http = OkHttpClient()
    private val gson = Gson()

    /** Keeps this run's accounts apart from others on a backend that is already running. */
    private val run = System.nanoTime().toString(36)

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        AppHost.resetComposeDispatcher()
        backend = AppHost.startBackend()
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs what the destroyed windows left queued while this test's looper still exists.
        settle(100)
        backend?.stop()
    }

    @Test
    fun homeShowsTheServersSectionsAndAFailedSectionOffersRetry() {
        val host = signIn("home-host-$run")
        val member = signIn("home-member-$run")
        val joined = publishEvent(host, "Board games night $run")
        call("spotka-invitations", member, mapOf("action" to "express_interest", "invitation_id" to joined))
        val own = created(call("spotka-invitations", member, mapOf("action" to "create_invitation")))
        call("spotka-invitations", member, mapOf("action" to "set_invitation_details", "id" to own, "title" to "Picnic by the river"))
        call("spotka-ideas", member, mapOf("action" to "set_interests", "slugs" to listOf("board-games", "hiking")))
        call("spotka-ideas", member, mapOf("action" to "search_now"))
        val events = mutableStateOf(
            (runBlocking { HostMvpProfileClient().fetchProfile(member) } as HostMvpProfileClient.Result.Ok).response.home_events,
        )

        // The calendar section starts failed, as after a timed-out load.
        val calendar = mutableStateOf(HomeSectionLoadState<HomeNextPlan?>().fail("network_error"))
        val activity = show { HomeUnderTest(member, calendar, events) }
        val shown = waitFor(activity) {
            "Picnic by the river" in it && it.any { t -> t.equals("View popular invites by others", ignoreCase = true) } &&
                "Start from one of Fern's ideas." in it && "We couldn't load your calendar." in it
        }
        assertTrue(shown.contains("Board games night $run"))

        click(activity, "Try again")
        waitFor(activity) { "Your next plan" in it && "We couldn't load your calendar." !in it }
        assertTrue(calendar.value.value?.title == "Board games night $run")
    }

    @Test
    fun ideasTabListsSearchesAndFiltersTheServersIdeas() {
        val member = ideasMember("ideas-list", listOf("board-games", "hiking"))
        val activity = show { IdeasUnderTest(member) }
        waitFor(activity) { "Board games with new people" in it && "Hiking with new people" in it }

        typeIntoTag(activity, ToolbarTags.SEARCH, "hiking")
        waitFor(activity) { "Hiking with new people" in it && "Board games with new people" !in it }

        typeIntoTag(activity, ToolbarTags.SEARCH, "")
        waitFor(activity) { "Board games with new people" in it }
        clickTag(activity, ToolbarTags.FAVORITES)
        waitFor(activity) { "No favorite ideas match these filters." in it && "Board games with new people" !in it }
    }

    @Test
    fun ideaCardFavoriteCalendarAndDismissWithUndoReachTheServer() {
        val member = ideasMember("ideas-actions", listOf("hiking"))
        val activity = show { IdeasUnderTest(member) }
        waitFor(activity) { "Hiking with new people" in it }
        fun idea(title: String) = ideas(member).first { it["title"] == title }

        clickTag(activity, IdeaCardTags.FAVORITE, cardTitle = "Hiking with new people")
        waitFor(activity) { idea("Hiking with new people")["is_favorite"] == true }

        clickTag(activity, IdeaCardTags.CALENDAR, cardTitle = "Hiking with new people")
        waitFor(activity) { "In calendar" in it && idea("Hiking with new people")["on_calendar"] == true }

        clickTag(activity, IdeaCardTags.NOT_FOR_ME, cardTitle = "Hiking with new people")
        waitFor(activity) { "Hidden. We will stop suggesting this one." in it && idea("Hiking with new people")["state"] == "dismissed" }
        click(activity, "Undo")
        waitFor(activity) { idea("Hiking with new people")["state"] == "new" }
    }

    @Test
    fun hostingAnIdeaOpensTheNewDraft() {
        val member = ideasMember("ideas-host", listOf("hiking"))
        val activity = show { IdeasUnderTest(member) }
        waitFor(activity) { "Hiking with new people" in it }
        val source = ideas(member).first { it["title"] == "Hiking with new people" }["activity_id"]

        clickTag(activity, IdeaCardTags.HOST, cardTitle = "Hiking with new people")
        // The new draft, made from this idea, opens in the event wizard.
        waitFor(activity) { hasTag(activity, WizardTags.STEP) }
        val draft = state(member).map { it as Map<*, *> }.first { inv -> inv["activity_id"] == source }
        assertTrue(draft["status"] == "draft")
    }

    @Test
    fun savingInterestsChangesWhatTheNextListReturns() {
        val member = signIn("ideas-gap-$run")
        val before = list(member)
        assertTrue(before["interest_state"] == "none")
        val activity = show { IdeasUnderTest(member) }
        waitFor(activity) { "Jazz" in it && "Save interests" in it }

        click(activity, "Jazz")
        click(activity, "Save interests")
        waitFor(activity) { "No personalized ideas yet — generate some." in it }
        val after = list(member)
        assertTrue(after["interest_state"] == "has_signal")
    }

    @Test
    fun starringAHomeEventInTheAppPersists() {
        val host = signIn("star-host-$run")
        val title = "Jazz evening $run"
        val id = publishEvent(host, title)
        val context: Context = ApplicationProvider.getApplicationContext()
        val member = signIn("star-member-$run")
        AppHost.storeSession(context, "star-member-$run")
        val controller = Robolectric.buildActivity(MainActivity::class.java, AppHost.launchIntent(context)).setup()
        controllers += controller
        val activity = controller.get()
        waitFor(activity) { title in it && "Add to favorites" in it }

        click(activity, "Add to favorites")
        waitFor(activity) { "Remove from favorites" in it && favorites(member).contains(id) }
    }

    // ---- screens under test ----

    @Composable
    private fun HomeUnderTest(
        token: String,
        calendar: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
        events: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    ) {
        val invitations = remember { mutableStateOf(HomeSectionLoadState<SpotkaInvitationsClient.StateResponse>()) }
        val invitationsRetry = remember { mutableIntStateOf(0) }
        val ideas = remember { mutableStateOf(HomeSectionLoadState<List<HomeIdeaPreview>>()) }
        val ideasRetry = remember { mutableIntStateOf(0) }
        val screen = remember { mutableStateOf<Screen>(Screen.Home) }
        val appToken = remember { mutableStateOf<String?>(token) }
        // The app's own ideas refresh, keyed as the app keys it.
        LaunchedEffect(ideasRetry.intValue) { refreshHomeIdeas(false, screen, appToken, ideas) }
        HomeScreen(
            authToken = token,
            refreshAuthToken = { null },
            topBarActions = topBar(),
            copyStrings = emptyMap(),
            prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0),
            reloadToken = 0,
            onboardingHold = false,
            showWelcomeMessage = false,
            unreadMessagePreviews = emptyList(),
            unreadMessageCount = 0,
            profileCompleteness = 60,
            hasCompletedInterview = true,
            profileStrengthPct = 60,
            profileCompletionUserPrompt = null,
            profileCompletionSegments = emptyList(),
            acquisition = null,
            acquisitionCompletedSurfaces = emptySet(),
            acquisitionSavingSurface = null,
            invitationsSection = invitations,
            invitationsRetry = invitationsRetry,
            calendarSection = calendar,
            calendarClient = remember { SpotkaCalendarClient() },
            ideasSection = ideas,
            ideasRetry = ideasRetry,
            homeEvents = events,
            homeEventsPending = false,
            activitiesReadiness = null,
            showActivitiesChip = false,
            myGatherings = emptyList(),
            eventFeedbackTarget = remember { mutableStateOf(null) },
            onWelcomeDismiss = {},
            onOpenInvitation = {},
            onOpenHomeEvent = {},
            onOpenCalendarEvent = {},
            onOpenCalendar = {},
            onOpenYours = {},
            onOpenProfile = {},
            onMessagesClick = {},
            onMessagePreviewClick = {},
            onSeeMoreEvents = {},
            onHostFromIdea = {},
            onJoinGathering = {},
            onVoiceHostClick = {},
            onStartActivitiesDiscussion = {},
            onToggleHomeEventFavorite = { _, _ -> },
            onAcquisitionAnswer = { _, _, _, _ -> },
            onAcquisitionDecline = { _, _ -> },
            onAcquisitionDefer = { _, _ -> },
            onAcquisitionTalkToFern = { _, _ -> },
            onAcquisitionShown = {},
            onAddCustomInterest = { "" },
        )
    }


    @Composable
    private fun IdeasUnderTest(token: String) {
        DisappearingAlertHost {
            InvitationsScreen(
                authToken = token,
                refreshAuthToken = { null },
                copyStrings = emptyMap(),
                topBarActions = topBar(),
                initialTab = 2,
            )
        }
    }

    private fun topBar() = SponicaTopBarActions(
        userName = "Member",
        userEmail = "member@t.invalid",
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


    /** A member with [interests] whose ideas the server has just made. */
    private fun ideasMember(alias: String, interests: List<String>): String {
        val member = signIn("$alias-$run")
        call("spotka-ideas", member, mapOf("action" to "set_interests", "slugs" to interests))
        call("spotka-ideas", member, mapOf("action" to "search_now"))
        return member
    }

    private fun get(fn: String, token: String): Map<*, *> {
        val request = Request.Builder()
            .url("${BuildConfig.SUPABASE_URL}/functions/v1/$fn")
            .header("Authorization", "Bearer $token")
            .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
            .build()
        return http.newCall(request).execute().use { resp -> gson.fromJson(resp.body!!.string(), Map::class.java) }
    }

    private fun list(token: String): Map<*, *> = get("spotka-ideas", token)

    private fun ideas(token: String): List<Map<*, *>> = (list(token)["ideas"] as List<*>).map { it as Map<*, *> }

    private fun state(token: String): List<*> = get("spotka-invitations?ensure=false&locale=en", token)["my_invitations"] as List<*>


    /** The invitations [token]'s member has starred, as the server keeps them. */
    private fun favorites(token: String): List<String> =
        (get("spotka-invitations?ensure=false&locale=en", token)["matches"] as List<*>)
            .map { it as Map<*, *> }.filter { it["is_favorite"] == true }.map { it["invitation_id"] as String }

    private fun created(response: Map<*, *>): String = (response["data"] as Map<*, *>)["invitation_id"] as String

    /** A published invitation three days ahead, hosted by [host]; returns its id. */
    private fun publishEvent(host: String, title: String): String {
        val id = created(call("spotka-invitations", host, mapOf("action" to "create_invitation")))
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

    /** The app's time moves on as in AppHost, then what changed is laid out, as the Compose test rule does. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle(millis: Long) {
        AppHost.settle(millis)
        controllers.forEach { c -> roots(c.get().window.decorView).forEach { it.measureAndLayoutForTest() } }
        AppHost.settle(0)
    }

    /** Lets the app work (up to 30 s of real time, for calls on IO threads) until [condition] holds. */
    private fun waitFor(activity: Activity, condition: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < deadline) {
            val texts = texts(activity)
            if (condition(texts)) return texts
            settle(100)
            Thread.sleep(50)
        }
        error("condition not met; screen shows ${texts(activity)}")
    }

    private fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    /** Taps the closest clickable node around the [index]-th node showing [label]. */
    private fun click(activity: Activity, label: String, index: Int = 0) {
        val node = nodes(activity).filter { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
        }.getOrNull(index) ?: error("no '$label' #$index on screen: ${texts(activity)}")
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$label' is not clickable" }.invoke()
        settle(300)
    }


    /** Sets the text of the field tagged [tag]. */
    private fun typeIntoTag(activity: Activity, tag: String, text: String) {
        val field = nodes(activity).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?.let { node -> generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: node.children.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } }
            ?: error("no field '$tag' on screen: ${texts(activity)}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }

    /**
     * Taps the node tagged [tag]; with [cardTitle], the one inside the idea card showing that
     * title.
     */
    private fun clickTag(activity: Activity, tag: String, cardTitle: String? = null) {
        val all = nodes(activity)
        val node = all.firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.TestTag) == tag && (
                cardTitle == null || generateSequence(n) { it.parent }.any { p ->
                    p.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(IdeaCardTags.CARD) == true &&
                        subtree(p).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == cardTitle } }
                }
                )
        } ?: error("no '$tag' for '$cardTitle' on screen: ${texts(activity)}")
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$tag' is not clickable" }.invoke()
        settle(300)
    }

    private fun hasTag(activity: Activity, tag: String): Boolean =
        nodes(activity).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun subtree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::subtree)

    private fun nodes(activity: Activity): List<SemanticsNode> {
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
