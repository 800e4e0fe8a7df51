/*
 * Drives MainActivity end to end under Robolectric against the local backend. Each test seeds a
 * member through AppHost calls, opens Home or Ideas with a stored session, and polls the semantics
 * texts. Here settle also lays out every open window, waitFor runs against a 30-second wall-clock
 * deadline with short sleeps so work on IO threads can finish, and nodes reads every open window,
 * not just the activity's. Aliases carry the run suffix, and controls are found by test tags,
 * optionally scoped to the idea card that shows a given title.
 */
package com.peldanor.sponic.ui.screens

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer

/**
 * Home and Ideas through the running app against the replacement backend: MainActivity
 * starts with a stored session, at Home or at the Ideas link (https://app.example/app/ideas); the
 * window's semantics tree is read and its click and set-text actions are invoked, as a member's
 * taps would, and the server's records are checked after each change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class HomeIdeasScreensTest {
    /**
     * Started for each test and stopped in tearDown. One test also stops and restarts it to force
     * a failed load.
     */
    private var backend: BackendServer? = null
    /**
     * Each controller that open builds is added here so tearDown can destroy it.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private val context: Context = ApplicationProvider.getApplicationContext()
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
        // runCatching keeps one failing teardown from stopping the rest.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs what the destroyed windows left queued while this test's looper still exists.
        settle(100)
        backend?.stop()
    }

    @Test
    fun homeShowsTheServersSectionsAndAFailedSectionOffersRetry() {
        val host = AppHost.accessToken("home-host-$run")
        val member = AppHost.accessToken("home-member-$run")
        // The member joins one published event and drafts one of their own, and ideas are
        // generated, so Home's sections have content before the app opens.
        val joined = publishEvent(host, "Board games night $run")
        AppHost.callFunction("spotka-invitations", member, mapOf("action" to "express_interest", "invitation_id" to joined))
        val own = created(AppHost.callFunction("spotka-invitations", member, mapOf("action" to "create_invitation")))
        AppHost.callFunction("spotka-invitations", member, mapOf("action" to "set_invitation_details", "id" to own, "title" to "Picnic by the river"))
        // set_interests comes before search_now so that the ideas are made for these slugs.
        AppHost.callFunction("spotka-ideas", member, mapOf("action" to "set_interests", "slugs" to listOf("board-games", "hiking")))
        AppHost.callFunction("spotka-ideas", member, mapOf("action" to "search_now"))

        // interviewed = true writes the interview flag before launch.
        val activity = open("home-member-$run", interviewed = true)
        // The popular-invites label is compared ignoring case; the other copy must match exactly.
        val shown = waitFor(activity) {
            "Picnic by the river" in it && it.any { t -> t.equals("View popular invites by others", ignoreCase = true) } &&
                "Start from one of Fern's ideas." in it && "Your next plan" in it
        }
        // The joined event is checked on the texts waitFor returned, after the other sections
        // appeared.
        assertTrue(shown.contains("Board games night $run"))

        // The server goes away: the calendar's next refresh fails and the section offers a retry.
        val server = checkNotNull(backend) { "another run holds port ${AppHost.backendPort}" }
        server.stop()
        // requestRefresh starts the calendar reload that must now fail against the stopped server.
        CalendarJoinedBus.requestRefresh()
        waitFor(activity) { "We couldn't load your calendar." in it }
        // The same server is restarted before "Try again", so the retry can succeed.
        server.start()
        click(activity, "Try again")
        waitFor(activity) { "Your next plan" in it && "We couldn't load your calendar." !in it }
    }

    @Test
    fun pullingHomeDownReloadsItsInvitations() {
        val member = AppHost.accessToken("pull-member-$run")
        val activity = open("pull-member-$run", interviewed = true)
        waitFor(activity) { "Invite people to something you'd enjoy." in it }
        // The invitation is created after Home has loaded. A 500 ms settle then confirms that no
        // automatic refresh shows it.
        val own = created(AppHost.callFunction("spotka-invitations", member, mapOf("action" to "create_invitation")))
        AppHost.callFunction("spotka-invitations", member, mapOf("action" to "set_invitation_details", "id" to own, "title" to "Picnic by the lake"))
        settle(500)
        assertFalse("Picnic by the lake" in texts(activity))

        // A finger drags the page down from near its top.
        val view = activity.window.decorView
        // The pointer goes down at y=200 and moves 40 px per step for 20 steps, reaching 1000,
        // with a 16 ms settle between moves.
        val x = view.width / 2f
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 200f, 0))
        for (step in 1..20) {
            settle(16)
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200f + step * 40f, 0))
        }
        // The gesture ends at y=1000, where the last move left the pointer, and the reload must
        // then show the new invitation.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 1000f, 0))
        waitFor(activity) { "Picnic by the lake" in it }
    }

    @Test
    fun answeringTheAcquisitionCardRemovesIt() {
        val member = AppHost.accessToken("acq-member-$run")
        val activity = open("acq-member-$run", interviewed = true)
        waitFor(activity) { "Which languages do you speak?" in it && "Ukrainian" in it }

        click(activity, "Ukrainian")
        click(activity, "Save")
        // Saving moves the card on to its next question, and the server must no longer list
        // dgx_languages among the missing answers.
        waitFor(activity) { "Which languages do you speak?" !in it && "How do you describe your gender?" in it }
        val overall = AppHost.getFunction("profile-acquisition", member)["overall"] as Map<*, *>
        // Read from the overall object of the profile-acquisition response.
        assertFalse((overall["missing"] as List<*>).contains("dgx_languages"))
    }

    @Test
    fun ideasTabListsSearchesAndFiltersTheServersIdeas() {
        // ideasMember sets the interests and generates ideas on the server before the app opens.
        ideasMember("ideas-list", listOf("board-games", "hiking"))
        val activity = open("ideas-list-$run", "ideas")
        waitFor(activity) { "Board games with new people" in it && "Hiking with new people" in it }

        // typeIntoTag finds the search field through its toolbar tag.
        typeIntoTag(activity, ToolbarTags.SEARCH, "hiking")
        waitFor(activity) { "Hiking with new people" in it && "Board games with new people" !in it }

        // Clearing the search brings back the full list first, so the empty result that follows
        // comes from the favorites filter alone.
        typeIntoTag(activity, ToolbarTags.SEARCH, "")
        waitFor(activity) { "Board games with new people" in it }
        clickTag(activity, ToolbarTags.FAVORITES)
        // No idea is a favorite yet, so the filter leaves only its empty-state copy.
        waitFor(activity) { "No favorite ideas match these filters." in it && "Board games with new people" !in it }
    }

    @Test
    fun theDateFilterKeepsTheIdeasOfTheComingWeek() {
        val member = ideasMember("ideas-dates", listOf("board-games", "hiking"))
        val activity = open("ideas-dates-$run", "ideas")
        waitFor(activity) { "Board games with new people" in it }
        // Today and each idea's start are both taken as dates in the Europe/Warsaw zone.
        val warsaw = java.time.ZoneId.of("Europe/Warsaw")
        val today = LocalDate.now(warsaw)
        // The top dated idea within the coming seven days, as the server dated it.
        val inWeek = ideas(member).firstOrNull { i ->
            (i["starts_at"] as? String)?.let { java.time.Instant.parse(it).atZone(warsaw).toLocalDate() }
                ?.let { !it.isBefore(today) && !it.isAfter(today.plusDays(6)) } == true
        }?.get("title")
        click(activity, "This week")
        // When no idea falls within the week, inWeek is null and only the board-games idea's
        // removal is checked.
        waitFor(activity) { "Board games with new people" !in it && (inWeek == null || inWeek in it) }
        click(activity, "Any date")
        waitFor(activity) { "Board games with new people" in it }
    }

    @Test
    fun aWishTypedInTheSignalGapCardShapesTheNextIdeas() {
        val member = AppHost.accessToken("ideas-wish-$run")
        val activity = open("ideas-wish-$run", "ideas")
        val label = "Something you'd love to do, e.g. learn to sail"
        waitFor(activity) { label in it }
        // The wish field is the SetText node whose subtree shows the placeholder label, which
        // keeps it apart from the toolbar search field.
        val field = nodes(activity).first { n ->
            SemanticsActions.SetText in n.config && AppHost.subtree(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("learn to sail"))
        settle(300)
        click(activity, "Add")
        // Adding the wish leaves the member with signal but no personalized ideas yet.
        waitFor(activity) { "No personalized ideas yet — generate some." in it }
        click(activity, "Warsaw")
        // After Warsaw is chosen, an idea titled from the wish must appear, and the server must
        // hold the same title.
        waitFor(activity) { "Try it: Learn to sail" in it }
        assertTrue(ideas(member).any { it["title"] == "Try it: Learn to sail" })
    }

    @Test
    fun ideaCardFavoriteCalendarAndDismissWithUndoReachTheServer() {
        val member = ideasMember("ideas-actions", listOf("hiking"))
        val activity = open("ideas-actions-$run", "ideas")
        waitFor(activity) { "Hiking with new people" in it }
        // Re-reads the ideas from the server on every call, so each waitFor below polls the
        // server's state as well as the screen.
        fun idea(title: String) = ideas(member).first { it["title"] == title }

        // cardTitle scopes the tag to this idea's card, because the same action tags are matched
        // by card.
        clickTag(activity, IdeaCardTags.FAVORITE, cardTitle = "Hiking with new people")
        waitFor(activity) { idea("Hiking with new people")["is_favorite"] == true }

        clickTag(activity, IdeaCardTags.CALENDAR, cardTitle = "Hiking with new people")
        waitFor(activity) { "In calendar" in it && idea("Hiking with new people")["on_calendar"] == true }

        clickTag(activity, IdeaCardTags.NOT_FOR_ME, cardTitle = "Hiking with new people")
        // Dismissing must show the hidden message and set the server state to dismissed. Undo must
        // then return it to new.
        waitFor(activity) { "Hidden. We will stop suggesting this one." in it && idea("Hiking with new people")["state"] == "dismissed" }
        click(activity, "Undo")
        waitFor(activity) { idea("Hiking with new people")["state"] == "new" }
    }

    @Test
    fun aPassedIdeasReasonReachesItsRecord() {
        val member = ideasMember("ideas-why", listOf("hiking"))
        val activity = open("ideas-why-$run", "ideas")
        waitFor(activity) { "Hiking with new people" in it }
        clickTag(activity, IdeaCardTags.NOT_FOR_ME, cardTitle = "Hiking with new people")
        waitFor(activity) { "Tell us more…" in it }
        click(activity, "Tell us more…")
        // Choosing "Not my thing" must be stored as dismiss_reason not_my_thing, and a thank-you
        // must appear.
        click(activity, "Not my thing")
        waitFor(activity) { "Thanks — noted." in it && ideas(member).first { i -> i["title"] == "Hiking with new people" }["dismiss_reason"] == "not_my_thing" }
    }

    @Test
    fun hostingAnIdeaOpensTheNewDraft() {
        val member = ideasMember("ideas-host", listOf("hiking"))
        val activity = open("ideas-host-$run", "ideas")
        waitFor(activity) { "Hiking with new people" in it }
        // The idea's activity_id is what links it to the draft made from it.
        val source = ideas(member).first { it["title"] == "Hiking with new people" }["activity_id"]

        clickTag(activity, IdeaCardTags.HOST, cardTitle = "Hiking with new people")
        // The new draft, made from this idea, opens in the event wizard.
        waitFor(activity) { hasTag(activity, WizardTags.STEP) }
        // Among the member's own invitations, the one carrying the idea's activity_id must exist
        // with status draft.
        val draft = state(member).map { it as Map<*, *> }.first { inv -> inv["activity_id"] == source }
        assertTrue(draft["status"] == "draft")
    }

    @Test
    fun savingInterestsChangesWhatTheNextListReturns() {
        val member = AppHost.accessToken("ideas-gap-$run")
        // A fresh member starts with interest_state none, so Ideas offers the interest picker.
        assertTrue(list(member)["interest_state"] == "none")
        val activity = open("ideas-gap-$run", "ideas")
        waitFor(activity) { "Jazz" in it && "Save interests" in it }

        click(activity, "Jazz")
        click(activity, "Save interests")
        waitFor(activity) { "No personalized ideas yet — generate some." in it }
        // One saved interest moves the server's interest_state to has_signal.
        assertTrue(list(member)["interest_state"] == "has_signal")
    }

    @Test
    fun starringAHomeEventInTheAppPersists() {
        val host = AppHost.accessToken("star-host-$run")
        val title = "Jazz evening $run"
        val id = publishEvent(host, title)
        val member = AppHost.accessToken("star-member-$run")
        // Without a route the app opens at Home, and the interview flag is left false.
        val activity = open("star-member-$run")
        waitFor(activity) { title in it && "Add to favorites" in it }

        click(activity, "Add to favorites")
        // The star's label must flip, and the server's matches must mark the invitation as a
        // favorite.
        waitFor(activity) { "Remove from favorites" in it && favorites(member).contains(id) }
    }

    @Test
    fun moreInfoOnAnIdeaOpensItsCardStack() {
        ideasMember("ideas-more", listOf("hiking"))
        val activity = open("ideas-more-$run", "ideas")
        // The button shows only once spotka-idea-more-info returned the idea's stack.
        waitFor(activity) { "Hiking with new people" in it && "More info" in it }

        click(activity, "More info")
        // The card stack opens in a window of its own, so waitForAnyWindow reads every window to
        // find it.
        waitForAnyWindow { "1 / 2" in it && "+ Easy to join with people you don't know yet." in it }
    }

    /**
     * MainActivity signed in as [alias] (a stored session), opened at Home or at the app link
     * /app/[route]; [interviewed]: the member finished Fern's interview on an earlier run, so Home
     * leads with the profile slot and ideas rather than with Fern.
     */
    private fun open(alias: String, route: String? = null, interviewed: Boolean = false): MainActivity {
        AppHost.storeSession(context, alias)
        // The flag is written before launch, false included, so no earlier value lingers. commit
        // makes the write synchronous.
        SecurePrefs.open(context).edit().putBoolean("has_completed_interview", interviewed).commit()
        // A null route gives a null URL, and the app starts at Home.
        val url = route?.let { "https://app.example/app/$it" }
        val controller = Robolectric.buildActivity(MainActivity::class.java, AppHost.launchIntent(context, url)).setup()
        controllers += controller
        settle(500)
        return controller.get()
    }

    // ---- backend ----


    /** A member with [interests] whose ideas the server has just made. */
    private fun ideasMember(alias: String, interests: List<String>): String {
        // The run suffix is appended here, so callers pass the bare alias.
        val member = AppHost.accessToken("$alias-$run")
        AppHost.callFunction("spotka-ideas", member, mapOf("action" to "set_interests", "slugs" to interests))
        AppHost.callFunction("spotka-ideas", member, mapOf("action" to "search_now"))
        return member
    }

    /**
     * Returns the ideas function's full response, including its ideas list and interest_state.
     */
    private fun list(token: String): Map<*, *> = AppHost.getFunction("spotka-ideas", token)

    private fun ideas(token: String): List<Map<*, *>> = (list(token)["ideas"] as List<*>).map { it as Map<*, *> }

    /**
     * Reads the member's own invitations from the my_invitations field.
     */
    private fun state(token: String): List<*> = AppHost.getFunction("spotka-invitations?ensure=false&locale=en", token)["my_invitations"] as List<*>


    /** The invitations [token]'s member has starred, as the server keeps them. */
    private fun favorites(token: String): List<String> =
        (AppHost.getFunction("spotka-invitations?ensure=false&locale=en", token)["matches"] as List<*>)
            .map { it as Map<*, *> }.filter { it["is_favorite"] == true }.map { it["invitation_id"] as String }

    /**
     * Pulls invitation_id out of the data object of a create_invitation reply.
     */
    private fun created(response: Map<*, *>): String = (response["data"] as Map<*, *>)["invitation_id"] as String

    /** A published invitation three days ahead, hosted by [host]; returns its id. */
    private fun publishEvent(host: String, title: String): String {
        val id = created(AppHost.callFunction("spotka-invitations", host, mapOf("action" to "create_invitation")))
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "set_invitation_details", "id" to id, "title" to title))
        // The window falls three days after today's local date, 18:00 to 20:00, so it is always in
        // the future.
        val window = mapOf("date" to LocalDate.now().plusDays(3).toString(), "start" to "18:00", "end" to "20:00")
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "set_time_windows", "id" to id, "time_windows" to listOf(window)))
        AppHost.callFunction("spotka-invitations", host, mapOf("action" to "publish_invitation", "id" to id))
        return id
    }

    // ---- window driver ----

    /** The app's time moves on as in AppHost, then what changed is laid out, as the Compose test rule does. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle(millis: Long) {
        // App time runs first. Then every compose root in every open window is laid out so the
        // semantics tree matches the new state. A final zero settle runs anything the layout
        // queued.
        AppHost.settle(millis)
        AppHost.openWindows().flatMap(AppHost::composeRoots).forEach { it.measureAndLayoutForTest() }
        AppHost.settle(0)
    }

    /** Lets the app work (up to 30 s of real time, for calls on IO threads) until [condition] holds. */
    private fun waitFor(activity: Activity, condition: (List<String>) -> Boolean): List<String> {
        // A wall-clock deadline rather than a try count, because server calls run on real IO
        // threads. The 50 ms sleeps give them real time between settles.
        val deadline = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < deadline) {
            val texts = texts(activity)
            if (condition(texts)) return texts
            settle(100)
            Thread.sleep(50)
        }
        error("condition not met; screen shows ${texts(activity)}")
    }

    /** As waitFor, reading every window of the app (sheets and dialogs open their own). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun waitForAnyWindow(condition: (List<String>) -> Boolean) {
        fun texts(): List<String> {
            // Lays out and walks every window's roots through AppHost.subtree. Unlike
            // texts(activity), it does not read editable text and keeps blank strings.
            return AppHost.openWindows().flatMap(AppHost::composeRoots).flatMap { root ->
                root.measureAndLayoutForTest()
                AppHost.subtree(root.semanticsOwner.unmergedRootSemanticsNode)
            }.flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
        }
        val deadline = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < deadline) {
            // Each pass only settles 100 ms, with no sleep, until the 30-second deadline.
            if (condition(texts())) return
            settle(100)
        }
        error("condition not met; the windows show ${texts()}")
    }

    private fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    /** Taps the closest clickable node around the [index]-th node showing [label]. */
    private fun click(activity: Activity, label: String, index: Int = 0) {
        // index chooses among several nodes showing the same label, in tree order; 0 is the first.
        val node = nodes(activity).filter { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
        }.getOrNull(index) ?: error("no '$label' #$index on screen: ${texts(activity)}")
        var target: SemanticsNode? = node
        // A text node is often not clickable itself, so the loop climbs to the nearest ancestor
        // with an OnClick action.
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        check(target?.config?.contains(SemanticsProperties.Disabled) != true) { "'$label' is disabled" }
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$label' is not clickable" }.invoke()
        settle(300)
    }


    /** Sets the text of the field tagged [tag]. */
    private fun typeIntoTag(activity: Activity, tag: String, text: String) {
        // The tag may sit on the field itself, on a wrapper inside it, or on a container whose
        // direct child is the field. The node and its ancestors are searched first, then its
        // immediate children.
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
        // With cardTitle, a tagged node qualifies only if an ancestor's tag starts with the
        // idea-card prefix and that ancestor's subtree shows the title. The first match in tree
        // order wins.
        val node = all.firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.TestTag) == tag && (
                cardTitle == null || generateSequence(n) { it.parent }.any { p ->
                    p.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(IdeaCardTags.CARD) == true &&
                        AppHost.subtree(p).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == cardTitle } }
                }
                )
        } ?: error("no '$tag' for '$cardTitle' on screen: ${texts(activity)}")
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        check(target?.config?.contains(SemanticsProperties.Disabled) != true) { "'$tag' is disabled" }
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$tag' is not clickable" }.invoke()
        settle(300)
    }

    /**
     * Checks only that the tag is present in any open window.
     */
    private fun hasTag(activity: Activity, tag: String): Boolean =
        nodes(activity).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Walks every open window's compose roots depth-first over the unmerged tree, so nodes in
     * sheets and dialogs are found too. No layout runs here, because settle does that.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        AppHost.openWindows().flatMap(AppHost::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }
}
