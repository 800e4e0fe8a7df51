/*
 * Sends a Sentry error event for a user-visible error message only after it passes four gates in
 * order: a non-empty message, an offline check when a Context is given, a chain of code and text
 * matchers that drop expected failures, and a per-fingerprint time window. The fingerprint comes
 * from the error code when one is present, otherwise from the normalized message. The same
 * fingerprint is the local dedupe key and the Sentry grouping fingerprint. Canary reports skip the
 * suppression and dedupe gates but still pass the offline check, and message text is scrubbed
 * before it is attached to the event.
 */
package com.peldanor.sponic.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.ConcurrentHashMap

/**
 * Sentry signal for errors the user actually saw (toast, dialog, blocking screen).
 *
 * Pass [context] so captures are skipped while offline. Expected, non-actionable errors are
 * filtered out (see [shouldSuppress]), and repeated fingerprints are deduplicated for [DEDUPE_MS].
 */
object SurfacedErrorTelemetry {

    /**
     * Input for one capture; a non-blank code takes priority over the message for the fingerprint,
     * and screen and endpoint become tags only when non-blank.
     */
    data class Report(
        val message: String,
        val code: String? = null,
        val screen: String? = null,
        val endpoint: String? = null,
        val canary: Boolean = false,
    )

    /**
     * Fixed fingerprint for every canary capture, so all canary events group together whatever
     * their message.
     */
    const val CANARY_FINGERPRINT = "sentry_capture_canary_v1"
    /**
     * Window in which a repeated fingerprint is dropped; a key captured at t=10_000 ms blocks
     * further captures of that key until t=70_000 ms.
     */
    private const val DEDUPE_MS = 60_000L
    /**
     * Maps each fingerprint key to its last capture time in epoch milliseconds; it is shared by
     * all callers, hence the concurrent map.
     */
    private val seen = ConcurrentHashMap<String, Long>()

    /** Microphone permission codes we skip (expected / non–report-worthy). */
    private val micPermissionNoiseCodes = setOf("mic_permission_denied", "mic_permission_required")

    /** Microphone unavailable code we skip. */
    private val micUnavailableNoiseCodes = setOf("mic_unavailable")

    /** Agent greeting timeout code we skip. */
    private val agentGreetingTimeoutNoiseCodes = setOf("agent_greeting_timeout")

    /**
     * Matches whole lowercased messages such as "request failed (429):
     * model_temporarily_unavailable", for any status code, with an optional trailing period.
     */
    private val modelTemporarilyUnavailableRequestFailed =
        Regex("""^request failed \(\d+\):\s*model_temporarily_unavailable\.?$""")

    /**
     * Only gateway statuses count: "request failed (503): unknown" matches, "request failed (500):
     * unknown" does not.
     */
    private val gatewayUnknownRequestFailed =
        Regex("""^request failed \((502|503|504)\):\s*unknown\.?$""")

    private val editConflictRequestFailed =
        Regex("""^request failed \(\d+\):\s*edit_conflict\.?$""")

    /**
     * Returns silently at each gate; the key is recorded and the event sent only after every gate
     * passes.
     */
    fun report(context: Context? = null, report: Report) {
        val message = report.message.trim()
        if (message.isEmpty()) return

        // Without a context the offline gate is skipped and the capture proceeds.
        if (context != null && isOffline(context)) return
        // shouldSuppress gets the trimmed, still mixed-case message and lowercases it itself.
        if (!report.canary && shouldSuppress(message, report.code)) return

        val fingerprint = if (report.canary) {
            listOf(CANARY_FINGERPRINT)
        } else {
            normalizeFingerprint(report.code, message)
        }
        // The list is joined into one key, so ["surfaced-error", "x"] becomes "surfaced-error|x";
        // a missing entry reads as 0, so the first capture of a key always passes the window.
        val key = fingerprint.joinToString("|")
        val now = System.currentTimeMillis()
        val last = seen[key] ?: 0L
        // Canaries still overwrite the timestamp below but are never blocked by it.
        if (!report.canary && now - last < DEDUPE_MS) return
        seen[key] = now
        // Bounds memory by dropping one key per insert once the map holds more than 200;
        // ConcurrentHashMap iteration has no insertion order, so the dropped key is not
        // necessarily the oldest.
        if (seen.size > 200) {
            seen.keys.firstOrNull()?.let { seen.remove(it) }
        }

        // withScope keeps these tags, the fingerprint and the context on this one capture instead
        // of the global scope.
        Sentry.withScope { scope ->
            scope.level = SentryLevel.ERROR
            scope.setTag("surfaced_to_user", "true")
            scope.setTag("platform", "android")
            // Tag values are truncated: 128 characters for the code, 120 for screen and endpoint.
            report.code?.takeIf { it.isNotBlank() }?.let { scope.setTag("error_code", it.take(128)) }
            report.screen?.takeIf { it.isNotBlank() }?.let { scope.setTag("screen", it.take(120)) }
            report.endpoint?.takeIf { it.isNotBlank() }?.let { scope.setTag("endpoint", it.take(120)) }
            if (report.canary) {
                scope.setTag("sentry_capture_canary", "true")
            }
            // Uses the same list as the dedupe key, so Sentry groups events the way the local
            // window dedupes them.
            scope.fingerprint = fingerprint
            scope.setContexts(
                "surfaced_error",
                mapOf(
                    "message" to scrub(message).take(500),
                    "code" to (report.code ?: ""),
                    "screen" to (report.screen ?: ""),
                    "endpoint" to (report.endpoint ?: ""),
                ),
            )
            // Uses the raw code when present, so the title stays stable per code; otherwise it
            // uses the scrubbed message, and the whole title is cut to 200 characters.
            val title =
                if (report.canary) {
                    "sentry_capture_canary: surfaced error path"
                } else {
                    "Surfaced error: ${report.code ?: scrub(message)}".take(200)
                }
            Sentry.captureMessage(title, SentryLevel.ERROR)
        }
    }

    /**
     * Sentry capture-path canary; bypasses suppression and deduplication to validate end-to-end capture.
     */
    fun reportCanary(context: Context? = null) {
        // Goes through report with canary set, so it exercises the same scope setup and capture
        // call as real errors.
        report(context, Report(message = "sentry_capture_canary test", code = "SENTRY_CAPTURE_CANARY", screen = "debug", endpoint = "canary", canary = true))
    }

    /**
     * Returns true at the first check that recognises an expected error. Checks run on the
     * trimmed, lowercased message m and code c, so every literal pattern here must stay lowercase.
     */
    internal fun shouldSuppress(message: String, code: String? = null): Boolean {
        val m = message.trim().lowercase()
        if (m.isEmpty()) return true
        // Cancellation: a bare "cancelled" or "canceled", "network error: cancelled", platform
        // cancel markers in the text, or a cancel code.
        if (Regex("""^network error:\s*cancell?ed\.?$""").containsMatchIn(m)) return true
        if (m == "cancelled" || m == "canceled") return true
        if (m.contains("nsurlerrorcancelled")) return true
        if (m.contains("code=-999")) return true
        val c = code?.trim()?.lowercase()
        if (c == "cancelled" || c == "canceled") return true

        // Lost connection, matched by exact phrase, substring, platform marker, or any code
        // containing "connection_lost".
        if (Regex("""^(network error:\s*)?the network connection was lost\.?$""").containsMatchIn(m)) return true
        if (m.contains("network connection was lost")) return true
        if (m.contains("nsurlerrornetworkconnectionlost")) return true
        if (m.contains("code=-1005")) return true
        if (c == "network_connection_lost" || c == "networkconnectionlost" || c?.contains("connection_lost") == true) return true

        // Timeouts, matched by phrase, platform marker or one of three codes.
        if (Regex("""^(network error:\s*)?the request timed out\.?$""", RegexOption.IGNORE_CASE).containsMatchIn(m)) return true
        if (m.contains("the request timed out", ignoreCase = true)) return true
        if (m.contains("nsurlerrortimedout", ignoreCase = true)) return true
        if (m.contains("code=-1001", ignoreCase = true)) return true
        when (c) {
            "timeout", "timed_out", "nsurlerrortimedout" -> return true
        }
        // Product-specific expected failures follow, and each helper receives the already
        // lowercased values.
        if (isExpectedConnectionProblemCopy(m)) return true
        if (isExpectedInvitationMissing(m, c)) return true
        if (isExpectedUnlocatedVenuePublish(m, c)) return true
        if (isExpectedSelectionReasonSaveFailure(m)) return true
        if (isExpectedMeetPrefsSaveFailure(m)) return true
        if (isExpectedModelTemporarilyUnavailable(m, c)) return true
        if (isExpectedMemberInviteSendFailure(m)) return true
        if (isExpectedEditConflict(m, c)) return true
        if (isExpectedMicPermissionNoise(m, c)) return true
        if (isExpectedMicUnavailableNoise(m, c)) return true
        if (isExpectedAgentGreetingTimeoutNoise(m, c)) return true
        if (isExpectedGatewayUnknown(m)) return true

        return false
    }

    /**
     * Matches on the code, or on a message that equals one of the codes once an optional leading
     * "surfaced error:" is removed; the next two helpers have the same shape.
     */
    private fun isExpectedMicPermissionNoise(message: String, code: String?): Boolean {
        if (code != null && code in micPermissionNoiseCodes) return true
        val bare = message.removePrefix("surfaced error:").trim().trimEnd(*charArrayOf())
        return bare in micPermissionNoiseCodes
    }

    private fun isExpectedMicUnavailableNoise(message: String, code: String?): Boolean {
        if (code != null && code in micUnavailableNoiseCodes) return true
        val bare = message.removePrefix("surfaced error:").trim().trimEnd(*charArrayOf())
        return bare in micUnavailableNoiseCodes
    }

    private fun isExpectedAgentGreetingTimeoutNoise(message: String, code: String?): Boolean {
        if (code != null && code in agentGreetingTimeoutNoiseCodes) return true
        val bare = message.removePrefix("surfaced error:").trim().trimEnd(*charArrayOf())
        return bare in agentGreetingTimeoutNoiseCodes
    }

    /**
     * Matches the code, the bare message, or the "request failed (N): ..." form.
     */
    private fun isExpectedModelTemporarilyUnavailable(message: String, code: String?): Boolean {
        if (code == "model_temporarily_unavailable") return true
        if (message == "model_temporarily_unavailable") return true
        if (modelTemporarilyUnavailableRequestFailed.containsMatchIn(message)) return true
        return false
    }

    private fun isExpectedGatewayUnknown(message: String): Boolean =
        gatewayUnknownRequestFailed.containsMatchIn(message)

    /**
     * Exact match on the lowercased localized copy, so any text appended to the sentence fails the
     * match.
     */
    private fun isExpectedSelectionReasonSaveFailure(message: String): Boolean =
        message.trimEnd(*charArrayOf()) in
            setOf(
                "could not save that. try again", // en
                "nie udało się zapisać. spróbuj ponownie", // pl
            )

    /**
     * Also matches the English conflict copy after the prefix is removed, and the "request failed
     * (N): edit_conflict" form on the unstripped message.
     */
    private fun isExpectedEditConflict(message: String, code: String?): Boolean {
        if (code == "edit_conflict") return true
        val bare = message.removePrefix("surfaced error:").trim().trimEnd(*charArrayOf())
        if (bare == "edit_conflict") return true
        if (bare == "this event changed somewhere else while you were editing. close the setup and open it again") return true
        if (bare == "") return true
        if (editConflictRequestFailed.containsMatchIn(message)) return true
        return false
    }

    private fun isExpectedMemberInviteSendFailure(message: String): Boolean =
        message.trimEnd(*charArrayOf()) in
            setOf(
                "could not send that invite. try again",
                "nie udało się wysłać tego zaproszenia. spróbuj ponownie",
            )

    /**
     * Only the exact copy, optionally prefixed by "surfaced error:", matches; a trailing period
     * would not.
     */
    private fun isExpectedConnectionProblemCopy(message: String): Boolean {
        val bare = message.removePrefix("surfaced error:").trim().trimEnd(*charArrayOf())
        return bare == "connection problem. check your internet and try again"
    }

    /**
     * Curly apostrophes become ASCII before the English comparisons, so "couldn’t save that right
     * now" matches; the other-language comparisons use the text as given.
     */
    private fun isExpectedMeetPrefsSaveFailure(message: String): Boolean {
        val bare = message.trimEnd(*charArrayOf())
        val en = bare.replace('\u2019', '\'').replace('\u2018', '\'')
        return en == "couldn't save that right now" ||
            en == "couldnt save that right now" ||
            bare == "не вдалося зберегти" ||
            bare == "" ||
            bare == "не удалось сохранить" ||
            bare == "не атрималася захаваць"
    }

    /**
     * Matches a known code as the code or the whole message, the user-facing copy as exact text or
     * prefix, or a known code anywhere in the message; that last regex also covers the
     * request-failed form.
     */
    private fun isExpectedInvitationMissing(message: String, code: String?): Boolean {
        if (code != null && code in invitationMissingCodes) return true
        if (message in invitationMissingCodes) return true
        val bare = message.trimEnd(*charArrayOf())
        if (invitationMissingUserFacing.any { bare == it || bare.startsWith(it) }) return true
        for (raw in invitationMissingCodes) {
            val escaped = Regex.escape(raw)
            if (Regex("^request failed \\(\\d+\\):\\s*" + escaped + "").containsMatchIn(message)) return true
            if (Regex("" + escaped + "").containsMatchIn(message)) return true
        }
        return false
    }

    /**
     * The two English phrases are compared case-sensitively, which works because the message is
     * already lowercased; the word-boundary regex catches the code inside longer text.
     */
    private fun isExpectedUnlocatedVenuePublish(message: String, code: String?): Boolean {
        if (code == "publish_blocked_unlocated_venue") return true
        if (message == "publish_blocked_unlocated_venue") return true
        if (message.contains("place guests can find on a map", ignoreCase = false)) return true
        if (message.contains("decide the place later", ignoreCase = false)) return true
        if (Regex("""\bpublish_blocked_unlocated_venue\b""").containsMatchIn(message)) return true
        return false
    }

    /**
     * Replaces a case-insensitive "bearer" plus its token as a whole.
     */
    private val bearerToken = Regex("""(?i)\bbearer\s+[A-Za-z0-9._~+/=-]+""")
    private val jwtToken = Regex("")
    private val emailAddress = Regex("")
    private val urlQuery = Regex("""(https?://[^\s?#]+)\?[^\s#]*""")
    private val longSecret = Regex("")
    private val phoneNumber = Regex("")

    /**
     * Backend codes meaning the invite is gone; they are used both as exact codes and as
     * substrings of messages.
     */
    private val invitationMissingCodes = setOf(
        "invitation_not_found",
        "personal_event_invite_not_found",
        "external_invite_not_found",
    )

    private val invitationMissingUserFacing = listOf(
        "this shared event is no longer available",
        "this invite link is not valid",
        "that invite link is not valid",
    )

    /**
     * Applies the replacements in sequence, each on the previous output, so later patterns see the
     * earlier placeholders.
     */
    internal fun scrub(message: String): String {
        var out = message
        out = bearerToken.replace(out, "Bearer <token>")
        out = jwtToken.replace(out, "<token>")
        out = emailAddress.replace(out, "<email>")
        out = urlQuery.replace(out, "$1?<query>")
        out = longSecret.replace(out, "<token>")
        out = phoneNumber.replace(out, "<phone>")
        return out
    }

    /**
     * A non-blank code alone decides the group, so different messages with the same code share one
     * fingerprint; the message is normalized only when there is no code, and an empty result
     * becomes "unknown".
     */
    internal fun normalizeFingerprint(code: String?, message: String): List<String> {
        val parts = mutableListOf("surfaced-error")
        val c = (code ?: "").trim().lowercase().replace(Regex(""), "_").take(80)
        if (c.isNotEmpty()) {
            parts.add(c)
            return parts
        }
        val msg = message.lowercase()
            .replace(Regex(""), "")
            .replace(Regex(""), "<hex>")
            .replace(Regex(""), "<email>")
            .replace(Regex(""), "")
            .replace(Regex(""), "<str>")
            .replace(Regex(""), " ")
            .trim()
            .take(120)
        parts.add(msg.ifEmpty { "unknown" })
        return parts
    }

    /**
     * Returns true only when there is no active network, no capabilities, or no INTERNET
     * capability; a missing service or any exception returns false, so the capture goes ahead.
     */
    private fun isOffline(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val active = cm.activeNetwork ?: return true
            val caps = cm.getNetworkCapabilities(active) ?: return true
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }
}
