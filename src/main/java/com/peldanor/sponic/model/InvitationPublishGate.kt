/*
 * Decides whether an invitation may be published and, if not, which wizard step key ("time",
 * "location", "audience" or "details") blocks it. The checks run in a fixed order, and the first
 * failure is returned, so a caller only ever sees one blocking step at a time. Private invitations
 * only need a named venue that is not marked as having no fixed venue. All other invitations also
 * need an exact geocode with finite coordinates and a description that EventWizard accepts. A
 * separate check refuses a description that still matches the import placeholder wording.
 */
package com.peldanor.sponic.model

import com.peldanor.sponic.network.SpotkaInvitationsClient.Invitation
import com.peldanor.sponic.network.SpotkaInvitationsClient.LocationCandidate

fun invitationHasPublishableTime(invitation: Invitation): Boolean {
    // Any non-empty time_windows list is enough, and event_starts_at is then not looked at.
    if (!invitation.time_windows.isNullOrEmpty()) return true
    val raw = invitation.event_starts_at?.trim().orEmpty()
    if (raw.isEmpty()) return false
    // A non-blank start time that fails to parse counts as having no time, so the result is false.
    return parseInvitationInstantMs(raw) != null
}

/** At least one concrete, public, geocoded place is required for public listing. */
fun invitationHasPublishableLocation(invitation: Invitation): Boolean {
    val candidates = invitation.location_candidates.orEmpty()
    if (candidates.isEmpty()) return false
    return candidates.any { candidateIsPublicPublishable(it) }
}

private fun invitationHasGuestFacingDescription(invitation: Invitation): Boolean =
    EventWizard.hasPublishableDescription(
        invitation.description,
        invitation.activity_id,
        invitation.theme,
    )

/** Named, fixed venue with an exact geocode and finite coordinates. */
private fun candidateIsPublicPublishable(c: LocationCandidate): Boolean {
    if (c.no_fixed_venue == true) return false
    if (c.name.isNullOrBlank()) return false
    val conf = c.geo_confidence.orEmpty().trim().lowercase()
    // The comparison ignores case and surrounding whitespace, so " Exact " passes, while null or
    // any other value fails.
    if (conf != "exact") return false
    return EventWizard.finiteCoordPair(c.lat, c.lng) != null
}

/**
 * Returns the wizard step key that a publish pre-flight would block on, or `null`
 * when nothing blocks publishing.
 */
fun invitationPublishBlockStep(invitation: Invitation): String? {
    if (!invitationHasPublishableTime(invitation)) return "time"
    val candidates = invitation.location_candidates.orEmpty()
    // This is looser than candidateIsPublicPublishable because it needs no geocode confidence and
    // no coordinates.
    val hasInviteVenue = candidates.any { it.no_fixed_venue != true && !it.name.isNullOrBlank() }
    if (!hasInviteVenue) return "location"
    // A niche invitation passes only when capacity is exactly 2, so a capacity of 4 or null
    // returns "audience".
    if (invitation.appeal_breadth == "niche" && invitation.capacity != 2) return "audience"
    return null
}

/**
 * Non-private invitations additionally need a public, geocoded venue and a guest-facing
 * description. Private invitations keep the broader [invitationPublishBlockStep] rules.
 */
fun invitationPublicPublishBlockStep(invitation: Invitation): String? {
    // A null visibility, or any value other than "private" after trimming and lowercasing, takes
    // the stricter public path below.
    val visibility = invitation.visibility?.trim()?.lowercase()
    if (visibility == "private") {
        return invitationPublishBlockStep(invitation)
    }
    if (!invitationHasPublishableTime(invitation)) return "time"
    if (!invitationHasPublishableLocation(invitation)) return "location"
    if (invitation.appeal_breadth == "niche" && invitation.capacity != 2) return "audience"
    if (!invitationHasGuestFacingDescription(invitation)) return "details"
    return null
}

/**
 * The pattern must match the whole trimmed text and needs at least one character between the colon
 * and the first sentence's closing period.
 */
private val importDescriptionPattern =
    Regex("^Imported from a (link|photo): .+\\. Review the imported details before publishing\\.$")

/**
 * Returns a refusal message when the description is still the import placeholder text,
 * otherwise `null`.
 */
fun invitationPublishDescriptionRefusal(description: String?): String? {
    val trimmed = description?.trim().orEmpty()
    // For example, "Imported from a photo: poster. Review the imported details before publishing."
    // is refused, but any text added after it makes the result null.
    if (!importDescriptionPattern.matches(trimmed)) return null
    return "Review the imported details and write a guest-facing description before publishing."
}

/** Parse backend `event_starts_at` into epoch milliseconds. */
fun parseInvitationInstantMs(raw: String): Long? = SpotkaTime.parseInstantMs(raw)
