/*
 * Derives guest-facing hosting context for an invitation. Any non-blank source event id marks it
 * as an external gathering, and that flag gates both the label and the link.
 */
package com.peldanor.sponic.model

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Whether this invitation represents an external gathering. */
fun invitationIsExternalGathering(sourceCityEventId: String?): Boolean =
    !sourceCityEventId.isNullOrBlank()

/** Guest-facing hosting context. Absent producer context has NO label.
 *  Non-guest surfaces never get a label. */
fun invitationHostingContextLabel(
    sourceCityEventId: String?,
    guestSurface: Boolean = false,
    labels: Map<String, String> = emptyMap(),
): String? {
    // Non-guest surfaces return here before the id is checked, so a label needs both guestSurface
    // and a non-blank id; a blank label in the map falls back to the default text.
    if (!guestSurface) return null
    if (!invitationIsExternalGathering(sourceCityEventId)) return null
    return labels["external_gathering"]?.takeIf { it.isNotBlank() }
        ?: "Part of an external gathering"
}

/** External origin link. Non-https, malformed, or absent → null (no link). */
fun invitationHostingContextUrl(sourceCityEventId: String?, sourceCityEventUrl: String?): String? {
    if (!invitationIsExternalGathering(sourceCityEventId)) return null
    val url = sourceCityEventUrl?.trim().orEmpty()
    if (url.isEmpty()) return null
    return if (url.matches(Regex("""^https://\S+$""", RegexOption.IGNORE_CASE))) url else null
}
