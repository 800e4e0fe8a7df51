package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.peldanor.sponic.Screen
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.eventFeedbackTargetFromIntent
import com.peldanor.sponic.model.AppRoutes
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.invitationPublicPublishBlockStep
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Invitation
import com.peldanor.sponic.network.SpotkaInvitationsClient.MutationResponse
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.toScreen
import com.peldanor.sponic.ui.components.DisappearingAlertController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/**
 * The Invitations workspace jobs (52-67) run through the screen's own action functions
 * (invitationsScreenLoad, invitationsScreenMutate, wizardFlushPending, runJoinResult, the Q&A and
 * feedback actions) with real state holders, against the replacement backend.
 */
@RunWith(RobolectricTestRunner::class)
class InvitationsJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = SpotkaInvitationsClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var backend: BackendServer? = null
    private val alerts = mutableListOf<String>()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        backend = AppHost.startBackend()
    }

    /** The invite tests read this run's backend mail: waits (bounded) for another run to free the port. */
    private fun assumeOwnBackend() {
        val until = System.currentTimeMillis() + 60_000
        while (backend == null && System.currentTimeMillis() < until) {
            Thread.sleep(500)
            backend = AppHost.startBackend()
        }
        assumeTrue("the invite mail is read from this run's backend", backend != null)
    }

    @After
    fun tearDown() {
        scope.cancel()
        backend?.stop()
    }

    /** One signed-in member's invitations screen: the state holders the screen keeps. */
    private inner class Member(alias: String) {
        val session = runBlocking { (SupabaseSessionClient().signInWithTestAlias(alias) as SupabaseSessionClient.Result.Ok).session }
        val token = session.accessToken
        val email = session.userEmail ?: "$alias@stg.invalid"
        val prefs = context.getSharedPreferences("invitations-test-$alias", Context.MODE_PRIVATE)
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
        val refresh: suspend () -> String? = { token }
        val alert = DisappearingAlertController({ alerts += it }, { m, _, _ -> alerts += m })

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
            assertNull(error.value)
            state.value!!
        }

        /** One invitation mutation as the screen runs it; returns the answer's data when it succeeded. */
        fun mutate(id: String, request: suspend (String) -> Result<MutationResponse>): SpotkaInvitationsClient.MutationData? = runBlocking {
            var data: SpotkaInvitationsClient.MutationData? = null
            var refused: Result.Error? = null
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
            assertTrue("mutation refused: $refused / $alerts", ok)
            data
        }

        /** Creates a draft the way the Send-to-Fern button does and returns it from the Mine tab. */
        fun createDraft(): Invitation {
            val created = mutate("create") { client.createInvitation(it, message = null) }
            val id = created?.invitation?.id ?: error("create_invitation gave no invitation")
            return load().my_invitations.single { it.id == id }
        }

        /** Opens the wizard on [invitation], applies [edit] to its draft and saves every pending step. */
        fun saveInWizard(invitation: Invitation, edit: (EventWizard.Draft) -> EventWizard.Draft): Invitation {
            val source = wizardSourceOf(invitation)
            wizardTarget.value = invitation
            wizardSteps.value = EventWizard.stepsFor(source)
            wizardDraft.value = edit(EventWizard.seedDraft(source))
            val saved = runBlocking {
                wizardFlushPending(
                    wizardTarget = wizardTarget, wizardDraft = wizardDraft, wizardSteps = wizardSteps,
                    wizardStep = wizardStep, wizardSaving = wizardSaving, wizardError = wizardError,
                    copyStrings = emptyMap(), client = client, authToken = token, refreshAuthToken = refresh,
                    topBarActions = null, invitationsState = state, pendingDeletionIds = pendingDeletionIds,
                    deletedInvitationIds = deletedInvitationIds, wizardLive = { true },
                )
            }
            assertTrue("wizard save refused: ${wizardError.value}", saved)
            return wizardTarget.value!!
        }

        /** A draft given a time, an exact venue and a guest-facing description, then published. */
        fun publishedInvitation(title: String): Invitation {
            val ready = saveInWizard(createDraft()) { publishableDraft(it, title) }
            mutate(ready.id) { client.publish(it, ready.id, ready.version) }
            return load().my_invitations.single { it.id == ready.id }.also { assertEquals("published", it.status) }
        }
    }

    private fun publishableDraft(d: EventWizard.Draft, title: String) = d.copy(
        windows = listOf(EventWizard.defaultDateTimeWindow().copy(start = "18:00", end = "20:00")),
        locationName = "Pole Mokotowskie", locationDistrict = "Mokotów", locationLat = 52.2129, locationLng = 20.9962,
        title = title,
        description = "An easy evening walk around the park with a stop for ice cream on the way back.",
    )

    @Test
    fun createdDraftShowsInTheMineTab() {
        val host = Member("inv-create")
        val draft = host.createDraft()
        assertEquals("draft", draft.status)
        assertTrue(host.state.value!!.my_invitations.any { it.id == draft.id })
    }

    @Test
    fun wizardEditIsSavedToTheInvitation() {
        val host = Member("inv-wizard")
        val draft = host.createDraft()
        val saved = host.saveInWizard(draft) { it.copy(title = "Board games at the café", capacity = 5) }
        assertEquals("Board games at the café", saved.title)
        val reread = host.load().my_invitations.single { it.id == draft.id }
        assertEquals("Board games at the café", reread.title)
        assertEquals(5, reread.capacity)
    }

    @Test
    fun publishIsBlockedUntilTheGateFieldsAreSetThenPublishes() {
        val host = Member("inv-publish")
        val draft = host.createDraft()
        assertEquals("time", invitationPublicPublishBlockStep(draft))
        val timed = host.saveInWizard(draft) { it.copy(windows = listOf(EventWizard.defaultDateTimeWindow().copy(start = "18:00", end = "20:00"))) }
        assertEquals("location", invitationPublicPublishBlockStep(timed))
        val ready = host.saveInWizard(timed) { publishableDraft(it, "Evening walk") }
        assertNull(invitationPublicPublishBlockStep(ready))
        host.mutate(ready.id) { client.publish(it, ready.id, ready.version) }
        assertEquals("published", host.load().my_invitations.single { it.id == ready.id }.status)
    }

    @Test
    fun anotherAccountJoinsAPublishedMatch() {
        val published = Member("inv-join-host").publishedInvitation("Sunday chess in the park")
        val guest = Member("inv-join-guest")
        val match = guest.load().matches.single { it.invitation_id == published.id }
        val target = JoinConfirmTarget(match.invitation_id, published.capacity, "Host", 0)
        val joined = runBlocking { runJoinResult(client, guest.token, match.invitation_id, guest.feedback, target, "matches", guest.state) }
        assertEquals(true, (joined as Result.Ok).data.data?.joined)
        assertTrue(guest.load().my_interests.orEmpty().any { it.invitation_id == published.id && it.state == "confirmed" })
    }

    @Test
    fun coHostInviteIsAccepted() {
        val host = Member("inv-cohost-host")
        val guest = Member("inv-cohost-guest")
        val draft = host.createDraft()
        host.mutate(draft.id) { client.inviteCohost(it, draft.id, guest.email) }
        assertTrue(guest.load().cohost_invites.any { it.invitation_id == draft.id })
        guest.mutate(draft.id) { client.respondCohostInvite(it, draft.id, true) }
        val mine = guest.load().my_invitations.single { it.id == draft.id }
        assertEquals(true, mine.viewer_is_host)
        assertTrue(guest.state.value!!.cohost_invites.none { it.invitation_id == draft.id })
    }

    @Test
    fun externalInviteLinkOpensItsInvitation() {
        assumeOwnBackend()
        val host = Member("inv-ext-host")
        val published = host.publishedInvitation("Climbing wall intro")
        val guest = Member("inv-ext-guest")
        assertTrue(runBlocking { client.inviteExternal(host.token, published.id, listOf(guest.email)) } is Result.Ok)
        val link = backend?.lastEmailLink(guest.email) ?: error("no invite mail for ${guest.email}")
        val screen = AppRoutes.parse(link)?.toScreen() as Screen.Invitations
        val inviteToken = screen.externalInviteToken!!
        val peek = runBlocking { client.peekExternalInvite(inviteToken) }
        assertEquals(published.id, (peek as Result.Ok).data.data?.invitation?.id)
        val accepted = runBlocking { acceptExternalInviteResult(client, guest.token, inviteToken) }
        assertEquals(published.id, (accepted as Result.Ok).data.data?.invitation_id)
        assertTrue(guest.load().my_interests.orEmpty().any { it.invitation_id == published.id })
    }

    @Test
    fun qaQuestionIsAskedThenRetracted() {
        val published = Member("inv-qa-host").publishedInvitation("Pottery taster")
        val guest = Member("inv-qa-guest")
        val max = mutableStateOf(3)
        val remaining = mutableStateOf<Int?>(3)
        val askText = mutableStateOf("Is clay included?")
        val reloadTick = mutableStateOf(0)
        val askError = mutableStateOf<String?>(null)
        runBlocking {
            EventQaAskAction(
                emptyMap(), client, published.id, askText.value, guest.token, guest.refresh, max, remaining,
                askText, mutableStateOf(true), mutableStateOf(null), reloadTick, askError,
            )
        }
        assertNull(askError.value)
        assertEquals("", askText.value)
        assertEquals(2, remaining.value)
        val asked = (runBlocking { client.listEventQuestions(guest.token, published.id) } as Result.Ok).data.data!!.questions!!
            .single { it.question == "Is clay included?" }
        runBlocking {
            EventQaRetractAction(client, asked, guest.token, guest.refresh, max, remaining, mutableStateOf(asked.id), reloadTick)
        }
        assertEquals(3, remaining.value)
        val left = (runBlocking { client.listEventQuestions(guest.token, published.id) } as Result.Ok).data.data!!.questions.orEmpty()
        assertTrue(left.none { it.id == asked.id })
    }

    @Test
    fun postEventFeedbackIsRecorded() {
        val published = Member("inv-fb-host").publishedInvitation("Picnic by the river")
        val guest = Member("inv-fb-guest")
        runBlocking { client.interest(guest.token, published.id, null, null) }
        // The feedback push opens the sheet for that event.
        val push = Intent().putExtra("sg_target", "event_feedback")
            .putExtra("sg_source_table", "spotka_encounters").putExtra("sg_source_id", published.id)
        val target = eventFeedbackTargetFromIntent(push)!!
        val sent = runBlocking {
            sendEventFeedback(client, target, guest.token, mutableStateOf("  Lovely evening "), mutableStateOf(5), mutableStateOf(true))
        }
        assertTrue(sent is Result.Ok)
        val read = (runBlocking { fetchEventFeedback(client, target, guest.token) } as Result.Ok).data.data?.feedback
        assertEquals("Lovely evening", read?.body)
        assertEquals(5, read?.rating)
    }
}
