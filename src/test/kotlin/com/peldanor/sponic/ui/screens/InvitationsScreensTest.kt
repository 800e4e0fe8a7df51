/*
 * Seeds accounts and invitations directly through the screen's action functions, then launches the
 * activity and acts on its semantics tree as a member would. Each `Member` signs in once and keeps
 * one set of screen state holders, so its `load`, `mutate` and wizard saves build on each other's
 * results. A test usually seeds data through a `Member`, calls `openApp`, taps and types through
 * `click`, `clickTag` and `type`, and polls with `waitFor` until the server or the screen shows
 * the result. Every interaction helper reads the nodes of all open windows through `nodes()` and
 * narrows them with `under()`, and each tap or keystroke ends with `settle`, which advances the
 * app clock and lays out again. Activities launched by `openApp` pile up in `controllers` until
 * `closeApp` or `tearDown` destroys them, so two phases as different accounts need a `closeApp`
 * between them.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.Screen
import com.peldanor.sponic.decodeLaunchRoute
import com.peldanor.sponic.analytics.Analytics
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Invitation
import com.peldanor.sponic.network.SpotkaInvitationsClient.MutationResponse
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.ui.components.DisappearingAlertController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/**
 * The Invitations workspace through the running app: MainActivity under Robolectric,
 * signed in and opened on an app link (events, events/<id>, events/<id>/assist, events/attendees,
 * invite/<token>) or a push, and driven by the screen's own buttons against the replacement
 * backend. The data a test starts from (a draft, a published invitation) is set up with the
 * screen's own action functions (invitationsScreenMutate, wizardFlushPending) and real state
 * holders; what the test changed is read back from the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class InvitationsScreensTest {
    /**
     * Application context, used for shared preferences, for storing the launch session and for
     * granting runtime permissions.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One client shared by every `Member` and by the direct calls in the tests; each call carries
     * its own token, so members never share a session through it.
     */
    private val client = SpotkaInvitationsClient()
    /**
     * A `SupervisorJob`, so one failed child does not cancel the rest; the IO dispatcher runs the
     * network work; `tearDown` cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null when `startBackend` gave no server; `assumeOwnBackend` retries, and only tests that
     * read the backend's mail depend on it.
     */
    private var backend: BackendServer? = null
    /**
     * Collects the messages of every `Member`'s alert controller, so a refused mutation can show
     * them in its failure message.
     */
    private val alerts = mutableListOf<String>()
    /**
     * Every activity launched in the current test, kept so `closeApp` and `tearDown` can pause,
     * stop and destroy them.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        // Runs first, before the backend starts or any session is stored.
        FakeAndroidKeyStore.install()
        // Frames advance only with the clock, so an endless animation cannot hold the looper.
        ShadowChoreographer.setPaused(true)
        // Also called in `closeApp`, so every launch starts after the same reset.
        AppHost.resetComposeDispatcher()
        // Consent answered, so the consent card does not sit over the screen's own buttons.
        Analytics.setConsent(context, false)
        // May give null; `assumeOwnBackend` then retries before any test that needs this run's
        // mail.
        backend = AppHost.startBackend()
    }

    /** The invite tests read this run's backend mail: waits (bounded) for another run to free the port. */
    private fun assumeOwnBackend() {
        // Bounded by wall time: at most 60 s, with one attempt every 500 ms, so roughly 120 tries.
        val until = System.currentTimeMillis() + 60_000
        while (backend == null && System.currentTimeMillis() < until) {
            Thread.sleep(500)
            backend = AppHost.startBackend()
        }
        // `assumeTrue` skips the test rather than failing it when the port never freed.
        assumeTrue("the invite mail is read from this run's backend", backend != null)
    }

    @After
    fun tearDown() {
        // `runCatching` on each controller, so one that fails to pause, stop or destroy does not
        // keep the others or the rest of the teardown from running.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Lets the app run what the destroyed activities left pending before the coroutine scope
        // and the server go away.
        AppHost.settle(100)
        // Cancels whatever the `Member` helpers launched on the shared scope.
        scope.cancel()
        // Safe call: the backend may never have started.
        backend?.stop()
    }

    /** One signed-in member's invitations screen: the state holders the screen keeps. */
    private inner class Member(alias: String) {
        /**
         * Signing in happens on construction; the cast throws if the sign-in answer is not `Ok`,
         * so a refused alias fails the test right there. It is an inner class so it can reach
         * `context`, `client`, `scope` and `alerts`.
         */
        val session = runBlocking { (SupabaseSessionClient().signInWithTestAlias(alias) as SupabaseSessionClient.Result.Ok).session }
        val token = session.accessToken
        /**
         * Falls back to the alias under `stg.invalid` when the session carries no email.
         */
        val email = session.userEmail ?: "$alias@stg.invalid"
        /**
         * One preferences file per alias, so two members in one test never share what the screen
         * stores there.
         */
        val prefs = context.getSharedPreferences("invitations-test-$alias", Context.MODE_PRIVATE)
        /**
         * The same state holders the screen passes to its action functions; because a `Member`
         * keeps a single set, a later `load` or `mutate` sees what an earlier call left.
         */
        val state = mutableStateOf<SpotkaInvitationsClient.StateResponse?>(null)
        val loadGeneration = mutableStateOf(0)
        val loading = mutableStateOf(false)
        val refreshing = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val rankingPollExhausted = mutableStateOf(false)
        val matchGeneralLoaded = mutableStateOf(false)
        val matchGeneralError = mutableStateOf<String?>(null)
        val matchGeneralLoading = mutableStateOf(false)
        val matchGeneralResults = mutableStateOf<List<SpotkaInvitationsClient.Match>>(emptyList())
        val matchGeneralLoadGeneration = mutableIntStateOf(0)
        /**
         * The match list freshness holder, shared by `load` and `mutate` like the other holders.
         */
        val matchLists = MatchListFreshness()
        val pendingDeletionIds = mutableStateOf<Set<String>>(emptySet())
        val deletedInvitationIds = mutableStateOf<Set<String>>(emptySet())
        val edits = mutableStateMapOf<String, String>()
        val feedback = mutableStateMapOf<String, String>()
        val busyId = mutableStateOf<String?>(null)
        val wizardTarget = mutableStateOf<Invitation?>(null)
        val wizardDraft = mutableStateOf<EventWizard.Draft?>(null)
        val wizardSteps = mutableStateOf<List<EventWizard.Step>>(emptyList())
        val wizardStep = mutableIntStateOf(0)
        val wizardSaving = mutableStateOf(false)
        val wizardError = mutableStateOf<String?>(null)
        /**
         * The refresher always hands back the original token, so a refresh never signs in anew.
         */
        val refresh: suspend () -> String? = { token }
        /**
         * Both callbacks append only the message; the second ignores its two further arguments.
         */
        val alert = DisappearingAlertController({ alerts += it }, { m, _, _ -> alerts += m })

        /**
         * Blocks until the screen's load finishes, with zero spinner and poll budgets and no top
         * bar actions. The result is read back from `state` afterwards.
         */
        fun load(): SpotkaInvitationsClient.StateResponse = runBlocking {
            invitationsScreenLoad(
                loadGeneration = loadGeneration, stateResponse = state, loading = loading, refreshing = refreshing,
                error = error, rankingSpinnerBudgetMs = 0, pollIntervalStartMs = 500, pollBudgetMs = 0,
                pollIntervalCapMs = 500, scope = scope, msgLoadFailed = "load failed",
                rankingPollExhausted = rankingPollExhausted, matchGeneralLoaded = matchGeneralLoaded,
                matchGeneralError = matchGeneralError, matchGeneralLoading = matchGeneralLoading,
                matchGeneralResults = matchGeneralResults, copyStrings = emptyMap(), matchLists = matchLists,
                matchGeneralLoadGeneration = matchGeneralLoadGeneration, client = client, authToken = token,
                refreshAuthToken = refresh, prefs = prefs, topBarActions = null,
                pendingDeletionIds = pendingDeletionIds, deletedInvitationIds = deletedInvitationIds,
            )
            // A failed load fails the test here instead of handing back whatever `state` held
            // before.
            assertNull(error.value)
            state.value!!
        }

        /** One invitation mutation as the screen runs it; returns the answer's data when it succeeded. */
        fun mutate(id: String, request: suspend (String) -> Result<MutationResponse>): SpotkaInvitationsClient.MutationData? = runBlocking {
            // Filled by the `onSuccess` and `onError` callbacks passed below; they stay null when
            // the call never reaches them.
            var data: SpotkaInvitationsClient.MutationData? = null
            var refused: Result.Error? = null
            // The 10 s timeout turns a hung mutation into a `TimeoutCancellationException` instead
            // of a stuck test.
            val ok = withTimeout(10_000) {
                invitationsScreenMutate(
                    matchLists = matchLists, alert = alert, edits = edits, feedback = feedback,
                    msgCostNotEditable = "cost not editable", msgCostLocked = "cost locked", copyStrings = emptyMap(),
                    msgSignInAgain = "sign in again", busyId = busyId, authToken = token, refreshAuthToken = refresh,
                    prefs = prefs, topBarActions = null, state = state, deletedInvitationIds = deletedInvitationIds,
                    pendingDeletionIds = pendingDeletionIds, consumedFocusInvitationId = mutableStateOf(null),
                    localFocusInvitationId = mutableStateOf(null), selectedTab = mutableStateOf(0),
                    loadGeneration = loadGeneration, loading = loading, refreshing = refreshing, error = error,
                    rankingSpinnerBudgetMs = 0, pollIntervalStartMs = 500, pollBudgetMs = 0, pollIntervalCapMs = 500,
                    scope = scope, msgLoadFailed = "load failed", rankingPollExhausted = rankingPollExhausted,
                    matchGeneralLoaded = matchGeneralLoaded, matchGeneralError = matchGeneralError,
                    matchGeneralLoading = matchGeneralLoading, matchGeneralResults = matchGeneralResults,
                    matchGeneralLoadGeneration = matchGeneralLoadGeneration, client = client,
                    unpublishBlocked = mutableStateOf(null), costEditor = mutableStateOf(null), wizardFinisher = null,
                    languageEditor = mutableStateOf(null), wizardTarget = wizardTarget, wizardSession = mutableLongStateOf(0L),
                    wizardThenInviteId = mutableStateOf(null), profileLanguageCodes = mutableStateOf(emptyList()),
                    wizardOpenedDraft = mutableStateOf(null), wizardDraftCache = mutableStateOf(emptyMap()),
                    wizardDraft = wizardDraft, wizardSteps = wizardSteps, wizardDirectMode = mutableStateOf(false),
                    wizardSkipKeys = mutableStateOf(emptySet()), wizardStep = wizardStep, wizardError = wizardError,
                    wizardSaving = wizardSaving, id = id, onSuccess = { data = it }, onError = { refused = it },
                    reload = false, request = request,
                )
            }
            // A `false` result fails the test, with the refusal and every alert gathered so far in
            // the message.
            assertTrue("mutation refused: $refused / $alerts", ok)
            // Null when the success callback never ran or was given null data.
            data
        }

        /** Creates a draft the way the Send-to-Fern button does and returns it from the Mine tab. */
        fun createDraft(): Invitation {
            // "create" stands in the id slot because the invitation has no id until the server
            // answers.
            val created = mutate("create") { client.createInvitation(it, message = null) }
            // An answer with no invitation fails the test before the reload.
            val id = created?.invitation?.id ?: error("create_invitation gave no invitation")
            // `single` fails if the reloaded Mine list has no invitation with that id, or more
            // than one.
            return load().my_invitations.single { it.id == id }
        }

        /** Opens the wizard on [invitation], applies [edit] to its draft and saves every pending step. */
        fun saveInWizard(invitation: Invitation, edit: (EventWizard.Draft) -> EventWizard.Draft): Invitation {
            // The draft is seeded from the invitation's wizard source, and the steps come from the
            // same source, so both match the invitation.
            val source = wizardSourceOf(invitation)
            // Target, steps and draft are all set before the flush, which reads them from these
            // holders.
            wizardTarget.value = invitation
            wizardSteps.value = EventWizard.stepsFor(source)
            wizardDraft.value = edit(EventWizard.seedDraft(source))
            val saved = runBlocking {
                // `wizardLive` always answers true, so the flush never sees the wizard as closed
                // partway.
                wizardFlushPending(
                    wizardTarget = wizardTarget, wizardDraft = wizardDraft, wizardSteps = wizardSteps,
                    wizardStep = wizardStep, wizardSaving = wizardSaving, wizardError = wizardError,
                    copyStrings = emptyMap(), client = client, authToken = token, refreshAuthToken = refresh,
                    topBarActions = null, invitationsState = state, pendingDeletionIds = pendingDeletionIds,
                    deletedInvitationIds = deletedInvitationIds, wizardLive = { true },
                )
            }
            // A refused save fails the test with the wizard's error text.
            assertTrue("wizard save refused: ${wizardError.value}", saved)
            // Returns the target as the flush left it rather than the argument, so callers such as
            // `publishedInvitation` get the version that follows the save.
            return wizardTarget.value!!
        }

        /** A draft given a time, an exact venue and a guest-facing description, then published. */
        fun publishedInvitation(title: String): Invitation {
            // Create, fill in, then publish, in that order: publish needs the version the wizard
            // save produced.
            val ready = saveInWizard(createDraft()) { publishableDraft(it, title) }
            // Publishes against `ready.version`, the version the wizard save left.
            mutate(ready.id) { client.publish(it, ready.id, ready.version) }
            // Reloads and asserts that the server now reports the invitation as published.
            return load().my_invitations.single { it.id == ready.id }.also { assertEquals("published", it.status) }
        }
    }

    /**
     * Fills every field a publish needs: one 18:00–20:00 window on the default date, a named venue
     * with district and coordinates, the title and a description.
     */
    private fun publishableDraft(d: EventWizard.Draft, title: String) = d.copy(
        windows = listOf(EventWizard.defaultDateTimeWindow().copy(start = "18:00", end = "20:00")),
        locationName = "Pole Mokotowskie", locationDistrict = "Mokotów", locationLat = 52.2129, locationLng = 20.9962,
        title = title,
        description = "An easy evening walk around the park with a stop for ice cream on the way back.",
    )

    @Test
    fun createdDraftShowsInTheMineTab() {
        val host = Member("inv-create")
        // Signs in as the same alias the `Member` above used; the query selects the Mine tab.
        openApp("inv-create", "events?tab=mine")
        waitFor { "Create an invitation" in it }
        clickTag(InvitationsScreenTags.CREATE)
        // Creating may open the wizard sheet or go straight to the card, so either one ends the
        // wait.
        waitFor { "Untitled invitation" in it || nodes().any { n -> tagOf(n) == WizardTags.SHEET } }
        // Closes the wizard if it opened, so the card behind it can be seen.
        if (nodes().any { tagOf(it) == WizardTags.SHEET }) clickTag(WizardTags.CLOSE)
        waitFor { "Untitled invitation" in it && "Draft" in it }
        // `single` also proves that exactly one invitation exists for this account.
        assertEquals("draft", host.load().my_invitations.single().status)
    }

    @Test
    fun wizardEditIsSavedToTheInvitation() {
        val host = Member("inv-wizard")
        val draft = host.createDraft()
        openApp("inv-wizard", "events?tab=mine")
        waitFor { "Edit" in it }
        // Scoped to this draft's card, so the Edit of any other card is never tapped.
        clickTag(HostCardTags.EDIT, within = HostCardTags.card(draft.id))
        type("Board games at the café", tag = WizardTags.TITLE)
        clickTag(WizardTags.SAVE)
        // Each round of the wait reloads from the server; `load` itself fails the test on a load
        // error.
        waitFor { host.load().my_invitations.single { it.id == draft.id }.title == "Board games at the café" }
    }

    @Test
    fun wizardStepsBeyondTheTitleAreSavedToTheInvitation() {
        val host = Member("inv-wizard-all")
        val draft = host.createDraft()
        openApp("inv-wizard-all", "events?tab=mine")
        waitFor { "Edit" in it }
        clickTag(HostCardTags.EDIT, within = HostCardTags.card(draft.id))
        // Taps Next, then waits until some shown text ends with the step's name, which marks the
        // new step.
        fun next(step: String) { clickTag(WizardTags.NEXT); waitFor { shown -> shown.any { it.endsWith(step) } } }
        type("Kayaks on the Vistula", tag = WizardTags.TITLE)
        next("Location")
        // The suggestions are asked for in the district typed first, and keep it.
        type("Żoliborz", tag = WizardTags.DISTRICT)
        clickTag(WizardTags.SUGGEST_PLACES)
        // Suggestions arrive asynchronously; the first one is tagged `place(0)`.
        waitFor { nodes().any { n -> tagOf(n) == WizardTags.place(0) } }
        clickTag(WizardTags.place(0))
        // Reads back the venue field after the pick, so the saved name can be compared with what
        // the wizard filled in.
        val place = nodes().first { n -> tagOf(n) == WizardTags.PLACE }.config.getOrNull(SemanticsProperties.EditableText)?.text
        next("Time")
        // Three days ahead in the Warsaw zone, in the ISO `yyyy-MM-dd` form that
        // `LocalDate.toString` gives.
        val day = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Warsaw")).plusDays(3).toString()
        type(day, tag = WizardTags.date(0))
        type("18:00", tag = WizardTags.start(0))
        type("20:30", tag = WizardTags.end(0))
        next("Audience")
        // One tap up; the expected capacity below is the seeded value plus this one.
        clickTag(WizardTags.CAPACITY_UP)
        clickTag(WizardTags.PRIVATE)
        next("Language")
        clickTag(WizardTags.language("pl"))
        next("Cost")
        clickTag(WizardTags.cost("host_priced"))
        type("25", tag = WizardTags.PRICE)
        // Reaching the Review step means every earlier step was accepted.
        next("Review")
        clickTag(WizardTags.SAVE)
        // Waits for the wizard sheet to close, then reads the saved invitation from the server.
        val saved = waitFor { nodes().none { n -> tagOf(n) == WizardTags.SHEET } }.let { host.load().my_invitations.single { it.id == draft.id } }
        // Compares only the date and start of each window; the end time is not checked.
        assertEquals(listOf(day to "18:00"), saved.time_windows.orEmpty().map { it.date to it.start })
        assertEquals(place to "Żoliborz", saved.location_candidates?.single()?.let { it.name to it.district })
        // For example, a seeded capacity of 4 makes the expected value 5.
        assertEquals(EventWizard.seedDraft(wizardSourceOf(draft)).capacity + 1, saved.capacity)
        assertEquals("private", saved.visibility)
        assertEquals(listOf("pl"), saved.languages)
        // Cost model and price are compared as one pair, with the price as a double.
        assertEquals("host_priced" to 25.0, saved.cost_model to saved.price_pln)
    }

    @Test
    fun wizardSaveAfterARefusedLaterStepKeepsTheAcceptedSteps() {
        val host = Member("inv-wizard-refused")
        // Saved up front with every publishable field and Polish as its language, so only title
        // and cost change in the app.
        val draft = host.saveInWizard(host.createDraft()) { publishableDraft(it, "Evening walk").copy(languages = listOf("pl")) }
        openApp("inv-wizard-refused", "events?tab=mine")
        waitFor { "Edit" in it }
        clickTag(HostCardTags.EDIT, within = HostCardTags.card(draft.id))
        type("Sunset walk", tag = WizardTags.TITLE)
        // Taps Next until a step ending in "Cost" shows; if Next disappears first, `clickTag`
        // fails the test.
        while (texts().none { it.endsWith("Cost") }) clickTag(WizardTags.NEXT)
        // The title is accepted, then the priced cost without a price is refused.
        clickTag(WizardTags.cost("host_priced"))
        clickTag(WizardTags.SAVE)
        // The refusal shows as the wizard's error node while the sheet stays open.
        waitFor { nodes().any { n -> tagOf(n) == WizardTags.ERROR } }
        type("25", tag = WizardTags.PRICE)
        clickTag(WizardTags.SAVE)
        // The second save succeeds and closes the sheet.
        waitFor { nodes().none { n -> tagOf(n) == WizardTags.SHEET } }
        val saved = host.load().my_invitations.single { it.id == draft.id }
        // All three values come from one server read.
        assertEquals(Triple("Sunset walk", "host_priced", 25.0), Triple(saved.title, saved.cost_model, saved.price_pln))
    }

    @Test
    fun publishIsBlockedUntilTheGateFieldsAreSetThenPublishes() {
        val host = Member("inv-publish")
        // Only the title is set, so the publish gate still lacks the venue.
        val draft = host.saveInWizard(host.createDraft()) { it.copy(title = "Evening walk") }
        openApp("inv-publish", "events?tab=mine")
        waitFor { "Evening walk" in it }
        clickTag(HostCardTags.PUBLISH, within = HostCardTags.card(draft.id))
        // "Publish without inviting anyone" is looked for only inside the publish sheet.
        click("Publish without inviting anyone", within = "events.publish")
        // The title and the seeded time are saved; the gate stops at the missing venue and opens the wizard there.
        waitFor { "Add this before publishing." in it && nodes().any { n -> tagOf(n) == WizardTags.SHEET } }
        // The server still has a draft after the blocked publish.
        assertEquals("draft", host.load().my_invitations.single { it.id == draft.id }.status)
        // Closed so the next launch loads the invitation afresh after the direct save below.
        closeApp()

        // Fills in the missing fields outside the app, through the same wizard save.
        host.saveInWizard(draft) { publishableDraft(it, "Evening walk") }
        openApp("inv-publish", "events?tab=mine")
        waitFor { "Evening walk" in it }
        clickTag(HostCardTags.PUBLISH, within = HostCardTags.card(draft.id))
        click("Publish without inviting anyone", within = "events.publish")
        waitFor { "Published" in it }
        assertEquals("published", host.load().my_invitations.single { it.id == draft.id }.status)
    }

    @Test
    fun publishSheetPublishesAReadyDraftAndInvitesTheGuest() {
        // This test reads this run's backend mail, so it is skipped without one.
        assumeOwnBackend()
        val host = Member("inv-sheet-host")
        val ready = host.saveInWizard(host.createDraft()) { publishableDraft(it, "Lake swim at dawn") }
        val guest = "lake-guest@stg.invalid"
        openApp("inv-sheet-host", "events?tab=mine")
        waitFor { "Lake swim at dawn" in it }
        clickTag(HostCardTags.PUBLISH, within = HostCardTags.card(ready.id))
        // Types the guest address and adds it, so the sheet's button counts one invitee.
        type(guest, tag = "events.publish.email")
        clickTag("events.publish.email.add")
        click("Publish and invite 1", within = "events.publish")
        // Done once the backend's last mail to the guest carries an invite link.
        waitFor { backend?.lastEmailLink(guest)?.startsWith("https://app.example/app/invite/") == true }
        // The guest's mail alone does not prove the invitation was published, so its status is
        // checked too.
        assertEquals("published", host.load().my_invitations.single { it.id == ready.id }.status)
    }

    @Test
    fun anotherAccountJoinsAPublishedMatch() {
        // Published by a separate host account, then viewed by the guest.
        val published = Member("inv-join-host").publishedInvitation("Sunday chess in the park")
        val guest = Member("inv-join-guest").apply { repeat(3) { publishedInvitation("Guest plan $it") } }
        openApp("inv-join-guest", "events")
        // Waits until Join can actually be tapped on that card, not merely until it is shown.
        waitFor { "Sunday chess in the park" in it && enabled("Join", InvitationCardTags.card(published.id)) }
        click("Join", within = InvitationCardTags.card(published.id))
        // Confirms in the join overlay.
        clickTag(OverlayTags.CONFIRM, within = "events.join.confirm")
        // The guest's interest must reach the "confirmed" state on the server.
        waitFor { guest.load().my_interests.orEmpty().any { it.invitation_id == published.id && it.state == "confirmed" } }
    }

    @Test
    fun aHiddenMatchComesBackWithUndo() {
        val published = Member("inv-undo-host").publishedInvitation("Friday climbing wall")
        // Three published invitations of its own let the guest answer others' (the app's rule).
        val guest = Member("inv-undo-guest").apply { repeat(3) { publishedInvitation("Guest plan $it") } }
        // This card's tag scopes each of the taps below.
        val card = InvitationCardTags.card(published.id)
        openApp("inv-undo-guest", "events")
        waitFor { "Friday climbing wall" in it && enabled("Hide", card) }
        click("Hide", within = card)
        // Hide asks again on the card itself; the second step appears only after the first tap.
        waitFor { enabled(InvitationCardTags.HIDE_CONFIRM, card) }
        clickTag(InvitationCardTags.HIDE_CONFIRM, within = card)
        // Undo lives in the disappearing alert, so it is tapped as soon as it is enabled.
        waitFor { enabled("Undo", "alert.disappearing") }
        click("Undo", within = "alert.disappearing")
        // The pass is lifted on the server, so a reload lists the match again.
        waitFor { guest.load().matches.any { it.invitation_id == published.id } }
    }

    @Test
    fun coHostInviteIsAccepted() {
        val host = Member("inv-cohost-host")
        val guest = Member("inv-cohost-guest")
        val draft = host.createDraft()
        openApp("inv-cohost-host", "events?tab=mine")
        waitFor { "Add a co-host" in it }
        // Opens the co-host dialog of the draft's own card.
        clickTag(HostCardTags.COHOST, within = HostCardTags.card(draft.id))
        type(guest.email, tag = OverlayTags.TEXT)
        clickTag(OverlayTags.CONFIRM, within = "events.cohost")
        // Waits until the invite reaches the guest's server state before the host's app is closed.
        waitFor { guest.load().cohost_invites.any { it.invitation_id == draft.id } }
        closeApp()

        // A second activity, signed in as the invited account.
        openApp("inv-cohost-guest", "events?tab=mine")
        waitFor { shown -> shown.any { it.contains("invited you to co-host") } }
        // With no scope, `click` takes the last "Accept" in tree order.
        click("Accept")
        // Accepting makes the guest a host of the draft, so it shows among their own invitations.
        waitFor { guest.load().my_invitations.singleOrNull { it.id == draft.id }?.viewer_is_host == true }
        // `guest.state` still holds the response of the last `load` made in the wait above.
        assertTrue(guest.state.value!!.cohost_invites.none { it.invitation_id == draft.id })
    }

    @Test
    fun coHostLeavesAndAnotherDeclines() {
        val host = Member("inv-leave-host")
        val leaver = Member("inv-leave-cohost")
        val decliner = Member("inv-leave-decliner")
        val draft = host.createDraft()
        // Both invitations are sent through the client, so only the leave and the decline go
        // through the app.
        for (m in listOf(leaver, decliner)) assertTrue(runBlocking { client.inviteCohost(host.token, draft.id, m.email) } is Result.Ok)
        // Only the leaver accepts, so only the leaver sees a card to leave.
        assertTrue(runBlocking { client.respondCohostInvite(leaver.token, draft.id, true) } is Result.Ok)
        openApp("inv-leave-cohost", "events?tab=mine")
        // Waits until Leave on the draft's card can be tapped.
        waitFor { enabled(HostCardTags.LEAVE_COHOST, HostCardTags.card(draft.id)) }
        clickTag(HostCardTags.LEAVE_COHOST, within = HostCardTags.card(draft.id))
        clickTag(OverlayTags.CONFIRM, within = "events.leave_cohost.confirm")
        // After leaving, the draft is gone from the leaver's own invitations.
        waitFor { leaver.load().my_invitations.none { it.id == draft.id } }
        closeApp()

        openApp("inv-leave-decliner", "events?tab=mine")
        waitFor { shown -> shown.any { it.contains("invited you to co-host") } }
        click("Decline")
        // Declining removes the pending co-host invite from the decliner's server state.
        waitFor { decliner.load().cohost_invites.none { it.invitation_id == draft.id } }
        // Read from the state the last `load` above left; a declined invite must not make the
        // draft theirs.
        assertTrue(decliner.state.value!!.my_invitations.none { it.id == draft.id })
    }

    @Test
    fun externalInviteLinkOpensItsInvitation() {
        assumeOwnBackend()
        val host = Member("inv-ext-host")
        val published = host.publishedInvitation("Climbing wall intro")
        val guest = Member("inv-ext-guest")
        // Invited by email through the client; the guest account receives the mail on this run's
        // backend.
        assertTrue(runBlocking { client.inviteExternal(host.token, published.id, listOf(guest.email)) } is Result.Ok)
        val link = backend?.lastEmailLink(guest.email) ?: error("no invite mail for ${guest.email}")
        // The mailed link is a full `https` link, so `openApp` passes it on unchanged.
        openApp("inv-ext-guest", link)
        waitFor { "Climbing wall intro" in it && "Accept" in it }
        // Accepts through the confirm of the overlay for external invites.
        clickTag(OverlayTags.CONFIRM, within = "events.external")
        waitFor { guest.load().my_interests.orEmpty().any { it.invitation_id == published.id } }
    }

    @Test
    fun publicShareLinksOpenTheCardOnOthers() {
        val host = Member("inv-share-host")
        val published = host.publishedInvitation("Board games night")
        // Creates a personal invite through the client; every `!!` fails the test if the answer
        // lacks a field along the way.
        val personal = (runBlocking { client.createPersonalEventInvite(host.token, published.id, "Ania") } as Result.Ok).data.data!!.public_url!!
        // The generic share link and the personal link are each opened by a different account.
        for ((alias, link) in listOf("inv-share-generic" to published.public_share_url!!, "inv-share-personal" to personal)) {
            val app = openApp(alias, link)
            waitFor { "Board games night" in it && "Ask the host" in it }
            // Both links must land on the Invitations screen with tab index 1 as its launch route.
            assertEquals(Screen.Invitations(initialTab = 1), decodeLaunchRoute(app.launchNavigationState.encodedRoute))
            // Closes the app between the two links, so each one starts a fresh activity.
            closeApp()
        }
    }

    @Test
    fun coHostRequestPushOpensMineWithTheRequest() {
        val host = Member("inv-push-host")
        val guest = Member("inv-push-cohost")
        val draft = host.createDraft()
        // Invites the co-host through the client, so a co-host request exists before the push is
        // opened.
        assertTrue(runBlocking { client.inviteCohost(host.token, draft.id, guest.email) } is Result.Ok)
        // The notification tap of a co-host request (a host-facing type) opens Mine, where the request is answered.
        openApp("inv-push-cohost", null, mapOf("sg_target" to "invitation", "sg_invitation_id" to draft.id, "sg_type" to "cohost_invited"))
        waitFor { shown -> shown.any { it.contains("invited you to co-host") } }
    }

    @Test
    fun qaQuestionIsAskedThenRetracted() {
        val published = Member("inv-qa-host").publishedInvitation("Pottery taster")
        val guest = Member("inv-qa-guest")
        // Opens the event page straight from its route.
        openApp("inv-qa-guest", "events/${published.id}")
        waitFor { "Ask the host" in it }
        type("Is clay included?", tag = EventQaTags.ASK_FIELD)
        clickTag(EventQaTags.ASK_SEND)
        waitFor { "Is clay included?" in it && "Take back" in it }
        // Reads the question's id from the server, so the retraction below can be checked by id.
        val asked = (runBlocking { client.listEventQuestions(guest.token, published.id) } as Result.Ok).data.data!!.questions!!
            .single { it.question == "Is clay included?" }
        // Tapping Retract takes the question back.
        clickTag(EventQaTags.RETRACT)
        waitFor { "Take back" !in it }
        // A missing question list counts as empty.
        val left = (runBlocking { client.listEventQuestions(guest.token, published.id) } as Result.Ok).data.data!!.questions.orEmpty()
        assertTrue(left.none { it.id == asked.id })
    }

    @Test
    fun attendanceTickOnADueCardShowsAtOnce() {
        val host = Member("inv-attend-host")
        val published = host.publishedInvitation("Board games night")
        // The guest takes a seat through the client, so the event has someone whose attendance can
        // be ticked.
        runBlocking { client.interest(Member("inv-attend-guest").token, published.id, null, null) }
        // A window two days in the past, by the JVM's local date, makes the card due for
        // attendance.
        val past = SpotkaInvitationsClient.TimeWindow(start = "18:00", end = "20:00", date = LocalDate.now().minusDays(2).toString())
        // The version is read from the server just before the change, so it matches what the
        // server holds.
        val version = host.load().my_invitations.single { it.id == published.id }.version
        // The past window is set through the screen's own mutation path.
        host.mutate(published.id) { client.setTimeWindows(it, published.id, version, listOf(past)) }
        openApp("inv-attend-host", "events?tab=mine")
        waitFor { "Who came to Board games night?" in it }
        // `single` fails unless exactly one toggleable node is on screen.
        fun box() = nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // The box starts ticked for the attending guest.
        assertEquals(ToggleableState.On, box().config[SemanticsProperties.ToggleableState])
        tap(box(), "attended")
        // Checked straight after the tap's settle, without `waitFor`, so the change must show at
        // once.
        assertEquals(ToggleableState.Off, box().config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun postEventFeedbackIsRecorded() {
        val published = Member("inv-fb-host").publishedInvitation("Picnic by the river")
        val guest = Member("inv-fb-guest")
        runBlocking { client.interest(guest.token, published.id, null, null) }
        // The feedback push opens the app with the sheet for that event.
        val push = mapOf("sg_target" to "event_feedback", "sg_source_table" to "spotka_encounters", "sg_source_id" to published.id)
        openApp("inv-fb-guest", null, push)
        waitFor { "How was it?" in it }
        // The "5" inside the fifth rating control.
        click("5", within = EventFeedbackTags.rating(5))
        // Padded on both sides; the stored body is expected trimmed to "Lovely evening".
        type("  Lovely evening ", tag = EventFeedbackTags.BODY)
        clickTag(EventFeedbackTags.SEND)
        waitFor { "How was it?" !in it }
        val target = EventFeedbackTarget("spotka_encounters", published.id)
        // Reads the feedback back through the same target the push named.
        val read = (runBlocking { fetchEventFeedback(client, target, guest.token) } as Result.Ok).data.data?.feedback
        assertEquals("Lovely evening", read?.body)
        assertEquals(5, read?.rating)
    }

    @Test
    fun importFromALinkShowsTheImportedDraft() {
        val host = Member("inv-import")
        openApp("inv-import", "events?tab=mine")
        waitFor { "Import" in it }
        // The first Import opens the import sheet; the second, scoped to that sheet, submits it.
        click("Import")
        // With no tag, `type` fills the first editable field inside the import sheet.
        type("https://city.example/events/jazz-night-in-the-park", within = "events.import")
        click("Import", within = "events.import")
        waitFor { "Jazz night in the park" in it && "Draft" in it }
        // The imported draft is found on the server by its title.
        assertEquals("draft", host.load().my_invitations.single { it.title == "Jazz night in the park" }.status)
    }

    @Test
    fun importFromAPhotoShowsTheDraftAndTheHourlyQuota() {
        val host = Member("inv-photo")
        // The activity is kept for its cache directory and for its shadow, which records the
        // picker launch.
        val activity = openApp("inv-photo", "events?tab=mine")
        val file = java.io.File(activity.cacheDir, "flyer.jpg")
        // A small 64×48 RGB image encoded as JPEG, as the picked photo.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file)
        fun openImport() {
            // Waits until the Import control in the list can be tapped.
            waitFor { enabled(InvitationsScreenTags.IMPORT, "events.list") }
            settle(1000) // the closed sheet's exit runs out
            clickTag(InvitationsScreenTags.IMPORT)
            waitFor { "Choose from gallery" in it }
        }
        for (n in 1..2) {
            openImport()
            click("Choose from gallery", within = "events.import")
            // Takes the recorded launch of the photo picker; if no launch was recorded, the test
            // fails.
            val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "the photo picker was not opened" }
            // Answers the picker with `RESULT_OK` and the file's Uri, as if the photo were chosen.
            shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
            // Done once the screen shows n imported cards and the server holds n drafts with that
            // title.
            waitFor { shown -> shown.count { it == "Event from a photo" } == n && host.load().my_invitations.count { it.title == "Event from a photo" } == n }
        }
        // A third opening of the sheet shows the quota left.
        openImport()
        // After two successful imports, the expected note reads four of six left.
        waitFor { "4 of 6 photo imports left this hour. Failed attempts still count. This limit is for photos, not pasted links." in it }
    }

    @Test
    fun hostPausesThenCancelsAPublishedInvitation() {
        val host = Member("inv-pause")
        val published = host.publishedInvitation("Morning run by the river")
        openApp("inv-pause", "events?tab=mine")
        waitFor { "Morning run by the river" in it && "Pause" in it }
        // Pauses from the host card.
        clickTag(HostCardTags.PAUSE, within = HostCardTags.card(published.id))
        waitFor { "Paused" in it }
        // The pause is confirmed on the server.
        assertEquals("paused", host.load().my_invitations.single { it.id == published.id }.status)

        // Waits until Cancel is enabled on the paused card.
        waitFor { enabled(HostCardTags.CANCEL, HostCardTags.card(published.id)) }
        clickTag(HostCardTags.CANCEL, within = HostCardTags.card(published.id))
        // Cancelling takes two steps: pick the option, then confirm it.
        click("Cancel the invitation", within = "events.host_cancel")
        clickTag(OverlayTags.CONFIRM, within = "events.host_cancel.confirm")
        waitFor { "Morning run by the river" !in it }
        // An archived copy may remain; any other status fails the test.
        assertTrue(host.load().my_invitations.none { it.id == published.id && it.status != "archived" })
    }

    @Test
    fun aCancelledEventOpenedByItsLinkShowsWhyItIsGone() {
        val host = Member("inv-gone-host")
        val published = host.publishedInvitation("Evening kayak trip")
        // Archived through the screen's mutation path before the guest opens the link.
        host.mutate(published.id) { client.archive(it, published.id, published.version) }
        // Signs in the guest account that `openApp` uses below.
        Member("inv-gone-guest")
        openApp("inv-gone-guest", "events/${published.id}")
        // The outline the screen fetches for an event that is in none of the member's lists.
        waitFor { "Evening kayak trip" in it && "The host cancelled this event." in it }
    }

    @Test
    fun meetPreferencesPickedOnTheMineTabAreSaved() {
        val member = Member("inv-meet")
        openApp("inv-meet", "events?tab=mine")
        waitFor { "Who do you want to meet?" in it && "Small groups only" in it }
        // Picks the preference, then saves it.
        click("Small groups only")
        click("Save")
        // The saved selection must be exactly that one key.
        waitFor { member.load().meet_prefs?.selected == listOf("small_groups") }
    }

    @Test
    fun improveProposalIsApplied() {
        val host = Member("inv-improve")
        val draft = host.createDraft()
        openApp("inv-improve", "events?tab=mine")
        waitFor { "Edit" in it }
        clickTag(HostCardTags.EDIT, within = HostCardTags.card(draft.id))
        // Asks for a proposal from the wizard.
        clickTag(WizardTags.IMPROVE)
        waitFor { "Fern suggests" in it }
        // Accepts the proposal overlay.
        clickTag(OverlayTags.CONFIRM, within = "events.proposal")
        // Applied means a newer version with a different description than the draft had.
        waitFor { host.load().my_invitations.single { it.id == draft.id }.let { it.version > draft.version && it.description != draft.description } }
    }

    @Test
    fun heroPictureIsRedrawnFromTheBrief() {
        val host = Member("inv-hero")
        val draft = host.publishedInvitation("Board games evening")
        // May be null when the invitation has no picture yet.
        val before = draft.hero_image_url
        openApp("inv-hero", "events?tab=mine")
        waitFor { "Change picture" in it }
        clickTag(HostCardTags.PICTURE, within = HostCardTags.card(draft.id))
        // Types the brief into the first field of the picture overlay.
        type("Four friends laughing over board games at a wooden table", within = "events.hero")
        clickTag(OverlayTags.HERO_SUBMIT)
        // Done once the picture is set and differs from before.
        waitFor { host.load().my_invitations.single { it.id == draft.id }.hero_image_url.let { it != null && it != before } }
    }

    @Test
    fun assistVoiceSessionConnectsThroughTheLiveKitStandInAndEndsWithTheRoom() {
        val draft = Member("inv-assist").createDraft()
        // The permission is granted before launch, so the app needs to ask for nothing.
        shadowOf(context.applicationContext as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val activity = openApp("inv-assist", "events/${draft.id}/assist")
        // The session may start on its own or wait for Start; either state ends the wait.
        val shown = waitFor { "Waiting for Fern to join…" in it || "Start" in it }
        // Start is tapped only when the session has not started already.
        if ("Waiting for Fern to join…" !in shown) click("Start")
        waitFor { "Waiting for Fern to join…" in it && "Stop" in it }
        // The server ends the room: the stand-in delivers that as RoomEvent.Disconnected.
        checkNotNull(AppHost.liveRoom(activity)) { "no live room" }.disconnect()
        // Ending the room takes the screen back to Start.
        waitFor { "Stop" !in it && "Start" in it }
    }

    @Test
    fun assistAsksForTheMicrophoneAndStartsOnceItIsGranted() {
        val draft = Member("inv-assist-mic").createDraft()
        // Launched without the microphone permission.
        val activity = openApp("inv-assist-mic", "events/${draft.id}/assist")
        val shown = waitFor { "Waiting for Fern to join…" in it || "Start" in it }
        // Without the permission the session must not already be waiting.
        assertTrue(shown.toString(), "Waiting for Fern to join…" !in shown)
        // Tapping Start is only needed when the app has not asked on its own.
        if (shadowOf(activity).lastRequestedPermission == null) click("Start")
        // The last permission request the activity made; null fails the test.
        val asked = checkNotNull(shadowOf(activity).lastRequestedPermission) { "the microphone was not asked for" }
        assertTrue(asked.requestedPermissions.toList().toString(), android.Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        // Granted first, then delivered through the result callback with the request's own code.
        shadowOf(context.applicationContext as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        waitFor { "Waiting for Fern to join…" in it && "Stop" in it }
    }

    @Test
    fun hostInvitesAMemberAndMakesAPersonalLink() {
        val host = Member("inv-guests-host")
        val published = host.publishedInvitation("Saturday bike ride")
        val guest = Member("inv-guests-member")
        // The attendees hub for this invitation, picked by the query parameter.
        openApp("inv-guests-host", "events/attendees?invitation=${published.id}")
        waitFor { "Invite people" in it }
        // The member's address goes into the hub's email field.
        type(guest.email, tag = OverlayTags.HUB_EMAIL)
        click("Invite a member", within = "events.attendees")
        waitFor { "If they're on Spotka, your invitation is waiting for them in the app." in it }

        type("Ania", tag = OverlayTags.PERSONAL_NAME)
        clickTag(OverlayTags.PERSONAL_CREATE)
        // Shows the greeting of the new personal link and its row.
        waitFor { shown -> shown.any { it.startsWith("Hi Ania") } && shown.any { it.startsWith("Ania ·") } }
        val listed = runBlocking { client.listPersonalEventInvites(host.token, published.id) } as Result.Ok
        // The server lists exactly one personal invite with that first name.
        assertEquals("Ania", listed.data.data?.invites?.single()?.recipient_first_name)
    }

    @Test
    fun hostRevokesAnEmailedInviteAndAPersonalLinkInTheHub() {
        val host = Member("inv-revoke-host")
        val published = host.publishedInvitation("Wednesday pottery class")
        val guest = "pottery-guest@stg.invalid"
        // Both invites are made through the client, so the hub lists them from the server.
        assertTrue(runBlocking { client.inviteExternal(host.token, published.id, listOf(guest)) } is Result.Ok)
        assertTrue(runBlocking { client.createPersonalEventInvite(host.token, published.id, "Ania") } is Result.Ok)
        openApp("inv-revoke-host", "events/attendees?invitation=${published.id}")
        // The emailed invite is listed from the server (list_external_invites), each row with its Revoke.
        for (row in listOf("$guest · pending", "Ania · pending")) {
            waitFor { row in it }
            val all = nodes()
            // Searches from the row's text onward in tree order and taps the first Revoke found
            // after it, which assumes a row's Revoke comes after its label.
            tap(all.drop(all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == row } })
                .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Revoke" } }, row)
            // Each row has to disappear before the next one is revoked.
            waitFor { row !in it }
        }
        // Exactly one external invite remains, now marked revoked.
        val external = (runBlocking { client.listExternalInvites(host.token, published.id) } as Result.Ok).data.data?.invites?.single()
        assertEquals("revoked", external?.status)
        val personal = (runBlocking { client.listPersonalEventInvites(host.token, published.id) } as Result.Ok).data.data?.invites?.single()
        assertEquals("revoked", personal?.status)
    }

    @Test
    fun invitedMemberJoinsFromTheInviteCard() {
        val host = Member("inv-minv-host")
        val published = host.publishedInvitation("Tuesday book club")
        val guest = Member("inv-minv-guest")
        // Invites the member through the client, so the invite card shows on the guest's list.
        assertTrue(runBlocking { client.inviteMember(host.token, published.id, guest.email) } is Result.Ok)
        openApp("inv-minv-guest", "events")
        // Waits for the Join control of the member-invite card.
        waitFor { "Tuesday book club" in it && nodes().any { n -> tagOf(n) == InvitationCardTags.JOIN } }
        // The member-invite card answers through respond_member_invite and takes the seat.
        clickTag(InvitationCardTags.JOIN)
        waitFor { guest.load().my_interests.orEmpty().any { it.invitation_id == published.id } }
        // `guest.state` is from the last `load` above; the answered invite has left the invited
        // list.
        assertTrue(guest.state.value!!.invited.none { it.invitation_id == published.id })
    }

    @Test
    fun memberReportsTheHostFromTheProfileSheet() {
        val published = Member("inv-report-host").publishedInvitation("Evening sketching session")
        // Signs in the account that reports.
        Member("inv-report-guest")
        openApp("inv-report-guest", "events")
        waitFor { "Evening sketching session" in it }
        // The host control on the card opens the host's profile sheet.
        clickTag(InvitationCardTags.HOST, within = InvitationCardTags.card(published.id))
        // The card has a Report of its own: wait for the host's sheet (its Block and Report).
        waitFor { "Block" in it }
        // `click` takes the last "Report" in tree order.
        click("Report")
        click("Submit report")
        // The only sign of success checked is the toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Report sent." }
    }

    @Test
    fun memberOpensTheHostsProfileLinkThenMessagesTheHostWhileTheSeatWaits() {
        assumeOwnBackend()
        val host = Member("inv-msg-host")
        // Saves a bio and an Instagram handle to the host's profile through a backend function.
        AppHost.callFunction("profile-save", host.token, mapOf("bio" to "I lead slow river walks.", "instagram" to "@riverwalks"))
        // An event whose seats the host approves, as the server keeps it.
        val draft = backend!!.invitations.createDraft(backend!!.auth.userByEmail(host.email)!!, mapOf("constraints" to mapOf("requires_host_approval" to true)))
        // The draft is read through `load`, so it arrives as an `Invitation` the wizard can take.
        val ready = host.saveInWizard(host.load().my_invitations.single { it.id == draft.id }) { publishableDraft(it, "River walk at dusk") }
        host.mutate(ready.id) { client.publish(it, ready.id, ready.version) }
        val guest = Member("inv-msg-guest")
        openApp("inv-msg-guest", "events")
        waitFor { "River walk at dusk" in it }
        clickTag(InvitationCardTags.HOST, within = InvitationCardTags.card(ready.id))
        waitFor { "I lead slow river walks." in it }
        click("Instagram")
        // Tapping Instagram starts an activity whose data is the profile URL built from the
        // handle.
        assertEquals("https://instagram.com/riverwalks", shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity?.dataString)

        // Closed so the guest's interest, taken next through the client, shows after a fresh
        // launch.
        closeApp()
        // Requests a seat; with host approval the seat waits, which makes "Message the host"
        // appear.
        guest.mutate(ready.id) { client.interest(it, ready.id, null, null) }
        openApp("inv-msg-guest", "events")
        waitFor { "Message the host" in it }
        click("Message the host")
        type("Could I bring my dog?", within = "events.message_host")
        clickTag(OverlayTags.CONFIRM, within = "events.message_host")
        // Polls the host's conversations until one's last message has the guest's text.
        waitFor {
            (AppHost.callFunction("messages-list", host.token, mapOf("app" to "spotka"))["conversations"] as List<*>)
                .any { ((it as Map<*, *>)["last_message"] as? Map<*, *>)?.get("body") == "Could I bring my dog?" }
        }
    }

    // ---- the running app ----

    /**
     * Launches MainActivity signed in as [alias] on the app link https://app.example/app/[route]
     * (or a full link), or with push [extras] and no link.
     */
    private fun openApp(alias: String, route: String?, extras: Map<String, String> = emptyMap()): MainActivity {
        AppHost.storeSession(context, alias)
        // Full `https` links pass through unchanged; a route is appended to the app link base.
        val url = route?.let { if (it.startsWith("https://")) it else "https://app.example/app/$it" }
        val intent = AppHost.launchIntent(context, url = url, extras = extras)
        // `setup()` takes the activity through create, start and resume before it is returned.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += controller
        // Lets the first screen compose before a test looks at it.
        settle(500)
        return controller.get()
    }

    /** Closes the running app, so the next [openApp] starts afresh (a second activity in this JVM). */
    private fun closeApp() {
        // Same shutdown as `tearDown`, but the list is cleared, so teardown does not repeat it.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        AppHost.settle(100)
        // Reset again so the next `openApp` starts like the first.
        AppHost.resetComposeDispatcher()
    }

    /** The app's time moves on, then what changed is laid out (lazy lists compose their rows). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle(millis: Long) {
        // Advances the app's clock, lays out every root so lazy rows exist, then runs what that
        // layout posted.
        AppHost.settle(millis)
        roots().forEach { it.measureAndLayoutForTest() }
        AppHost.settle(0)
    }

    /** Lets the app work (up to 30 s of real time) until [condition] holds on the shown text. */
    private fun waitFor(condition: (List<String>) -> Boolean): List<String> {
        // Bounded by 30 s of wall time; each round advances the app's clock 100 ms and sleeps 50
        // ms of real time.
        val deadline = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < deadline) {
            val texts = texts()
            // Returns the texts that satisfied the condition, so callers can look at them further.
            if (condition(texts)) return texts
            settle(100)
            Thread.sleep(50)
        }
        // Failing shows the whole screen text in the message.
        error("condition not met; screen shows ${texts()}")
    }

    /**
     * Gathers each node's own text, editable text and content description from the unmerged tree.
     */
    private fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun tagOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.TestTag)

    /** Taps the last node showing [label] (overlays draw after the list), or the one of [within]'s subtree. */
    private fun click(label: String, within: String? = null) {
        // Last match in tree order, so with no scope an overlay's control wins over the list's.
        val node = under(within).lastOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
        } ?: error("no '$label' on screen: ${texts()}")
        tap(node, label)
    }

    /** Taps the node tagged [tag], inside the node tagged [within] when given. */
    private fun clickTag(tag: String, within: String? = null) =
        tap(under(within).lastOrNull { tagOf(it) == tag } ?: error("no '$tag' on screen: ${texts()}"), tag)

    /** Whether a control showing or tagged [label] inside [within] can be tapped (is enabled), as a member's tap needs. */
    private fun enabled(label: String, within: String): Boolean =
        nodes().any { tagOf(it) == within } && under(within).filter { n -> tagOf(n) == label || n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .any { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }?.config?.contains(SemanticsProperties.Disabled) == false }

    private fun tap(node: SemanticsNode, what: String) {
        // Climbs to the nearest clickable node, since a label is often a child of the control that
        // holds the click action.
        val target = generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // A null target passes this check and fails on the next line as not clickable.
        check(target?.config?.contains(SemanticsProperties.Disabled) != true) { "'$what' is disabled" }
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$what' is not clickable" }.invoke()
        // Every tap lets the app react before the next step.
        settle(300)
    }

    /** Types [text] into the field tagged [tag], or into the [index]th field inside the node tagged [within]. */
    private fun type(text: String, tag: String? = null, within: String? = null, index: Int = 0) {
        // Editable fields only, filtered by tag when one is given.
        val fields = under(within).filter { it.config.getOrNull(SemanticsActions.SetText) != null && (tag == null || tagOf(it) == tag) }
        val field = fields.getOrNull(index) ?: error("no field ${tag ?: within} #$index on screen: ${texts()}")
        // `SetText` replaces the whole content of the field; it does not append.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }

    private fun under(within: String?): List<SemanticsNode> {
        val all = nodes()
        if (within == null) return all
        // The last node with that tag, the same rule as `click`.
        val root = all.lastOrNull { tagOf(it) == within } ?: error("no '$within' on screen: ${texts()}")
        // Walks the scope node's subtree level by level, the root included, and stops at the first
        // empty level.
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten().toList()
    }

    /** Every semantics node of every window the app shows (sheets and dialogs are windows of their own). */
    private fun nodes(): List<SemanticsNode> {
        // Depth-first order, each parent before its children, window after window.
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Every Compose root of every window `AppHost` reports open.
     */
    private fun roots(): List<ViewRootForTest> = AppHost.openWindows().flatMap(AppHost::composeRoots)
}
