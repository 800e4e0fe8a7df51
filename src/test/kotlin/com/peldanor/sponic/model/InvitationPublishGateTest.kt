/*
 * Checks the invitation publish gates. invitationPublicPublishBlockStep names the first unmet step
 * in the order time, location, audience, details, or gives null when none is unmet, and a private
 * invitation needs only a named venue not marked as having no fixed venue.
 * invitationPublishDescriptionRefusal refuses the imported-from-photo placeholder until more text
 * is added. The invitation helper builds a publishable public invitation by default, so each case
 * changes only the field under test.
 */
package com.peldanor.sponic.model

import com.peldanor.sponic.network.SpotkaInvitationsClient.Invitation
import com.peldanor.sponic.network.SpotkaInvitationsClient.LocationCandidate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InvitationPublishGateTest {
    /**
     * geo_confidence has spaces and a capital E yet counts as exact, so that check trims and
     * ignores case.
     */
    private val exactVenue = LocationCandidate(name = "Cafe Nowy", lat = 52.23, lng = 21.01, geo_confidence = " Exact ")
    private val description = "A slow Sunday walk through the old town, then coffee and cake by the river."

    private fun invitation(
        visibility: String? = null,
        startsAt: String? = "2030-05-01T18:00:00Z",
        venue: LocationCandidate? = exactVenue,
        appeal: String? = null,
        capacity: Int = 4,
        text: String = description,
    ) = Invitation(
        id = "i1",
        description = text,
        event_starts_at = startsAt,
        location_candidates = listOfNotNull(venue),
        appeal_breadth = appeal,
        capacity = capacity,
        visibility = visibility,
    )

    @Test
    fun aPublicInvitationIsBlockedAtTheFirstMissingStepInOrder() {
        assertNull(invitationPublicPublishBlockStep(invitation()))
        // Time and venue are both bad here; time is reported because it is checked first.
        assertEquals("time", invitationPublicPublishBlockStep(invitation(startsAt = "not a time", venue = null)))
        assertEquals("location", invitationPublicPublishBlockStep(invitation(venue = exactVenue.copy(geo_confidence = "approximate"))))
        // Coordinates of 0,0 fail the location step even with exact confidence.
        assertEquals("location", invitationPublicPublishBlockStep(invitation(venue = exactVenue.copy(lat = 0.0, lng = 0.0))))
        // A niche appeal with a capacity of 4 fails the audience step, while with no appeal the
        // same capacity passes.
        assertEquals("audience", invitationPublicPublishBlockStep(invitation(appeal = "niche", capacity = 4)))
        // A description this short fails the details step.
        assertEquals("details", invitationPublicPublishBlockStep(invitation(text = "Too short")))
    }

    @Test
    fun aPrivateInvitationNeedsOnlyANamedFixedVenue() {
        val roughVenue = LocationCandidate(name = "My place")
        // A private invitation passes with no coordinates and an empty description; the visibility
        // value is trimmed and case-insensitive.
        assertNull(invitationPublicPublishBlockStep(invitation(visibility = " Private ", venue = roughVenue, text = "")))
        assertEquals(
            "location",
            invitationPublicPublishBlockStep(invitation(visibility = "private", venue = roughVenue.copy(no_fixed_venue = true))),
        )
    }

    @Test
    fun theImportPlaceholderDescriptionIsRefusedUntilEdited() {
        val placeholder = "Imported from a photo: poster. Review the imported details before publishing."
        assertEquals(
            "Review the imported details and write a guest-facing description before publishing.",
            invitationPublishDescriptionRefusal(" $placeholder "),
        )
        // Any text after the placeholder makes it acceptable; the bare placeholder is refused even
        // with spaces around it.
        assertNull(invitationPublishDescriptionRefusal("$placeholder Bring snacks."))
    }
}
