/*
 * Orders page loads and confirmed joins on one shared counter, so stale responses are dropped and
 * a fresh join survives an older load. A caller takes a ticket from start before issuing a load,
 * then passes that ticket, its lane and the response to land. confirmJoin stamps a join with the
 * next counter value, and forgetJoin drops it. land compares the load's ticket with the newest
 * ticket admitted for its lane and with each stamped join.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * Drop an in-flight page load that was superseded before it landed: [land] admits only the newest
 * ticket per lane, so a slower older response cannot overwrite a newer list.
 *
 * Also keeps a just-confirmed join patched in when a load was issued BEFORE the join yet lands
 * AFTER [confirmJoin]: while that load still carries the row outside a held seat, the confirmed
 * state is applied on top of it.
 */
class MatchListFreshness {
    enum class Lane { SEARCH, BROWSE }

    /**
     * Loads and joins share this counter, so any two tickets are distinct and strictly ordered.
     */
    private var clock = 0L
    /**
     * Keyed by trimmed id; confirming the same id again replaces the entry with a newer ticket.
     */
    private val joined = HashMap<String, Join>()
    /**
     * Newest admitted ticket per lane, indexed by ordinal; 0 admits any first ticket.
     */
    private val landed = LongArray(Lane.values().size) { 0L }

    private class Join(val ticket: Long, val state: String?)

    /** Issues the ticket for a new load. */
    fun start(): Long {
        clock++
        return clock
    }

    /**
     * Blank ids are ignored without advancing the clock.
     */
    fun confirmJoin(invitationId: String, state: String?) {
        val id = invitationId.trim()
        if (id.isEmpty()) return
        clock++
        joined[id] = Join(clock, state)
    }

    /** Stops patching the confirmed join for [invitationId] into landed loads. */
    fun forgetJoin(invitationId: String) {
        joined.remove(invitationId.trim())
    }

    /**
     * Admit a landed load: null when a NEWER load for the same lane already landed, and
     * otherwise [matches] with an active confirmed join patched in.
     */
    fun land(
        lane: Lane,
        ticket: Long,
        matches: List<SpotkaInvitationsClient.Match>,
    ): List<SpotkaInvitationsClient.Match>? {
        // An equal ticket passes, so the same load landing twice is admitted again.
        if (ticket < landed[lane.ordinal]) return null
        landed[lane.ordinal] = ticket
        var result = matches
        for ((id, join) in joined) {
            // Only loads started before the join are patched: with load 1 and join 2 the load is
            // patched, while load 3 is taken as already reflecting the join.
            if (join.ticket < ticket) continue
            val serverStillUnheld = result.any { it.invitation_id == id && !isHeldSeat(it.viewer_interest_state) }
            if (!serverStillUnheld) continue
            // A null result from matchesAfterConfirmedJoin turns the list empty.
            result = matchesAfterConfirmedJoin(result, id, join.state) ?: emptyList()
        }
        return result
    }
}
