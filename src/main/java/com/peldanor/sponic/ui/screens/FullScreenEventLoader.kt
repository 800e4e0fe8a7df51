/*
 * Decides what backs the full-screen event view for one invitation id. It uses an entry already in
 * a loaded list, a card found by loading general matches or a public by-id lookup, or a fetched
 * event outline. Each call reads the passed Compose state holders, may return early, and expects
 * to be called again as that state changes. Two generation counters let a later call invalidate
 * the awaited work of an earlier one, and pending and owner ids record which id a write belongs
 * to. publicDetailAttemptedIds persists across calls and limits the public lookup to one attempt
 * per id.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient

import io.sentry.android.core.SentryLogcatAdapter

import java.util.concurrent.CancellationException

/**
 * Every result is written into the passed state holders rather than returned, so callers read
 * eventOutline, its flags and matchGeneralResults afterwards.
 */
internal suspend fun loadFullScreenEvent(
    fullScreenEvent: String?,
    publicDetailAttemptedIds: MutableSet<String>,
    fullScreenEventId: String?,
    onCloseFullScreenEvent: () -> Unit,
    eventOutline: MutableState<SpotkaInvitationsClient.EventOutlineData?>,
    eventOutlineFailed: MutableState<Boolean>,
    eventOutlineLoading: MutableState<Boolean>,
    eventOutlineForId: MutableState<String?>,
    publicDetailLastTargetId: MutableState<String?>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    eventOutlineGeneration: MutableState<Int>,
    publicDetailGeneration: MutableState<Int>,
    publicDetailPendingId: MutableState<String?>,
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralLoadGeneration: MutableIntState,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    sharedFocusInvitationId: MutableState<String?>,
    sharedFocusTab: MutableIntState,
    selectedTab: MutableState<Int>,
) {
    // A null id means no event is open, which is handled by the reset below.
    val id = fullScreenEvent
    // No event open: reset all outline state.
    if (id == null) {
        eventOutline.value = null
        eventOutlineFailed.value = false
        eventOutlineLoading.value = false
        eventOutlineForId.value = null
        publicDetailLastTargetId.value = null
        return
    }
    // A new target id re-arms its one-shot public-detail lookup.
    if (publicDetailLastTargetId.value != id) {
        publicDetailLastTargetId.value = id
        // Example: open A (lookup succeeds, A is recorded), open B, then reopen A. A is removed
        // from the set again, so its lookup runs once more.
        publicDetailAttemptedIds.remove(id)
    }

    // While state is absent, loading or refreshing, the lists can't be trusted, so the call exits
    // without touching outline state and relies on a later call.
    val data = state.value ?: return
    if (loading.value || refreshing.value) return

    // Already present in one of the loaded lists (invited, interest, match, general):
    // no outline fetch is needed.
    val inAnyList = data.my_invitations.any { it.id == id } ||
        (data.my_interests ?: emptyList()).any { it.invitation_id == id } ||
        (data.invited ?: emptyList()).any { it.invitation_id == id } ||
        data.matches.any { it.invitation_id == id } ||
        (matchResults.value ?: emptyList()).any { it.invitation_id == id } ||
        (matchGeneralResults.value ?: emptyList()).any { it.invitation_id == id }
    if (inAnyList) {
        // Bump the generation so any in-flight outline fetch is discarded, and clear the outline state.
        eventOutlineGeneration.value = eventOutlineGeneration.value + 1
        eventOutline.value = null
        eventOutlineFailed.value = false
        eventOutlineLoading.value = false
        eventOutlineForId.value = null
        return
    }

    // Not in any list: once per id, load the general-match list and then resolve the invitation
    // by id. The pending id marks the lookup as in progress.
    if (!publicDetailAttemptedIds.contains(id)) {
        // Bump first, then snapshot, so any call that starts a newer lookup makes this one's
        // checks after each suspension fail.
        publicDetailGeneration.value = publicDetailGeneration.value + 1
        val myPublicDetailGeneration = publicDetailGeneration.value
        publicDetailPendingId.value = id
        try {
            // Suspends while the shared general-match list loads through its own loading,
            // generation and error holders.
            loadGeneralMatches(
                copyStrings = copyStrings,
                matchLists = matchLists,
                matchGeneralLoading = matchGeneralLoading,
                matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                matchGeneralLoaded = matchGeneralLoaded,
                matchGeneralError = matchGeneralError,
                client = client,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                matchGeneralResults = matchGeneralResults,
            )
            // A newer lookup or a different fullScreenEventId means this call no longer owns the
            // result, so it stops without writing.
            if (publicDetailGeneration.value != myPublicDetailGeneration) return
            if (fullScreenEventId != id) return
            // The general-match list now contains this event: skip the by-id lookup.
            if ((matchGeneralResults.value ?: emptyList()).any { it.invitation_id == id }) {
                eventOutline.value = null
                eventOutlineFailed.value = false
                eventOutlineLoading.value = false
                eventOutlineForId.value = null
                return
            }
            // A null result here falls through the when below without marking the id as attempted.
            val result = callWithRefresh(authToken, refreshAuthToken) {
                publicInvitationResult(client, id, it)
            }
            if (publicDetailGeneration.value != myPublicDetailGeneration) return
            if (fullScreenEventId != id) return
            // Only a non-null result records the attempt, so a null result leaves the id eligible
            // for another lookup on a later call.
            if (result != null) publicDetailAttemptedIds.add(id)
            when (result) {
                is SpotkaInvitationsClient.Result.Ok -> {
                    // Prepend the resolved card to the general matches, replacing any entry with the same id.
                    val invitation = result.data.data?.invitation
                    // The id check keeps a card for a different invitation out of the list.
                    if (invitation != null && invitation.invitation_id == id) {
                        // Example: the list is [B, A] and A resolves, so the list becomes [A, B]
                        // with no duplicate A.
                        matchGeneralResults.value = listOf(invitation) +
                            (matchGeneralResults.value ?: emptyList())
                                .filter { it.invitation_id != invitation.invitation_id }
                        // The card now renders from the list; clear the outline state.
                        eventOutline.value = null
                        eventOutlineFailed.value = false
                        eventOutlineLoading.value = false
                        eventOutlineForId.value = null
                        return
                    }
                    // No matching card: fall through to the outline fetch.
                }
                is SpotkaInvitationsClient.Result.Error -> {
                    // The viewer owns this invitation: focus it on the first tab and close the full-screen view.
                    if (result.errorCode == "owned_by_viewer") {
                        sharedFocusInvitationId.value = id
                        sharedFocusTab.intValue = 0
                        selectedTab.value = 0
                        onCloseFullScreenEvent()
                        return
                    }
                }
                // A null result also falls through to the outline fetch.
                null -> {}
            }
        } finally {
            // This runs on every exit, including return and cancellation. A newer lookup may have
            // set its own pending id, and that id is left in place.
            if (publicDetailGeneration.value == myPublicDetailGeneration && publicDetailPendingId.value == id) {
                publicDetailPendingId.value = null
            }
        }
    }

    // Fall back to fetching the event outline, unless it is already loaded or failed for this id.
    val generation = eventOutlineGeneration.value + 1
    // eventOutlineForId stays set after a finished fetch, so a loaded or failed outline for this
    // id is not fetched again.
    if (eventOutlineForId.value == id &&
        (eventOutline.value != null || eventOutlineFailed.value)
    ) {
        return
    }
    eventOutlineGeneration.value = generation
    // Mark this id as the owner of the outline fetch before awaiting.
    eventOutlineForId.value = id
    eventOutlineLoading.value = true
    eventOutlineFailed.value = false
    eventOutline.value = null
    // Reset the loading state only if no newer fetch has started since.
    fun clearIfStillOwned() {
        if (eventOutlineGeneration.value == generation) {
            eventOutlineLoading.value = false
            // Clear the owner only if it still belongs to this id.
            if (eventOutlineForId.value == id) eventOutlineForId.value = null
        }
    }
    try {
        @Suppress("TooGenericExceptionCaught")
        val result: SpotkaInvitationsClient.Result<SpotkaInvitationsClient.EventOutlineResponse>? =
            callWithRefresh(authToken, refreshAuthToken) {
                eventOutlineResult(client, id, it)
            }
        // A newer fetch has taken over, so every state holder is left for it.
        if (eventOutlineGeneration.value != generation) return
        // The open event changed while fetching: drop the result.
        if (fullScreenEventId != id) {
            clearIfStillOwned()
            return
        }
        when (result) {
            is SpotkaInvitationsClient.Result.Ok -> {
                val body = result.data
                val payload = body.data
                // An Ok response without a payload is treated the same as a failure.
                if (payload == null) {
                    eventOutlineFailed.value = true
                    eventOutline.value = null
                } else {
                    eventOutline.value = payload
                    eventOutlineFailed.value = false
                }
            }
            is SpotkaInvitationsClient.Result.Error, null -> {
                eventOutline.value = null
                eventOutlineFailed.value = true
            }
        }
        // eventOutlineForId is left as id, which is what lets the check at the top skip a refetch.
        eventOutlineLoading.value = false
    } catch (ce: CancellationException) {
        // In kotlinx.coroutines, CancellationException is an alias of this java.util.concurrent
        // type, so coroutine cancellation is caught here.
        clearIfStillOwned()
        // Cooperative cancellation — must propagate so the structured tree unwinds.
        throw ce
    } catch (t: Exception) {
        // An unexpected exception is logged and recorded as a failed fetch instead of escaping.
        SentryLogcatAdapter.w("InvitationsScreen", "event outline fetch threw unexpectedly", t)
        // The exception may arrive after the open event changed, so the failure is recorded only
        // when fullScreenEventId still equals id.
        val sameId = fullScreenEventId == id
        // When a newer fetch exists, nothing is written and the newer fetch keeps its state.
        if (eventOutlineGeneration.value == generation) {
            if (sameId) {
                eventOutline.value = null
                // Keep this id as owner so the failed state is not refetched.
                eventOutlineForId.value = id
                eventOutlineFailed.value = true
                eventOutlineLoading.value = false
            } else {
                // For a different id, the loading flag and owner are released instead of recording
                // a failure that does not belong to it.
                clearIfStillOwned()
            }
        }
    }
}
