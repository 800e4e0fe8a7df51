/*
 * Holds process-wide flows that describe which calendar events the viewer has joined: an upcoming
 * count, the upcoming ids, a total joined count, and a refresh signal for the Calendar tab.
 * applyFromEvents rebuilds all three values from one event snapshot. It keeps joined rows that are
 * not past, collapses duplicate projections of the same invitation, and drops rows the viewer
 * hosts. clear resets everything. Pure helpers share the same joined and past rules to compute the
 * nav badge, the seen-ids preferences key and the next plan for the home screen.
 */
package com.peldanor.sponic.push

import com.peldanor.sponic.model.SpotkaTime
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.ui.screens.HomeNextPlan
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the viewer's **joined** calendar events for the Calendar tab and bottom-nav badge.
 * Cancelled events and declined invitations do not count as joined.
 */
object CalendarJoinedBus {
    /** Prefix of invitation-backed calendar row ids / external uids. */
    private const val INVITATION_UID_PREFIX = "spotka-invitation-"

    /**
     * Written both by set and by applyFromEvents, and both writers clamp to 0..99999.
     */
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    /** Ids of currently-upcoming joined rows (one per invitation). */
    private val _upcomingIds = MutableStateFlow<List<String>>(emptyList())
    val upcomingIds: StateFlow<List<String>> = _upcomingIds.asStateFlow()

    /** All joined rows (future + past). */
    private val _joinedCount = MutableStateFlow(0)
    val joinedCount: StateFlow<Int> = _joinedCount.asStateFlow()

    /**
     * With no replay, one extra buffer slot and DROP_OLDEST, tryEmit never suspends or fails, and
     * several requests made before a collector runs collapse into one pending signal; a collector
     * that subscribes later never sees earlier requests.
     */
    private val _refreshRequests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val refreshRequests: SharedFlow<Unit> = _refreshRequests.asSharedFlow()

    fun set(count: Int) {
        _count.value = count.coerceIn(0, 99999)
    }

    /**
     * Apply one calendar snapshot to the upcoming ids, the upcoming count and the joined count.
     */
    fun applyFromEvents(
        events: List<SpotkaCalendarClient.CalendarEvent>,
        viewerId: String?,
        now: Instant = Instant.now(),
    ) {
        // The ids are computed once, so the upcoming ids and the count published next always
        // agree.
        val upcoming = upcomingJoinedIds(events, viewerId, now)
        _upcomingIds.value = upcoming
        _count.value = upcoming.size.coerceIn(0, 99999)
        // Counted on raw rows, with no dedupe, no past filter and no host exclusion, so it can
        // exceed count; a guest projection and a hosted projection of one invite add 2 here.
        _joinedCount.value = countJoined(events, viewerId).coerceIn(0, 99999)
    }

    fun clear() {
        _count.value = 0
        _upcomingIds.value = emptyList()
        _joinedCount.value = 0
    }

    /**
     * Red nav-dot count for **not-yet-seen** upcoming joins: upcoming ids minus seen ids
     * (both trimmed, blanks ignored). Zero while the calendar is open.
     */
    fun navBadgeCount(
        upcomingIds: Collection<String>,
        calendarOpen: Boolean,
        seenIds: Collection<String>,
    ): Int {
        if (calendarOpen) return 0
        // Example: upcoming ["a", " b", ""] with seen ["a "] gives 1, because "a" is seen, " b"
        // trims to the unseen "b", and the blank id is skipped.
        val seen = seenIds.map { it.trim() }.filter { it.isNotEmpty() }.toHashSet()
        return upcomingIds.count { id ->
            val key = id.trim()
            key.isNotEmpty() && key !in seen
        }
    }

    /**
     * Deduped event ids for upcoming joins — one per invitation, never both a
     * guest projection and a hosted projection of the same invite.
     */
    fun upcomingJoinedIds(
        events: List<SpotkaCalendarClient.CalendarEvent>,
        viewerId: String?,
        now: Instant = Instant.now(),
    ): List<String> {
        // A null or blank viewer yields an empty list before any event is examined.
        val vid = viewerId?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        return events
            .filter { event ->
                !isPastCalendarEvent(event, now) && isJoinedCalendarEvent(event, vid)
            }
            .let { dedupeByInvitation(it) }
            // Rows the viewer hosts are left out.
            .filterNot { it.host_user_id?.trim() == vid }
            .mapNotNull { row -> row.id.trim().takeIf { it.isNotEmpty() } }
    }

    /** Stable invitation id for a calendar row (guest projection or hosted projection). */
    fun invitationIdOf(event: SpotkaCalendarClient.CalendarEvent): String {
        // An explicit invitation id takes priority over anything derived from uids.
        event.invitationId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Falls back to the row id when there is no external uid.
        val uid = event.external_uid?.trim().orEmpty().ifEmpty { event.id }
        // Example: "spotka-invitation-42" yields "42"; any other uid yields "", which
        // dedupeByInvitation treats as no invitation key.
        return if (uid.startsWith(INVITATION_UID_PREFIX)) {
            uid.removePrefix(INVITATION_UID_PREFIX)
        } else {
            ""
        }
    }

    /** Whether this row is a guest / hosted invitation projection. */
    private fun isInvitationProjection(event: SpotkaCalendarClient.CalendarEvent): Boolean {
        val projection = event.metadataString("projection")
        if (projection == "guest_invitation" || projection == "hosted_invitation") return true
        // Unlike invitationIdOf, the id and the external uid are checked untrimmed here.
        return event.id.startsWith(INVITATION_UID_PREFIX) ||
            event.external_uid.orEmpty().startsWith(INVITATION_UID_PREFIX)
    }

    /**
     * Score from 0 to 3, one point each for a location, a host name and a start time.
     */
    private fun rowRichness(event: SpotkaCalendarClient.CalendarEvent): Int {
        var score = 0
        if (!event.location_text.isNullOrBlank()) score++
        if (!event.host_name.isNullOrBlank()) score++
        if (event.starts_at.isNotBlank()) score++
        return score
    }

    /**
     * Picks between two rows of the same key: when only one is an invitation projection the
     * other row wins, otherwise the richer candidate replaces the current row.
     */
    private fun prefer(
        a: SpotkaCalendarClient.CalendarEvent,
        b: SpotkaCalendarClient.CalendarEvent,
    ): SpotkaCalendarClient.CalendarEvent {
        val aInv = isInvitationProjection(a)
        val bInv = isInvitationProjection(b)
        // When exactly one of the two rows is a projection, the row that is not a projection is
        // returned, whichever argument it is.
        if (aInv != bInv) return if (bInv) a else b
        // Ties keep a, so among equally rich rows the first one seen stays.
        return if (rowRichness(b) > rowRichness(a)) b else a
    }

    /**
     * Collapse rows for the same invite (keyed by invitation id, else by row id).
     * Rows with neither are dropped.
     */
    fun dedupeByInvitation(
        events: List<SpotkaCalendarClient.CalendarEvent>,
    ): List<SpotkaCalendarClient.CalendarEvent> {
        // The LinkedHashMap keeps the output in the order each key first appeared in the input.
        val byKey = LinkedHashMap<String, SpotkaCalendarClient.CalendarEvent>()
        for (event in events) {
            val inv = invitationIdOf(event)
            // The "id:" prefix keeps row-id keys from colliding with bare invitation ids.
            val key = inv.ifEmpty {
                val rowId = event.id.trim()
                if (rowId.isNotEmpty()) "id:$rowId" else ""
            }
            if (key.isEmpty()) continue
            val existing = byKey[key]
            byKey[key] = if (existing == null) event else prefer(existing, event)
        }
        return byKey.values.toList()
    }

    /** Ask the Calendar tab to soft-refresh. */
    fun requestRefresh() {
        _refreshRequests.tryEmit(Unit)
    }

    /** SharedPreferences key for calendar-nav "seen" ids (lowercased account). */
    fun seenPrefsKey(account: String): String {
        val lower = account.trim().lowercase()
        // Example: " Ab@X " gives "calendar_nav_seen_ids.ab@x"; a blank account gives "", which
        // callers must not use as a key.
        return if (lower.isEmpty()) "" else "calendar_nav_seen_ids.$lower"
    }

    /** Trimmed, non-blank seen ids; empty when nothing is stored. */
    fun parseSeenIds(raw: Set<String>?): Set<String> =
        raw?.mapNotNull { it.trim().takeIf { key -> key.isNotEmpty() } }?.toSet() ?: emptySet()

    /** Upcoming joined invitations; past joined events do not count. */
    fun countUpcomingJoined(
        events: List<SpotkaCalendarClient.CalendarEvent>,
        viewerId: String?,
        now: Instant = Instant.now(),
    ): Int {
        // Matches the count that applyFromEvents publishes, but without the clamp.
        return upcomingJoinedIds(events, viewerId, now).size
    }

    /** All joined calendar rows for the viewer. */
    fun countJoined(
        events: List<SpotkaCalendarClient.CalendarEvent>,
        viewerId: String?,
    ): Int {
        // Counts every joined row, past or future, without dedupe.
        val vid = viewerId?.trim()?.takeIf { it.isNotEmpty() } ?: return 0
        return events.count { event -> isJoinedCalendarEvent(event, vid) }
    }

    /**
     * Picks the joined, non-draft event with the earliest start strictly after now. Unlike
     * upcomingJoinedIds, this method does not dedupe, keeps hosted rows (and flags them through
     * isHost), and ignores end times and the two-hour grace window.
     */
    fun nextUpcomingJoined(
        events: List<SpotkaCalendarClient.CalendarEvent>,
        viewerId: String?,
        now: Instant = Instant.now(),
    ): HomeNextPlan? {
        val vid = viewerId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val joined = events
            .filter { event -> isJoinedCalendarEvent(event, vid) }
            .filter { event -> !event.isDraft() }
        val next = joined
            .mapNotNull { event ->
                val instant = runCatching { Instant.parse(event.starts_at) }.getOrNull()
                    ?.takeIf { it.isAfter(now) }
                    ?: return@mapNotNull null
                instant to event
            }
            .minByOrNull { it.first }
            ?.second
            ?: return null
        return HomeNextPlan(
            id = next.id,
            title = next.title,
            startsAt = next.starts_at,
            isHost = next.host_user_id?.trim() == vid,
            invitationId = next.invitationId,
            locationText = next.location_text,
            imageUrl = next.hero_image_url,
        )
    }

    fun isJoinedCalendarEvent(
        event: SpotkaCalendarClient.CalendarEvent,
        viewerId: String,
    ): Boolean {
        // A cancelled status, matched case-insensitively, overrides both participation and
        // hosting.
        if (event.status.equals("cancelled", ignoreCase = true)) return false
        val participant = event.participants.firstOrNull { it.app_user_id == viewerId }
        // The viewer's own participant entry decides the result: any response other than "no"
        // (case-insensitive) counts as joined, so a host listed with "no" is not joined.
        if (participant != null) return !participant.response.equals("no", ignoreCase = true)
        // The host id is compared exactly, without trimming, while callers pass an already-trimmed
        // viewer id.
        return event.host_user_id == viewerId
    }

    /**
     * Calendar / history bucket: an event counts as past two hours after it ends
     * (or starts, when no end is known). Unparseable times are never past.
     */
    fun isPastCalendarEvent(event: SpotkaCalendarClient.CalendarEvent, now: Instant): Boolean {
        // Example: an event ending at 10:00 becomes past at exactly 12:00, because reaching the
        // grace boundary is not "before" it.
        val end = parseInstant(event.ends_at) ?: parseInstant(event.starts_at) ?: return false
        // Grace window keeps an in-progress or just-ended event visible briefly.
        return !now.isBefore(end.plus(Duration.ofHours(2)))
    }

    /**
     * All parsing for the past check goes through SpotkaTime, so its accepted formats decide what
     * counts as unparseable.
     */
    private fun parseInstant(raw: String?): Instant? = SpotkaTime.parseInstant(raw)
}
