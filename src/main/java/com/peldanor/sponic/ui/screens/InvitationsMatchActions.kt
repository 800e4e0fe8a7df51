/*
 * What the matches and plans sections do with a card: list merging and ordering, labels for time
 * and place, the join capability of a shared link, favorites, hiding a card with its undo, passing,
 * widening a search, impressions and opening maps. Every action works on the screen's state holders
 * passed in, and network calls retry once with a refreshed session.
 */
package com.peldanor.sponic.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.SpotkaTime
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.InvitationImpressionsClient
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Favorites first, the rest in their current order. */
internal fun matchesFavoritesFirst(matches: List<SpotkaInvitationsClient.Match>): List<SpotkaInvitationsClient.Match> =
    matches.sortedBy { if (it.is_favorite) 0 else 1 }

/** Favorites first, the rest in their current order. */
internal fun ideasFavoritesFirst(ideas: List<SpotkaIdeasClient.Idea>): List<SpotkaIdeasClient.Idea> =
    ideas.sortedBy { if (it.is_favorite) 0 else 1 }

/** The personalized feed first, then the general cards it does not already hold. */
internal fun mergePersonalizedWithGeneralMatches(
    personalized: List<SpotkaInvitationsClient.Match>,
    general: List<SpotkaInvitationsClient.Match>,
): List<SpotkaInvitationsClient.Match> {
    val seen = personalized.map { it.invitation_id }.toSet()
    return personalized + general.filter { it.invitation_id !in seen }
}

/**
 * In personalized-only mode, whether the general cards stand in for a feed that has no ranked card
 * yet: only once they are loaded and non-empty, and never when ranked cards exist or the member
 * asked for general cards anyway.
 */
internal fun shouldUseProvisionalGeneralMatches(
    personalizedOnly: Boolean,
    hasRankedCards: Boolean,
    generalCount: Int,
    searching: Boolean,
    generalLoaded: Boolean,
): Boolean = personalizedOnly && !hasRankedCards && generalCount > 0 && !searching && generalLoaded

/** True once the event's end (or, without one, its start) lies in the past. */
internal fun invitationIsOver(match: SpotkaInvitationsClient.Match, now: Instant = Instant.now()): Boolean {
    val end = SpotkaTime.parseInstant(match.event_ends_at) ?: SpotkaTime.parseInstant(match.event_starts_at) ?: return false
    return end.isBefore(now)
}

/** Records which cards the feed showed. */
internal fun reportShownMatches(shown: List<SpotkaInvitationsClient.Match>, canRespond: Boolean) {
    Analytics.capture(
        "invitation_matches_shown",
        mapOf(
            "count" to shown.size,
            "can_respond" to canRespond,
            "invitation_ids" to shown.take(20).joinToString(",") { it.invitation_id },
        ),
    )
}

/**
 * Counts a card's impression on [surface]: the card reports itself visible while it has a visible
 * area in the window, and hidden when it leaves the screen or the composition.
 */
internal fun impressionModifier(
    authToken: String?,
    invitationId: String,
    surface: String,
    isViewersOwnCard: Boolean,
): Modifier = Modifier.composed {
    DisposableEffect(invitationId, surface) {
        onDispose { InvitationImpressionsClient.shared.onCardHidden(invitationId, surface) }
    }
    Modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        if (coordinates.isAttached && bounds.width > 0f && bounds.height > 0f) {
            InvitationImpressionsClient.shared.onCardVisible(authToken, invitationId, surface, isViewersOwnCard)
        } else {
            InvitationImpressionsClient.shared.onCardHidden(invitationId, surface)
        }
    }
}

/**
 * The shared-link capability a join carries: the card's own kind and ref, or, for the event the
 * screen was opened on from a shared link, the link's kind and ref.
 */
internal fun sharedCapabilityForJoin(
    matchKind: String?,
    matchRef: String?,
    screenKind: String?,
    screenRef: String?,
    fullScreenEventId: String?,
    invitationId: String,
): Pair<String, String>? = when {
    !matchKind.isNullOrBlank() && !matchRef.isNullOrBlank() -> matchKind to matchRef
    !screenKind.isNullOrBlank() && !screenRef.isNullOrBlank() && fullScreenEventId == invitationId -> screenKind to screenRef
    else -> null
}

private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
private val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

/** "Sat 14 Jun, 18:00–20:00" in Warsaw time, or null without a parseable start. */
internal fun formatFixedEventWhen(startsAt: String?, endsAt: String?): String? {
    val start = SpotkaTime.parseZoned(startsAt) ?: return null
    val end = SpotkaTime.parseZoned(endsAt)
    val clock = if (end != null && end.toLocalDate() == start.toLocalDate()) {
        "${CLOCK_FORMAT.format(start)}–${CLOCK_FORMAT.format(end)}"
    } else {
        CLOCK_FORMAT.format(start)
    }
    return "${DAY_FORMAT.format(start)}, $clock"
}

/** The first time window ("Sat 10:30–13:00", or its date when set) and how many more there are. */
internal fun compactWindowLabel(windows: List<SpotkaInvitationsClient.TimeWindow>?): String? {
    val first = windows?.firstOrNull() ?: return null
    val day = first.date?.takeIf { it.isNotBlank() }?.let { raw ->
        runCatching { DAY_FORMAT.format(java.time.LocalDate.parse(raw)) }.getOrNull()
    } ?: java.time.DayOfWeek.of(EventWizard.clampDow(first.dow)).getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
    val clock = listOf(first.start, first.end).filter { it.isNotBlank() }.joinToString("–")
    val more = (windows.size - 1).takeIf { it > 0 }?.let { " +$it" }.orEmpty()
    return listOf(day, clock).filter { it.isNotBlank() }.joinToString(" ") + more
}

/** "Name, District", either part alone, or "" for no place. */
internal fun formatLocationLabel(candidate: SpotkaInvitationsClient.LocationCandidate?): String =
    listOfNotNull(candidate?.name?.trim(), candidate?.district?.trim()).filter { it.isNotEmpty() }.distinct().joinToString(", ")

/** Opens the place in a map app, or alerts [msgNoMapApp] when none can open it. */
internal fun openMaps(
    context: Context,
    alert: DisappearingAlertController,
    msgNoMapApp: String,
    candidate: SpotkaInvitationsClient.LocationCandidate,
) {
    val uri = candidate.maps_url?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        ?: EventWizard.finiteCoordPair(candidate.lat, candidate.lng)?.let { (lat, lng) ->
            Uri.parse("geo:$lat,$lng?q=" + Uri.encode("$lat,$lng(${candidate.name.orEmpty()})"))
        }
        ?: candidate.name?.takeIf { it.isNotBlank() }?.let { Uri.parse("geo:0,0?q=" + Uri.encode(formatLocationLabel(candidate))) }
    if (uri == null) {
        alert(msgNoMapApp)
        return
    }
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        alert(msgNoMapApp)
    }
}

/** Removes an answered card from every match list and from the cached state. */
internal fun dropAnsweredMatch(
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    invitationId: String,
) {
    state.value?.let { current ->
        val next = current.copy(matches = current.matches.filter { it.invitation_id != invitationId })
        state.value = next
        SpotkaInvitationsStateCache.write(prefs, cacheUserId(prefs), topBarActions?.language?.code ?: "en", next)
    }
    matchResults.value = matchResults.value?.filter { it.invitation_id != invitationId }
    matchGeneralResults.value = matchGeneralResults.value.filter { it.invitation_id != invitationId }
}

/**
 * After a card was hidden: offers Undo (withdraw_interest, then the card returns to the feed) and,
 * for a pass, "Why?" which opens the reason sheet for that card.
 */
internal fun showHiddenEventUndo(
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    expiredMessage: String,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    hideWhy: HideWhyController?,
    invitation: SpotkaInvitationsClient.Match,
    mutationState: String?,
) {
    val message = copyText(copyStrings, "mobile.invitations.hidden", fallback = "Hidden from your events.")
    val undoLabel = copyText(copyStrings, "mobile.common.undo", fallback = "Undo")
    val undo: () -> Unit = {
        scope.launch {
            busyId.value = invitation.invitation_id
            val result = callWithRefresh(authToken, refreshAuthToken) { token -> client.withdraw(token, invitation.invitation_id) }
            busyId.value = null
            when (result) {
                is SpotkaInvitationsClient.Result.Ok -> {
                    val restored = invitation.copy(viewer_interest_state = null)
                    state.value?.let { s ->
                        if (s.matches.none { it.invitation_id == restored.invitation_id }) {
                            val next = s.copy(matches = listOf(restored) + s.matches)
                            state.value = next
                            SpotkaInvitationsStateCache.write(prefs, cacheUserId(prefs), topBarActions?.language?.code ?: "en", next)
                        }
                    }
                    matchResults.value = matchResults.value?.let { list ->
                        if (list.none { it.invitation_id == restored.invitation_id }) listOf(restored) + list else list
                    }
                    if (matchGeneralResults.value.none { it.invitation_id == restored.invitation_id }) {
                        matchGeneralResults.value = listOf(restored) + matchGeneralResults.value
                    }
                }
                is SpotkaInvitationsClient.Result.Error -> alert(errorText(copyStrings, result.errorCode, result.message))
                null -> alert(expiredMessage)
            }
        }
    }
    if (hideWhy != null && hideWhyOfferedForPass(mutationState)) {
        alert.show(
            message, undoLabel, undo,
            copyText(copyStrings, "mobile.invitations.hide_why.cta", fallback = "Tell us why"),
            { hideWhy.target = HideWhyTarget.Invite(invitation.invitation_id) },
        )
    } else {
        alert.show(message, undoLabel, undo)
    }
}

/** Hides a card from the feed after it was passed: the card goes and an undo is offered. */
internal suspend fun hideMatchFromFeed(
    match: SpotkaInvitationsClient.Match,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    hideWhy: HideWhyController?,
    mutationData: SpotkaInvitationsClient.MutationData? = null,
) = handleMutationData(
    match, state, prefs, topBarActions, matchResults, matchGeneralResults, copyStrings, alert, scope, busyId,
    msgSignInAgain, client, authToken, refreshAuthToken, hideWhy, mutationData,
)

/** The pass request for a card, with the typed feedback and the rank run it was shown in. */
internal suspend fun recordMatchDismissal(
    client: SpotkaInvitationsClient,
    match: SpotkaInvitationsClient.Match,
    rankRunId: String?,
    feedback: SnapshotStateMap<String, String>,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    passMatch(client, match, rankRunId, feedback, token)

/** Writes a favorite flag into every list that holds the card. */
internal fun applyMatchFavoritePatch(
    invitationId: String,
    favorite: Boolean,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
) {
    fun patch(list: List<SpotkaInvitationsClient.Match>) =
        list.map { if (it.invitation_id == invitationId) it.copy(is_favorite = favorite) else it }
    state.value?.let { s -> state.value = s.copy(matches = patch(s.matches)) }
    matchResults.value = matchResults.value?.let(::patch)
    matchGeneralResults.value = patch(matchGeneralResults.value)
}

/** Toggles a card's favorite; the lists re-sort on the next scroll. */
internal fun onMatchFavoriteToggle(
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    alert: DisappearingAlertController,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    matchesFavoriteResortPending: MutableState<Boolean>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    copyStrings: Map<String, String>,
    match: SpotkaInvitationsClient.Match,
) {
    scope.launch {
        busyId.value = match.invitation_id
        val result = callWithRefresh(authToken, refreshAuthToken) { token ->
            setFavoriteResult(token, client, match.invitation_id, match.is_favorite)
        }
        busyId.value = null
        when (result) {
            is SpotkaInvitationsClient.Result.Ok -> {
                val favorite = result.data.is_favorite ?: !match.is_favorite
                applyMatchFavoritePatch(match.invitation_id, favorite, state, matchResults, matchGeneralResults)
                state.value?.let { SpotkaInvitationsStateCache.write(prefs, cacheUserId(prefs), topBarActions?.language?.code ?: "en", it) }
                matchesFavoriteResortPending.value = true
            }
            is SpotkaInvitationsClient.Result.Error -> alert(errorText(copyStrings, result.errorCode, result.message))
            null -> alert(msgSignInAgain)
        }
    }
}

/** A member's answer to "why was this picked for me". */
internal suspend fun sendClaimFeedback(
    direction: String,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    onDone: (Boolean, Int?, String?) -> Unit,
    client: SpotkaInvitationsClient,
    match: SpotkaInvitationsClient.Match,
    factor: String,
    subtype: String,
    claimKey: String,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
) = saveSelectionReason(client, match, factor, subtype, direction, claimKey, authToken, refreshAuthToken, copyStrings, alert, onDone)

/** "Load more" of a search: the same query one breadth step wider. */
internal suspend fun loadMoreMatchSearch(
    matchBreadth: MutableState<Int>,
    matchLists: MatchListFreshness,
    matchQuery: MutableState<String>,
    matchSearchRuns: MutableState<Int>,
    matchSearchInFlight: MutableState<Boolean>,
    matchSearchError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchHasMore: MutableState<Boolean>,
) = expandMatchBreadth(
    matchLists, matchQuery, matchSearchRuns, matchSearchInFlight, matchBreadth, matchSearchError, client, authToken,
    refreshAuthToken, state, matchGeneralResults, matchResults, matchHasMore,
)

/** Turns personalized-only off and loads the general list. */
internal fun revealNonPersonalizedMatches(
    scope: CoroutineScope,
    matchesPersonalizedOnly: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralLoadGeneration: MutableIntState,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
) {
    matchesPersonalizedOnly.value = false
    scope.launch {
        loadGeneralMatches(
            copyStrings, matchLists, matchGeneralLoading, matchGeneralLoadGeneration, matchGeneralLoaded,
            matchGeneralError, client, authToken, refreshAuthToken, matchGeneralResults,
        )
    }
}

/** The message for an external invite token that can't be used. */
internal fun externalAcceptMessage(copyStrings: Map<String, String>, errorCode: String?): String = when (errorCode) {
    "external_invite_not_found", "invitation_not_found" ->
        copyText(copyStrings, "mobile.invitations.external.accept.not_found", fallback = "This invite link is no longer valid.")
    "external_invite_revoked" ->
        copyText(copyStrings, "mobile.invitations.external.accept.revoked", fallback = "The host withdrew this invite.")
    "external_invite_claimed" ->
        copyText(copyStrings, "mobile.invitations.external.accept.claimed", fallback = "This invite was already used by another account.")
    "event_over" -> copyText(copyStrings, "mobile.invitations.join.event_over", fallback = "This event has already ended.")
    else -> copyText(copyStrings, "mobile.invitations.external.accept.failed", fallback = "Couldn't open this invite. Try again.")
}

/** Why a held seat is not confirmed yet, or null for a confirmed seat. */
internal fun heldSeatStatusLabel(seatPendingReason: String?, copyStrings: Map<String, String>): String? = when (seatPendingReason) {
    "host_approval" -> copyText(copyStrings, "mobile.invitations.seat.host_approval", fallback = "Waiting for the host to confirm your seat.")
    "event_full" -> copyText(copyStrings, "mobile.invitations.seat.event_full", fallback = "The event is full; you're next in line.")
    null, "" -> null
    else -> copyText(copyStrings, "mobile.invitations.seat.pending", fallback = "Your seat is not confirmed yet.")
}

/** The label of a plan's share action, matching [guestShareAction]. */
internal fun guestShareLabel(copyStrings: Map<String, String>, row: SpotkaInvitationsClient.MyInterest): String? = when {
    row.seat_pending_reason == "host_approval" -> copyText(copyStrings, "mobile.invitations.message_host", fallback = "Message the host")
    !row.public_share_url.isNullOrBlank() -> copyText(copyStrings, "mobile.invitations.external.share", fallback = "Share invitation")
    else -> null
}

/**
 * A plan's share action: while the host still has to approve the seat, a message to the host;
 * otherwise the event's public link through the share sheet.
 */
internal fun guestShareAction(
    copyStrings: Map<String, String>,
    context: Context,
    alert: DisappearingAlertController,
    messageHostText: MutableState<String>,
    messageHostError: MutableState<String?>,
    messageHostTarget: MutableState<MessageHostTarget?>,
    row: SpotkaInvitationsClient.MyInterest,
): (() -> Unit)? = when {
    row.seat_pending_reason == "host_approval" -> {
        {
            messageHostText.value = ""
            messageHostError.value = null
            messageHostTarget.value = MessageHostTarget(row.invitation_id, row.title)
        }
    }
    !row.public_share_url.isNullOrBlank() -> {
        {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, listOf(row.title, row.public_share_url).filter { !it.isNullOrBlank() }.joinToString("\n"))
            try {
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                alert(copyText(copyStrings, "mobile.invitations.share_failed", fallback = "Couldn't open sharing."))
            }
        }
    }
    else -> null
}
