/*
 * Ranks event feedback people with is_host set ahead of those without.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/** Sorts hosts ahead of everyone else. */
class HostFirstComparator : Comparator<SpotkaInvitationsClient.EventFeedbackPerson> {
    /**
     * The arguments are swapped because false sorts below true, so a host compared with a non-host
     * comes out negative.
     */
    override fun compare(
        a: SpotkaInvitationsClient.EventFeedbackPerson,
        b: SpotkaInvitationsClient.EventFeedbackPerson,
    ): Int =
        compareValues(b.is_host, a.is_host)
}
