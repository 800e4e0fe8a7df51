/*
 * Bundles the invitations screen's captured inputs into one object that can be invoked with three
 * arguments. It holds plain values, such as idea lists, filter flags, message strings, timing
 * numbers and network clients. It also holds many Compose state holders covering tabs, loading and
 * error flags, search results, matches, the event wizard, hero brief editing and more-info cards.
 * The state holders are stored by reference, so this object reads and writes the very same state
 * objects its creator holds, and a write through value is seen by every composable reading them.
 * The companion object holds static helpers that take all their inputs as arguments: two link
 * openers that forward to openExternalUrl, and openMoreInfo, which records the open key before
 * starting loadMoreInfo on the given scope.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content lambda of the invitations screen; holds the state and callbacks it captures.
class InvitationsScreenLambda(
    private val missingDeepLinkedIdea: String,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val ideasClient: SpotkaIdeasClient,
    private val ideasToRender: List<SpotkaIdeasClient.Idea>,
    private val showFavoritesOnly: Boolean,
    private val dateFilterActive: Boolean,
    private val facetIdeas: List<SpotkaIdeasClient.Idea>,
    private val ideasAfterDate: List<SpotkaIdeasClient.Idea>,
    private val showingIdeaSearch: Boolean,
    private val hasIdeaStructuredFilters: Boolean,
    private val copyStrings: Map<String, String>,
    private val topBarActions: SponicaTopBarActions,
    private val scope: CoroutineScope,
    private val matchLists: MatchListFreshness,
    private val client: SpotkaInvitationsClient,
    private val prefs: SharedPreferences,
    private val msgLoadFailed: String,
    private val pendingInterestsSearchIdeas: Boolean,
    private val onConsumePendingInterestsSearchIdeas: () -> Unit,
    private val pendingAutoSearchIdeas: Boolean,
    private val onConsumePendingAutoSearchIdeas: () -> Unit,
    private val msgIdeasLoadSignIn: String,
    private val alert: DisappearingAlertController,
    private val onStartInterestsInterview: () -> Unit,
    private val ideasCatalogEmpty: Boolean,
    private val ideasToRenderBase: List<SpotkaIdeasClient.Idea>,
    private val ideasAcquisitionDone: Boolean,
    private val acquisitionSavingSurface: String?,
    private val onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    private val onAcquisitionDecline: (String, String) -> Unit,
    private val onAcquisitionDefer: (String, String) -> Unit,
    private val onAcquisitionTalkToFern: (String, String) -> Unit,
    ideasPersonalizedOnlyDelegate: MutableState<Boolean>,
    private val msgSearchFailed: String,
    ideaDeepLinkReasonDelegate: MutableState<String?>,
    selectedTabDelegate: MutableState<Int>,
    localFocusInvitationIdDelegate: MutableState<String?>,
    ideaSearchInFlightDelegate: MutableState<Boolean>,
    ideaQueryDelegate: MutableState<String>,
    ideasStateDelegate: MutableState<SpotkaIdeasClient.ListResponse?>,
    fernAvatarUrlDelegate: MutableState<String?>,
    signalGapSavingDelegate: MutableState<Boolean>,
    stateDelegate: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGenerationDelegate: MutableState<Int>,
    loadingDelegate: MutableState<Boolean>,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    rankingPollExhaustedDelegate: MutableState<Boolean>,
    matchGeneralLoadedDelegate: MutableState<Boolean>,
    matchGeneralErrorDelegate: MutableState<String?>,
    matchGeneralLoadingDelegate: MutableState<Boolean>,
    matchGeneralResultsDelegate: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGenerationDelegate: MutableIntState,
    pendingDeletionIdsDelegate: MutableState<Set<String>>,
    deletedInvitationIdsDelegate: MutableState<Set<String>>,
    ideasLoadGenerationDelegate: MutableState<Int>,
    ideasLoadingDelegate: MutableState<Boolean>,
    ideasRefreshingDelegate: MutableState<Boolean>,
    ideasErrorDelegate: MutableState<String?>,
    ideasBetaGatedDelegate: MutableState<Boolean>,
    ideasSearchingDelegate: MutableState<Boolean>,
    ideasRankPendingDelegate: MutableState<Boolean>,
    ideaGeneralLoadingDelegate: MutableState<Boolean>,
    private val onOpenProfileLocation: () -> Unit,
    ideasBusyIdDelegate: MutableState<String?>,
    private val ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    private val initialIdeasId: String?,
    private val ideaDeepLinkBringIntoView: BringIntoViewRequester,
    private val msgSignInAgain: String,
    private val msgUpdateFailed: String,
    private val wizardFinisher: EventWizardFinisher,
    private val invitationsListState: LazyListState,
    private val hideWhy: HideWhyController,
    private val context: Context,
    private val msgNoMapApp: String,
    ideasFullViewDelegate: MutableState<Boolean>,
    ideasCompactCollapseNonceDelegate: MutableState<Int>,
    private val msgLinkUnsafe: String,
    private val msgNoBrowser: String,
    private val moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    moreInfoClient: SpotkaMoreInfoClient,
    moreInfoOpenKeyDelegate: MutableState<String?>,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoDistanceSeqDelegate: MutableIntState,
    moreInfoDistanceDelegate: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    ideaResultsDelegate: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResultsDelegate: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideasConvertOverlayDelegate: MutableState<Boolean>,
    ideasFavoriteResortPendingDelegate: MutableState<Boolean>,
    matchesFavoriteResortPendingDelegate: MutableState<Boolean>,
    matchResultsDelegate: MutableState<List<SpotkaInvitationsClient.Match>?>,
    consumedFocusInvitationIdDelegate: MutableState<String?>,
    pinnedCreatedInvitationIdDelegate: MutableState<String?>,
    languageEditorDelegate: MutableState<SpotkaInvitationsClient.Invitation?>,
    costEditorDelegate: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTargetDelegate: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardSessionDelegate: MutableLongState,
    wizardThenInviteIdDelegate: MutableState<String?>,
    profileLanguageCodesDelegate: MutableState<List<String>>,
    wizardOpenedDraftDelegate: MutableState<EventWizard.Draft?>,
    wizardDraftCacheDelegate: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraftDelegate: MutableState<EventWizard.Draft?>,
    wizardStepsDelegate: MutableState<List<EventWizard.Step>>,
    wizardDirectModeDelegate: MutableState<Boolean>,
    wizardSkipKeysDelegate: MutableState<Set<String>>,
    wizardStepDelegate: MutableIntState,
    wizardErrorDelegate: MutableState<String?>,
    wizardSavingDelegate: MutableState<Boolean>,
    heroEditorDelegate: MutableState<SpotkaInvitationsClient.Invitation?>,
    heroEditorErrorDelegate: MutableState<String?>,
    heroBriefAttireDelegate: MutableState<String>,
    heroBriefSceneDelegate: MutableState<String>,
    heroBriefStyleDelegate: MutableState<String>,
    heroBriefFingerprintDelegate: MutableState<String?>,
    ideaHasMoreDelegate: MutableState<Boolean>,
    ideaBreadthDelegate: MutableState<Int>,
    ideaSearchErrorDelegate: MutableState<String?>,
    ideasFavoritesOnlyDelegate: MutableState<Boolean>,
    ideaGeneralLoadedDelegate: MutableState<Boolean>,
    ideaGeneralLoadGenerationDelegate: MutableState<Int>,
    ideaGeneralErrorDelegate: MutableState<String?>,
) : Function3<Any?, Any?, Any?, Any?> {
    // Constructor parameters declared without val are not properties, so each assignment in this
    // block stores a reference to the caller's object in a private field. No state is duplicated,
    // and this object and its creator keep sharing one holder each.
    private val moreInfoClient: SpotkaMoreInfoClient = moreInfoClient
    // Holds a non-null String, so the open entry is always some key string rather than null.
    // openMoreInfo writes the requested key here before any loading starts.
    private val moreInfoOpenKeyDelegate: MutableState<String?> = moreInfoOpenKeyDelegate
    // Snapshot map from String keys to Long values, passed unchanged to loadMoreInfo. Because it
    // is a SnapshotStateMap, composition that reads its entries recomposes when those entries
    // change.
    private val moreInfoAskedAt: SnapshotStateMap<String, Long> = moreInfoAskedAt
    // Int state kept beside the distance state below. openMoreInfo always passes the two together
    // to loadMoreInfo, so they travel as a pair.
    private val moreInfoDistanceSeqDelegate: MutableIntState = moreInfoDistanceSeqDelegate
    // Has two levels of null: the whole pair may be null, or a pair may carry a key with a null
    // DistanceContext. Readers must therefore check both before using a distance.
    private val moreInfoDistanceDelegate: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?> =
        moreInfoDistanceDelegate
    private val ideasPersonalizedOnlyDelegate: MutableState<Boolean> = ideasPersonalizedOnlyDelegate
    // The list is nullable, so null is a separate value from an empty list. Code reading it must
    // handle null before iterating.
    private val ideaResultsDelegate: MutableState<List<SpotkaIdeasClient.Idea>?> = ideaResultsDelegate
    private val ideaDeepLinkReasonDelegate: MutableState<String?> = ideaDeepLinkReasonDelegate
    // A plain MutableState<Int> boxes its Int, unlike the MutableIntState holders elsewhere in
    // this class. Both kinds are still read and written through value.
    private val selectedTabDelegate: MutableState<Int> = selectedTabDelegate
    private val localFocusInvitationIdDelegate: MutableState<String?> = localFocusInvitationIdDelegate
    private val ideaGeneralResultsDelegate: MutableState<List<SpotkaIdeasClient.Idea>> =
        ideaGeneralResultsDelegate
    private val ideasConvertOverlayDelegate: MutableState<Boolean> = ideasConvertOverlayDelegate
    private val ideaSearchInFlightDelegate: MutableState<Boolean> = ideaSearchInFlightDelegate
    private val ideaQueryDelegate: MutableState<String> = ideaQueryDelegate
    private val ideasStateDelegate: MutableState<SpotkaIdeasClient.ListResponse?> = ideasStateDelegate
    private val fernAvatarUrlDelegate: MutableState<String?> = fernAvatarUrlDelegate
    private val ideasFavoriteResortPendingDelegate: MutableState<Boolean> =
        ideasFavoriteResortPendingDelegate
    private val matchesFavoriteResortPendingDelegate: MutableState<Boolean> =
        matchesFavoriteResortPendingDelegate
    // Nullable list of matches, unlike matchGeneralResultsDelegate below. Null and an empty list
    // are therefore two distinct values here.
    private val matchResultsDelegate: MutableState<List<SpotkaInvitationsClient.Match>?> =
        matchResultsDelegate
    private val consumedFocusInvitationIdDelegate: MutableState<String?> =
        consumedFocusInvitationIdDelegate
    private val pinnedCreatedInvitationIdDelegate: MutableState<String?> =
        pinnedCreatedInvitationIdDelegate
    private val signalGapSavingDelegate: MutableState<Boolean> = signalGapSavingDelegate
    // Nullable response: null is a separate value from any StateResponse, so readers must handle
    // it before touching the response's fields.
    private val stateDelegate: MutableState<SpotkaInvitationsClient.StateResponse?> = stateDelegate
    private val loadGenerationDelegate: MutableState<Int> = loadGenerationDelegate
    private val loadingDelegate: MutableState<Boolean> = loadingDelegate
    private val refreshingDelegate: MutableState<Boolean> = refreshingDelegate
    private val errorDelegate: MutableState<String?> = errorDelegate
    private val rankingPollExhaustedDelegate: MutableState<Boolean> = rankingPollExhaustedDelegate
    private val matchGeneralLoadedDelegate: MutableState<Boolean> = matchGeneralLoadedDelegate
    private val matchGeneralErrorDelegate: MutableState<String?> = matchGeneralErrorDelegate
    private val matchGeneralLoadingDelegate: MutableState<Boolean> = matchGeneralLoadingDelegate
    // This list type is not nullable, so it can always be iterated without a null check. An
    // absence of results can only be an empty list.
    private val matchGeneralResultsDelegate: MutableState<List<SpotkaInvitationsClient.Match>> =
        matchGeneralResultsDelegate
    // MutableIntState stores its Int without boxing. It can be written through intValue or through
    // value, and readers of either see the same number.
    private val matchGeneralLoadGenerationDelegate: MutableIntState =
        matchGeneralLoadGenerationDelegate
    // Sets of nullable String, so null itself can be an element. A membership test with a null id
    // can therefore return true.
    private val pendingDeletionIdsDelegate: MutableState<Set<String>> = pendingDeletionIdsDelegate
    private val deletedInvitationIdsDelegate: MutableState<Set<String>> =
        deletedInvitationIdsDelegate
    // Each editor holder stores a nullable Invitation. A non-null value is one particular
    // invitation object, and writing null clears the holder.
    private val languageEditorDelegate: MutableState<SpotkaInvitationsClient.Invitation?> =
        languageEditorDelegate
    private val costEditorDelegate: MutableState<SpotkaInvitationsClient.Invitation?> = costEditorDelegate
    private val wizardTargetDelegate: MutableState<SpotkaInvitationsClient.Invitation?> = wizardTargetDelegate
    private val wizardThenInviteIdDelegate: MutableState<String?> = wizardThenInviteIdDelegate
    private val profileLanguageCodesDelegate: MutableState<List<String>> = profileLanguageCodesDelegate
    private val wizardOpenedDraftDelegate: MutableState<EventWizard.Draft?> = wizardOpenedDraftDelegate
    // Values are nullable, so a key mapped to null differs from a missing key. get returns null in
    // both cases, so containsKey is needed to tell them apart.
    private val wizardDraftCacheDelegate: MutableState<Map<String, EventWizard.Draft>> =
        wizardDraftCacheDelegate
    private val wizardDraftDelegate: MutableState<EventWizard.Draft?> = wizardDraftDelegate

    // The step list and the step number below are separate states. Changing one does not update
    // the other, so writers must keep them consistent themselves.
    private val wizardStepsDelegate: MutableState<List<EventWizard.Step>> = wizardStepsDelegate
    private val wizardDirectModeDelegate: MutableState<Boolean> = wizardDirectModeDelegate
    private val wizardSkipKeysDelegate: MutableState<Set<String>> = wizardSkipKeysDelegate
    // Int step state without boxing, alongside the Long wizard session state held as a constructor
    // property.
    private val wizardStepDelegate: MutableIntState = wizardStepDelegate
    private val wizardErrorDelegate: MutableState<String?> = wizardErrorDelegate
    private val wizardSavingDelegate: MutableState<Boolean> = wizardSavingDelegate
    private val heroEditorDelegate: MutableState<SpotkaInvitationsClient.Invitation?> = heroEditorDelegate
    private val heroEditorErrorDelegate: MutableState<String?> = heroEditorErrorDelegate
    private val heroBriefAttireDelegate: MutableState<String> = heroBriefAttireDelegate
    private val heroBriefSceneDelegate: MutableState<String> = heroBriefSceneDelegate
    private val heroBriefStyleDelegate: MutableState<String> = heroBriefStyleDelegate
    private val heroBriefFingerprintDelegate: MutableState<String?> = heroBriefFingerprintDelegate
    private val ideaHasMoreDelegate: MutableState<Boolean> = ideaHasMoreDelegate
    private val ideaBreadthDelegate: MutableState<Int> = ideaBreadthDelegate
    private val ideaSearchErrorDelegate: MutableState<String?> = ideaSearchErrorDelegate
    private val ideasFavoritesOnlyDelegate: MutableState<Boolean> = ideasFavoritesOnlyDelegate
    private val ideaGeneralLoadedDelegate: MutableState<Boolean> = ideaGeneralLoadedDelegate
    private val ideaGeneralLoadGenerationDelegate: MutableState<Int> = ideaGeneralLoadGenerationDelegate
    private val ideaGeneralErrorDelegate: MutableState<String?> = ideaGeneralErrorDelegate
    private val ideasLoadGenerationDelegate: MutableState<Int> = ideasLoadGenerationDelegate
    private val ideasLoadingDelegate: MutableState<Boolean> = ideasLoadingDelegate
    private val ideasRefreshingDelegate: MutableState<Boolean> = ideasRefreshingDelegate
    private val ideasErrorDelegate: MutableState<String?> = ideasErrorDelegate
    private val ideasBetaGatedDelegate: MutableState<Boolean> = ideasBetaGatedDelegate
    private val ideasSearchingDelegate: MutableState<Boolean> = ideasSearchingDelegate
    private val ideasRankPendingDelegate: MutableState<Boolean> = ideasRankPendingDelegate
    private val ideaGeneralLoadingDelegate: MutableState<Boolean> = ideaGeneralLoadingDelegate
    private val ideasBusyIdDelegate: MutableState<String?> = ideasBusyIdDelegate
    private val ideasFullViewDelegate: MutableState<Boolean> = ideasFullViewDelegate
    // Int counter held in a plain MutableState, so each write of a new number replaces the
    // previous one and notifies its readers.
    private val ideasCompactCollapseNonceDelegate: MutableState<Int> = ideasCompactCollapseNonceDelegate

    /**
     * Draws the ideas section into the column [p1] with the Composer [p2] and change bits [p3], as
     * Compose calls a column's content.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val content: @Composable ColumnScope.() -> Unit = {
            IdeasSectionContent(
                missingDeepLinkedIdea = missingDeepLinkedIdea.takeIf { it.isNotBlank() },
                client = client,
                ideasClient = ideasClient,
                prefs = prefs,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                topBarActions = topBarActions,
                copyStrings = copyStrings,
                alert = alert,
                scope = scope,
                context = context,
                initialIdeasId = initialIdeasId,
                matchLists = matchLists,
                loadGeneration = loadGenerationDelegate,
                state = stateDelegate,
                loading = loadingDelegate,
                refreshing = refreshingDelegate,
                error = errorDelegate,
                rankingPollExhausted = rankingPollExhaustedDelegate,
                matchGeneralLoaded = matchGeneralLoadedDelegate,
                matchGeneralError = matchGeneralErrorDelegate,
                matchGeneralLoading = matchGeneralLoadingDelegate,
                matchGeneralResults = matchGeneralResultsDelegate,
                matchGeneralLoadGeneration = matchGeneralLoadGenerationDelegate,
                ideasToRender = ideasToRender,
                ideasToRenderBase = ideasToRenderBase,
                facetIdeas = facetIdeas,
                ideasAfterDate = ideasAfterDate,
                showFavoritesOnly = showFavoritesOnly,
                dateFilterActive = dateFilterActive,
                showingIdeaSearch = showingIdeaSearch,
                hasIdeaStructuredFilters = hasIdeaStructuredFilters,
                ideasCatalogEmpty = ideasCatalogEmpty,
                ideasAcquisitionDone = ideasAcquisitionDone,
                ideasState = ideasStateDelegate,
                ideasLoadGeneration = ideasLoadGenerationDelegate,
                ideasLoading = ideasLoadingDelegate,
                ideasRefreshing = ideasRefreshingDelegate,
                ideasError = ideasErrorDelegate,
                ideaSearchInFlight = ideaSearchInFlightDelegate,
                ideasBetaGated = ideasBetaGatedDelegate,
                ideaQuery = ideaQueryDelegate,
                ideasPersonalizedOnly = ideasPersonalizedOnlyDelegate,
                ideasRankPending = ideasRankPendingDelegate,
                ideasSearching = ideasSearchingDelegate,
                ideaGeneralLoading = ideaGeneralLoadingDelegate,
                ideaDeepLinkReason = ideaDeepLinkReasonDelegate,
                ideaDeepLinkBringIntoView = ideaDeepLinkBringIntoView,
                pendingDeletionIds = pendingDeletionIdsDelegate,
                deletedInvitationIds = deletedInvitationIdsDelegate,
                signalGapSaving = signalGapSavingDelegate,
                fernAvatarUrl = fernAvatarUrlDelegate,
                ideasBusyId = ideasBusyIdDelegate,
                ideasAddedToCalendar = ideasAddedToCalendar,
                ideasCompactCollapseNonce = ideasCompactCollapseNonceDelegate,
                ideasFullView = ideasFullViewDelegate,
                moreInfoStacks = moreInfoStacks,
                selectedTab = selectedTabDelegate,
                localFocusInvitationId = localFocusInvitationIdDelegate,
                wizardSession = wizardSessionDelegate,
                wizardFinisher = wizardFinisher,
                invitationsListState = invitationsListState,
                hideWhy = hideWhy,
                rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                pollIntervalStartMs = pollIntervalStartMs,
                pollBudgetMs = pollBudgetMs,
                pollIntervalCapMs = pollIntervalCapMs,
                msgSignInAgain = msgSignInAgain,
                msgUpdateFailed = msgUpdateFailed,
                msgSearchFailed = msgSearchFailed,
                msgIdeasLoadSignIn = msgIdeasLoadSignIn,
                msgLoadFailed = msgLoadFailed,
                msgNoBrowser = msgNoBrowser,
                msgNoMapApp = msgNoMapApp,
                msgLinkUnsafe = msgLinkUnsafe,
                pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
                onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
                pendingAutoSearchIdeas = pendingAutoSearchIdeas,
                onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
                onStartInterestsInterview = onStartInterestsInterview,
                onOpenProfileLocation = onOpenProfileLocation,
                onAcquisitionAnswer = onAcquisitionAnswer,
                onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                onAcquisitionDefer = onAcquisitionDefer,
                onAcquisitionDecline = onAcquisitionDecline,
                acquisitionSavingSurface = acquisitionSavingSurface.orEmpty(),
                moreInfoClient = moreInfoClient,
                moreInfoOpenKey = moreInfoOpenKeyDelegate,
                moreInfoAskedAt = moreInfoAskedAt,
                moreInfoDistanceSeq = moreInfoDistanceSeqDelegate,
                moreInfoDistance = moreInfoDistanceDelegate,
                ideaResults = ideaResultsDelegate,
                ideaGeneralResults = ideaGeneralResultsDelegate,
                ideasConvertOverlay = ideasConvertOverlayDelegate,
                ideasFavoriteResortPending = ideasFavoriteResortPendingDelegate,
                matchesFavoriteResortPending = matchesFavoriteResortPendingDelegate,
                matchResults = matchResultsDelegate,
                consumedFocusInvitationId = consumedFocusInvitationIdDelegate,
                pinnedCreatedInvitationId = pinnedCreatedInvitationIdDelegate,
                languageEditor = languageEditorDelegate,
                costEditor = costEditorDelegate,
                wizardTarget = wizardTargetDelegate,
                wizardThenInviteId = wizardThenInviteIdDelegate,
                profileLanguageCodes = profileLanguageCodesDelegate,
                wizardOpenedDraft = wizardOpenedDraftDelegate,
                wizardDraftCache = wizardDraftCacheDelegate,
                wizardDraft = wizardDraftDelegate,
                wizardSteps = wizardStepsDelegate,
                wizardDirectMode = wizardDirectModeDelegate,
                wizardSkipKeys = wizardSkipKeysDelegate,
                wizardStep = wizardStepDelegate,
                wizardError = wizardErrorDelegate,
                wizardSaving = wizardSavingDelegate,
                heroEditor = heroEditorDelegate,
                heroEditorError = heroEditorErrorDelegate,
                heroBriefAttire = heroBriefAttireDelegate,
                heroBriefScene = heroBriefSceneDelegate,
                heroBriefStyle = heroBriefStyleDelegate,
                heroBriefFingerprint = heroBriefFingerprintDelegate,
                ideaHasMore = ideaHasMoreDelegate,
                ideaBreadth = ideaBreadthDelegate,
                ideaSearchError = ideaSearchErrorDelegate,
                ideasFavoritesOnly = ideasFavoritesOnlyDelegate,
                ideaGeneralLoaded = ideaGeneralLoadedDelegate,
                ideaGeneralLoadGeneration = ideaGeneralLoadGenerationDelegate,
                ideaGeneralError = ideaGeneralErrorDelegate,
            )(this)
        }
        @Suppress("UNCHECKED_CAST")
        (content as Function3<ColumnScope, Composer, Int, Unit>).invoke(p1 as ColumnScope, p2 as Composer, p3 as Int)
        return Unit
    }

    // Companion members have no instance, so these helpers cannot see the fields above and take
    // every value they use as a parameter. Callers must pass the same state holders to keep
    // sharing state with the screen.
    companion object {
        /**
         * Neither link helper inspects url itself. All handling happens in openExternalUrl, which
         * receives the alert controller, the context and both message strings alongside the URL.
         */
        private fun openLink(
            url: String,
            alert: DisappearingAlertController,
            msgLinkUnsafe: String,
            context: Context,
            msgNoBrowser: String,
        ) {
            // The URL is this method's first parameter but goes last in the call. openExternalUrl
            // takes the alert controller, the unsafe-link message, the context and the no-browser
            // message first.
            openExternalUrl(alert, msgLinkUnsafe, context, msgNoBrowser, url)
        }

        /**
         * Makes exactly the same call as openLink, with identical arguments in identical order.
         */
        private fun openOtherLink(
            url: String,
            alert: DisappearingAlertController,
            msgLinkUnsafe: String,
            context: Context,
            msgNoBrowser: String,
        ) {
            openExternalUrl(alert, msgLinkUnsafe, context, msgNoBrowser, url)
        }

        // Marks the card as the open more-info entry, then loads its cards in the background.
        private fun openMoreInfo(
            key: String,
            scope: CoroutineScope,
            moreInfoOpenKeyDelegate: MutableState<String?>,
            moreInfoAskedAt: SnapshotStateMap<String, Long>,
            moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
            prefs: SharedPreferences,
            moreInfoDistanceSeqDelegate: MutableIntState,
            moreInfoDistanceDelegate: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
            moreInfoClient: SpotkaMoreInfoClient,
            authToken: String,
            refreshAuthToken: suspend () -> String?,
        ) {
            // This is set synchronously, before the coroutine starts, so the open key has already
            // changed when this method returns. The load runs later on scope and may finish after
            // further calls have changed the key again.
            moreInfoOpenKeyDelegate.value = key
            // Each call launches its own coroutine and keeps no Job. Nothing here cancels a load
            // started by an earlier call, so several loads can be in flight at once.
            scope.launch {
                // Receives the captured authToken, the refreshAuthToken suspend function, the
                // scope it runs on and the same open-key state. It can therefore read which key is
                // open at any point while it works.
                refreshMoreInfoStackForKey(
                    key,
                    scope,
                    moreInfoAskedAt,
                    moreInfoStacks,
                    prefs,
                    moreInfoDistanceSeqDelegate,
                    moreInfoDistanceDelegate,
                    moreInfoClient,
                    authToken,
                    refreshAuthToken,
                    moreInfoOpenKeyDelegate,
                )
            }
        }
    }
}
