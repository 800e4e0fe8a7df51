/*
 * Wraps another person comparator and breaks its ties by display name, so people it ranks equal
 * still get a fixed name order.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/** Applies [thenBy] first; falls back to alphabetical display name when that returns 0. */
class DisplayNameTieBreakComparator(
    private val thenBy: Comparator<SpotkaInvitationsClient.EventFeedbackPerson>,
) : Comparator<SpotkaInvitationsClient.EventFeedbackPerson> {
    override fun compare(
        a: SpotkaInvitationsClient.EventFeedbackPerson,
        b: SpotkaInvitationsClient.EventFeedbackPerson,
    ): Int {
        val first = thenBy.compare(a, b)
        if (first != 0) return first
        // Null names become empty and sort first, and the String comparison is case-sensitive, so
        // uppercase letters come before lowercase ones.
        return compareValues(a.display_name.orEmpty(), b.display_name.orEmpty())
    }
}
