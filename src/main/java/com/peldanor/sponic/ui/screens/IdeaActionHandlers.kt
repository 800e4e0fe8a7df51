/*
 * Turns a user's actions on an idea card into server requests: calendar add or remove, feedback,
 * favorite, convert, and dismiss or restore. Every action except feedback goes through mutateIdea.
 * Each caller passes it the same shared Compose state holders, an apiCall lambda that receives the
 * auth token to use, and an updateIdea object built for that action. Feedback is the exception and
 * launches its own coroutine in the given scope. The decision about what to do is always read from
 * the idea, or from local state, before the request is made. The completion object is then built
 * with that same decision, so the request and the follow-up state change cannot disagree.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.analytics.PerfTelemetry
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Chooses between removing the idea from the calendar and adding it, then hands the request to
 * mutateIdea. Both branches pass the same shared state holders. They differ only in the client
 * call, the completion object, and whether a custom error message is supplied.
 */
internal fun toggleCalendar(
    ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    ideaSourceKey: String,
    idea: SpotkaIdeasClient.Idea,
    copyStrings: Map<String, String>,
    ideasClient: SpotkaIdeasClient,
    scope: CoroutineScope,
    ideasBusyIdState: MutableState<String?>,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    alert: DisappearingAlertController,
    msgSignInAgain: String,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    msgUpdateFailed: String,
    ideasLoadGenerationState: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    selectedTabState: MutableState<Int>,
    ideasConvertOverlayState: MutableState<Boolean>
) {
    // Operator precedence makes this read as (map value ?: idea.on_calendar) == true. The entry in
    // ideasAddedToCalendar for this source key therefore takes priority over what the server last
    // reported. For example, a map entry of false with on_calendar = true gives false, and the add
    // branch runs. When there is no map entry and on_calendar is null, the result is null == true,
    // which is false, so the add branch runs as well. Only a true value from the map, or from the
    // fallback, leads to removal.
    val alreadyAdded = ideasAddedToCalendar[ideaSourceKey] ?: idea.on_calendar == true
    // Idea already counts as on the calendar, so this tap removes it. The same key, ideaSourceKey,
    // is passed to markIdeaNotAdded so that the completion can write back the override read
    // above.
    if (alreadyAdded) {
        // No errorMessage is passed on the remove path, so mutateIdea falls back to whatever
        // default it uses.
        mutateIdea(
            scope = scope,
            ideasBusyIdState = ideasBusyIdState,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            alert = alert,
            msgSignInAgain = msgSignInAgain,
            copyStrings = copyStrings,
            prefs = prefs,
            topBarActions = topBarActions,
            msgUpdateFailed = msgUpdateFailed,
            ideasLoadGenerationState = ideasLoadGenerationState,
            ideasState = ideasState,
            ideaResults = ideaResults,
            ideaGeneralResults = ideaGeneralResults,
            selectedTabState = selectedTabState,
            ideasConvertOverlayState = ideasConvertOverlayState,
            ideaSourceKey = ideaSourceKey,
            apiCall = { token -> removeIdeaFromCalendar(token, ideasClient, idea) },
            updateIdea = { response -> markIdeaNotAdded(ideasAddedToCalendar, ideaSourceKey, response) }
        )
    } else {
        // The add path sends the whole idea rather than just its id. It also supplies its own
        // failure text, looked up under the calendar_failed copy key, with an English fallback for
        // when copyStrings has no entry.
        mutateIdea(
            scope = scope,
            ideasBusyIdState = ideasBusyIdState,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            alert = alert,
            msgSignInAgain = msgSignInAgain,
            copyStrings = copyStrings,
            prefs = prefs,
            topBarActions = topBarActions,
            msgUpdateFailed = msgUpdateFailed,
            ideasLoadGenerationState = ideasLoadGenerationState,
            ideasState = ideasState,
            ideaResults = ideaResults,
            ideaGeneralResults = ideaGeneralResults,
            selectedTabState = selectedTabState,
            ideasConvertOverlayState = ideasConvertOverlayState,
            ideaSourceKey = ideaSourceKey,
            apiCall = { token -> addIdeaToCalendar(token, ideasClient, idea) },
            errorMessage = copyText(
                copyStrings,
                "mobile.invitations.ideas.calendar_failed",
                fallback = "We could not add this to your plans. Try again."
            ),
            updateIdea = { response -> markIdeaAdded(ideasAddedToCalendar, ideaSourceKey, response) }
        )
    }
}

/**
 * Sends feedback about one factor of an idea. The result is reported back only through onDone,
 * whose signature is (Boolean, String?, String?). Unlike the other actions here, it does not go
 * through mutateIdea, so it never touches ideasBusyIdState.
 */
internal fun recordIdeaFeedback(
    scope: CoroutineScope,
    idea: SpotkaIdeasClient.Idea,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    factor: String,
    subtype: String,
    claimKey: String,
    direction: String,
    onDone: (Boolean, Int?, String?) -> Unit
) {
    // launch returns at once, so this function finishes before the request does. Any error or
    // token refresh is handled inside the saveSelectionReason call, which receives every input it
    // needs, including refreshAuthToken.
    scope.launch {
        saveSelectionReason(scope, idea, onDone, copyStrings, direction, alert, ideasClient, factor, subtype, claimKey, authToken, refreshAuthToken ?: { null })
    }
}

/**
 * Flips the idea's favorite flag on the server through mutateIdea. handleIdeaFavoriteResponse then
 * receives the state holders for both ideas and matches, along with the two resort-pending flags.
 * A favorite change can therefore update both lists after it succeeds.
 */
internal fun toggleIdeaFavorite(
    idea: SpotkaIdeasClient.Idea,
    ideaSourceKey: String,
    ideasClient: SpotkaIdeasClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    ideasFavoriteResortPendingState: MutableState<Boolean>,
    ideasLoadGenerationState: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    matchesFavoriteResortPendingState: MutableState<Boolean>,
    stateState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    scope: CoroutineScope,
    ideasBusyIdState: MutableState<String?>,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    alert: DisappearingAlertController,
    msgSignInAgain: String,
    copyStrings: Map<String, String>,
    msgUpdateFailed: String,
    selectedTabState: MutableState<Int>,
    ideasConvertOverlayState: MutableState<Boolean>
) {
    // The flag is read once, before the request, and captured by the apiCall lambda. It is also
    // passed to handleIdeaFavoriteResponse, so both see the same value from before the tap. For example,
    // is_favorite = false sends setFavorite(id, true), and the completion is told that the idea
    // was not favorited before.
    val currentlyFavorited = idea.is_favorite
    // Every argument is named here because several parameters share a type. ideasState,
    // ideaResults and ideaGeneralResults are all MutableState<List<Idea>>, and msgSignInAgain and
    // msgUpdateFailed are both String, so a parameter given in the wrong position would still
    // compile.
    mutateIdea(
        scope = scope,
        ideasBusyIdState = ideasBusyIdState,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        alert = alert,
        msgSignInAgain = msgSignInAgain,
        copyStrings = copyStrings,
        prefs = prefs,
        topBarActions = topBarActions,
        msgUpdateFailed = msgUpdateFailed,
        ideasLoadGenerationState = ideasLoadGenerationState,
        ideasState = ideasState,
        ideaResults = ideaResults,
        ideaGeneralResults = ideaGeneralResults,
        selectedTabState = selectedTabState,
        ideasConvertOverlayState = ideasConvertOverlayState,
        ideaSourceKey = ideaSourceKey,
        apiCall = { token -> setIdeaFavorite(token, ideasClient, idea, currentlyFavorited) },
        updateIdea = { response -> handleIdeaFavoriteResponse(
            response,
            currentlyFavorited,
            prefs,
            topBarActions,
            ideasFavoriteResortPendingState,
            ideasLoadGenerationState,
            ideasState,
            ideaSourceKey,
            ideaResults,
            ideaGeneralResults,
            matchesFavoriteResortPendingState,
            stateState,
            matchResults,
            matchGeneralResults
        ) }
    )
}

/**
 * Converts an idea on the server and then drives the screen through what follows. openExistingInvitationForIdea
 * runs as mutateIdea's afterCall and is given the match list, invitation and wizard state.
 * IdeaConvertAction runs as its updateIdea and is given, on top of that, the list scroll state, the
 * overlay, the pending search flags with their consume callbacks, and the ideas and hero-editor
 * state. The long parameter list exists only to pass these holders through unchanged.
 */
internal fun convertIdeaToInvitation(
    ideaSourceKey: String,
    ideasBusyIdState: MutableState<String?>,
    ideasConvertOverlayState: MutableState<Boolean>,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea,
    stateState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGenerationState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    scope: CoroutineScope,
    msgLoadFailed: String,
    rankingPollExhaustedState: MutableState<Boolean>,
    matchGeneralLoadedState: MutableState<Boolean>,
    matchGeneralErrorState: MutableState<String?>,
    matchGeneralLoadingState: MutableState<Boolean>,
    matchGeneralResultsState: MutableState<List<SpotkaInvitationsClient.Match>>,
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGenerationState: MutableIntState,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingDeletionIdsState: MutableState<Set<String>>,
    deletedInvitationIdsState: MutableState<Set<String>>,
    selectedTabState: MutableState<Int>,
    consumedFocusInvitationIdState: MutableState<String?>,
    pinnedCreatedInvitationIdState: MutableState<String?>,
    localFocusInvitationIdState: MutableState<String?>,
    wizardFinisher: EventWizardFinisher,
    languageEditorState: MutableState<SpotkaInvitationsClient.Invitation?>,
    costEditorState: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTargetState: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSessionState: MutableLongState,
    wizardThenInviteIdState: MutableState<String?>,
    profileLanguageCodesState: MutableState<List<String>>,
    wizardOpenedDraftState: MutableState<EventWizard.Draft?>,
    wizardDraftCacheState: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraftState: MutableState<EventWizard.Draft?>,
    wizardStepsState: MutableState<List<EventWizard.Step>>,
    wizardDirectModeState: MutableState<Boolean>,
    wizardSkipKeysState: MutableState<Set<String>>,
    wizardStepState: MutableIntState,
    wizardErrorState: MutableState<String?>,
    wizardSavingState: MutableState<Boolean>,
    alert: DisappearingAlertController,
    invitationsListState: LazyListState,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasLoadGenerationState: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoadingState: MutableState<Boolean>,
    ideasRefreshingState: MutableState<Boolean>,
    ideasErrorState: MutableState<String?>,
    ideasBetaGatedState: MutableState<Boolean>,
    ideasSearchingState: MutableState<Boolean>,
    ideasRankPendingState: MutableState<Boolean>,
    heroEditorState: MutableState<SpotkaInvitationsClient.Invitation?>,
    heroEditorErrorState: MutableState<String?>,
    heroBriefAttireState: MutableState<String>,
    heroBriefSceneState: MutableState<String>,
    heroBriefStyleState: MutableState<String>,
    heroBriefFingerprintState: MutableState<String?>,
    msgSignInAgain: String,
    msgUpdateFailed: String,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>
) {
    // Ignore the tap while another idea mutation is in flight.
    if (ideasBusyIdState.value != null) return
    // Show the matching overlay while the idea is converted.
    PerfTelemetry.beginInteraction("idea_convert")
    // The overlay flag is set before mutateIdea is called. That call, and IdeaConvertAction, both
    // receive ideasConvertOverlayState, which leaves them able to clear it. The busy guard above
    // returns before this line, so a rejected tap neither opens a telemetry interaction nor shows
    // the overlay.
    ideasConvertOverlayState.value = true
    // The first seventeen arguments are passed by position, not by name. They depend on
    // mutateIdea's parameter order matching the order used by the named calls in this file.
    // Because several of them share a type, swapping two of them would compile without error. This
    // is the only call that supplies afterCall.
    mutateIdea(
        scope,
        ideasBusyIdState,
        authToken,
        refreshAuthToken,
        alert,
        msgSignInAgain,
        copyStrings,
        prefs,
        topBarActions,
        msgUpdateFailed,
        ideasLoadGenerationState,
        ideasState,
        ideaResults,
        ideaGeneralResults,
        selectedTabState,
        ideasConvertOverlayState,
        ideaSourceKey,
        apiCall = { token -> convertIdeaToInvitation(ideasClient, idea, token) },
        afterCall = { openExistingInvitationForIdea(
            idea,
            stateState,
            loadGenerationState,
            loadingState,
            refreshingState,
            errorState,
            rankingSpinnerBudgetMs,
            pollIntervalStartMs,
            pollBudgetMs,
            pollIntervalCapMs,
            scope,
            msgLoadFailed,
            rankingPollExhaustedState,
            matchGeneralLoadedState,
            matchGeneralErrorState,
            matchGeneralLoadingState,
            matchGeneralResultsState,
            copyStrings,
            matchLists,
            matchGeneralLoadGenerationState,
            client,
            authToken,
            refreshAuthToken ?: { null },
            prefs,
            topBarActions,
            pendingDeletionIdsState,
            deletedInvitationIdsState,
            selectedTabState,
            consumedFocusInvitationIdState,
            pinnedCreatedInvitationIdState,
            localFocusInvitationIdState,
            wizardFinisher,
            languageEditorState,
            costEditorState,
            wizardTargetState,
            wizardSessionState,
            wizardThenInviteIdState,
            profileLanguageCodesState,
            wizardOpenedDraftState,
            wizardDraftCacheState,
            wizardDraftState,
            wizardStepsState,
            wizardDirectModeState,
            wizardSkipKeysState,
            wizardStepState,
            wizardErrorState,
            wizardSavingState
        ) },
        updateIdea = IdeaConvertAction(
            copyStrings,
            alert,
            invitationsListState,
            prefs,
            topBarActions,
            stateState,
            loadGenerationState,
            loadingState,
            refreshingState,
            errorState,
            rankingSpinnerBudgetMs,
            pollIntervalStartMs,
            pollBudgetMs,
            pollIntervalCapMs,
            scope,
            msgLoadFailed,
            rankingPollExhaustedState,
            matchGeneralLoadedState,
            matchGeneralErrorState,
            matchGeneralLoadingState,
            matchGeneralResultsState,
            matchLists,
            matchGeneralLoadGenerationState,
            client,
            authToken,
            refreshAuthToken,
            pendingDeletionIdsState,
            deletedInvitationIdsState,
            selectedTabState,
            consumedFocusInvitationIdState,
            pinnedCreatedInvitationIdState,
            localFocusInvitationIdState,
            wizardFinisher,
            languageEditorState,
            costEditorState,
            wizardTargetState,
            wizardSessionState,
            wizardThenInviteIdState,
            profileLanguageCodesState,
            wizardOpenedDraftState,
            wizardDraftCacheState,
            wizardDraftState,
            wizardStepsState,
            wizardDirectModeState,
            wizardSkipKeysState,
            wizardStepState,
            wizardErrorState,
            wizardSavingState,
            ideasConvertOverlayState,
            pendingInterestsSearchIdeas,
            onConsumePendingInterestsSearchIdeas,
            pendingAutoSearchIdeas,
            onConsumePendingAutoSearchIdeas,
            msgIdeasLoadSignIn,
            ideasLoadGenerationState,
            ideasState,
            ideasLoadingState,
            ideasRefreshingState,
            ideasErrorState,
            ideasBetaGatedState,
            ideasClient,
            ideasSearchingState,
            ideasRankPendingState,
            heroEditorState,
            heroEditorErrorState,
            heroBriefAttireState,
            heroBriefSceneState,
            heroBriefStyleState,
            heroBriefFingerprintState
        )
    )
}

/**
 * Dismisses an idea, or restores it if it has already been dismissed, through mutateIdea.
 * ideaPassResponseHandler is given the same scope, client, token, refresher and busy state as the request. It
 * also gets the hideWhy controller, so its work after the call can reach those.
 */
internal fun hideIdea(

    idea: SpotkaIdeasClient.Idea,

    ideaSourceKey: String,

    ideasClient: SpotkaIdeasClient,

    alert: DisappearingAlertController,

    copyStrings: Map<String, String>,

    prefs: SharedPreferences,

    topBarActions: SponicaTopBarActions,

    ideasLoadGenerationState: MutableState<Int>,

    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,

    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,

    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,

    scope: CoroutineScope,

    ideasBusyIdState: MutableState<String?>,

    authToken: String,

    refreshAuthToken: (suspend () -> String?)?,

    msgSignInAgain: String,

    msgUpdateFailed: String,

    selectedTabState: MutableState<Int>,

    ideasConvertOverlayState: MutableState<Boolean>,

    hideWhy: HideWhyController
) {

    // This is an exact string comparison against the idea's state. A null state, or any value
    // other than "dismissed", counts as not dismissed, so the tap dismisses the idea.
    val alreadyDismissed = idea.state == "dismissed"

    // The apiCall and ideaPassResponseHandler both branch on alreadyDismissed, which was computed once above.
    // The request and the completion therefore always act in the same direction, even if the idea
    // changes while the request is in flight.
    mutateIdea(

        scope = scope,

        ideasBusyIdState = ideasBusyIdState,

        authToken = authToken,

        refreshAuthToken = refreshAuthToken,

        alert = alert,

        msgSignInAgain = msgSignInAgain,

        copyStrings = copyStrings,

        prefs = prefs,

        topBarActions = topBarActions,

        msgUpdateFailed = msgUpdateFailed,

        ideasLoadGenerationState = ideasLoadGenerationState,

        ideasState = ideasState,

        ideaResults = ideaResults,

        ideaGeneralResults = ideaGeneralResults,

        selectedTabState = selectedTabState,

        ideasConvertOverlayState = ideasConvertOverlayState,

        ideaSourceKey = ideaSourceKey,

        apiCall = { token ->
            if (alreadyDismissed) {
                // The idea was already dismissed, so this tap undoes the dismissal, and the
                // undismiss call is sent with the idea's source.
                undismissIdea(token, ideasClient, idea)
            } else {
                // The idea has not been dismissed yet, so it is hidden on the server using the
                // token that mutateIdea supplies.
                ideasClient.dismiss(token, idea.city_event_id, idea.activity_id)
            }
        },

        updateIdea = ideaPassResponseHandler(

            alreadyDismissed = alreadyDismissed,

            alert = alert,

            copyStrings = copyStrings,

            prefs = prefs,

            topBarActions = topBarActions,

            ideaSourceKey = ideaSourceKey,

            ideasClient = ideasClient,

            idea = idea,

            ideasLoadGeneration = ideasLoadGenerationState,

            ideasState = ideasState,

            ideaResults = ideaResults,

            ideaGeneralResults = ideaGeneralResults,

            scope = scope,

            ideasBusyId = ideasBusyIdState,

            authToken = authToken,

            refreshAuthToken = refreshAuthToken ?: { null },

            msgSignInAgain = msgSignInAgain,

            msgUpdateFailed = msgUpdateFailed,

            selectedTab = selectedTabState,

            ideasConvertOverlay = ideasConvertOverlayState,

            hideWhy = hideWhy
        )
    )
}
