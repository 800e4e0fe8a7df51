/*
 * Turns an event outline's gone reason into a copy key and chooses display text, preferring server
 * text over a generic fallback.
 */
package com.peldanor.sponic.ui.screens

/** The known gone-reason tokens for an event outline. */
internal val EVENT_OUTLINE_REASONS: Set<String> = setOf(
    "deleted", "event_over",
    "archived", "paused", "unpublished",
    "you_passed", "you_withdrew", "host_chose_someone_else", "proposal_expired",
    "invite_withdrawn", "you_declined", "no_longer_matched",
    "no_access",
)

/** Copy key for a gone reason; a blank reason falls back to the generic "event gone" key. */
internal fun eventOutlineReasonCopyKey(reason: String?): String {
    val code = reason?.trim().orEmpty()
    if (code.isEmpty()) {
        return "mobile.invitations.event_gone"
    }
    // The code is not checked against EVENT_OUTLINE_REASONS, so any non-blank token yields a key:
    // " paused " becomes "mobile.invitations.gone.paused".
    return "mobile.invitations.gone.$code"
}

/** Server-provided reason text, or [genericGone] when it is missing or blank. */
internal fun eventOutlineReasonFallback(
    reasonText: String?,
    genericGone: String = "This event is no longer available.",
): String {
    val server = reasonText?.trim().orEmpty()
    // Text made only of whitespace counts as missing and gets the generic message.
    return server.ifEmpty { genericGone }
}
