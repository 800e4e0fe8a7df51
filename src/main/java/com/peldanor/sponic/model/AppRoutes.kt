/*
 * Maps app links to page keys and back. parse strips the scheme, host, query and fragment from a
 * /app/... link and drops an optional locale segment. It then walks SPECS in order until a
 * template or legacy template matches, and adds the spec's listed query values. buildPath runs the
 * other way: it fills the ":name" segments from params and encodes them, returning null when a
 * required value is blank. normalizeEmailEntry rewrites /e/{type}/{dest}/{id} links into /app
 * routes with tracking params, and normalizeLink falls back to the input, so its result can be
 * passed to parse. All tables are immutable and built once with the object.
 */
package com.peldanor.sponic.model

import java.net.URLDecoder
import java.net.URLEncoder

object AppRoutes {
    /** Payload key carrying an app navigation link. */
    const val NAV_TOPIC = "sponic.app.nav"

    /** First path segment of every app link. */
    const val LINK_NAMESPACE = "app"

    /**
     * Route table for notification / deep-link navigation.
     *
     *   segments    : path template; ":name" binds a path value; every other token a
     *                 literal (case-sensitive, UUID/event casing preserved).
     *   queryParams : names carried over from the URL query string (e.g. "idea").
     *
     * Order matters — first match wins, so keep more specific paths first.
     */
    data class Spec(
        val key: String,
        val segments: List<String>,
        val queryParams: List<String>,
        val legacySegments: List<List<String>> = emptyList(),
    )

    /**
     * parse matches these top to bottom, so events/attendees must stay above events/:invitationId,
     * or "attendees" would bind as an invitationId. legacySegments are tried only when a spec's
     * own segments fail, and buildPath never emits them.
     */
    private val SPECS: List<Spec> = listOf(
        Spec(
            "invitation-assist", listOf("events", ":invitationId", "assist"),
            listOf("invitationTitle", "intent"),
            listOf(listOf("invitations", ":invitationId", "assist")),
        ),
        Spec("invitation_attendees", listOf("events", "attendees"), listOf("invitation")),
        Spec("report-bug", listOf("settings", "report-bug"), emptyList()),
        Spec("feature-request", listOf("settings", "feature-request"), emptyList()),
        Spec(
            "invitation", listOf("events", ":invitationId"), listOf("tab"),
            listOf(listOf("invitations", ":invitationId")),
        ),
        Spec("invite", listOf("invite", ":token"), emptyList()),
        Spec("event", listOf("calendar", ":eventId"), emptyList()),
        Spec("messages-thread", listOf("messages", ":conversationId"), listOf("kind")),
        Spec("invitations", listOf("events"), listOf("tab"), listOf(listOf("invitations"))),
        Spec("ideas", listOf("ideas"), listOf("idea", "q", "tags", "cost")),
        Spec("calendar", listOf("calendar"), listOf("tab")),
        Spec("library", listOf("library"), emptyList()),
        Spec("music", listOf("music"), emptyList()),
        Spec("messages", listOf("messages"), emptyList()),
        Spec("profile", listOf("profile"), emptyList()),
        Spec("settings", listOf("settings"), emptyList()),
        Spec("subtitles", listOf("subtitles"), emptyList()),
        Spec("interview", listOf("interview"), listOf("autoStart"), listOf(listOf("fern"))),
        Spec("recordings", listOf("recordings"), emptyList(), listOf(listOf("library", "recordings"))),
        Spec("media", listOf("media"), emptyList(), listOf(listOf("library", "media"))),
        Spec("transcript", listOf("transcript"), emptyList(), listOf(listOf("library", "interview"))),
        Spec("agent-onboarding", listOf("agent-onboarding"), emptyList()),
        // Landing last: matches the bare /app path.
        Spec("home", emptyList(), listOf("token_hash", "type", "fern_topic")),
    )

    /**
     * Every key in SPECS is distinct, so this set is one to one with the table; isComplete uses it
     * to reject unknown keys.
     */
    val PAGE_KEYS: Set<String> = SPECS.mapTo(mutableSetOf()) { it.key }

    /**
     * Only the segment right after "app" is checked against this set, so /app/pl/ideas parses as
     * ideas; buildPath never adds a locale.
     */
    val UI_LOCALES: Set<String> = setOf("en", "pl", "uk", "be", "ru")
    /**
     * Linear scan that returns the first spec with this key, or null for an unknown key.
     */
    fun specFor(key: String): Spec? = SPECS.firstOrNull { it.key == key }

    /** Path-param names a key requires (":name" segments), in template order. */
    fun requiredPathParams(key: String): List<String> =
        specFor(key)?.segments?.filter { it.startsWith(":") }?.map { it.substring(1) } ?: emptyList()

    /** True when every required path param for [key] is present and non-blank. */
    fun isComplete(key: String, params: Map<String, String>): Boolean {
        // Unknown keys count as incomplete, even though requiredPathParams returns an empty list
        // for them.
        if (key !in PAGE_KEYS) return false
        // For "invitation", params must hold a non-blank invitationId; keys without ":" segments,
        // such as "home", are complete with any map.
        return requiredPathParams(key).all { !params[it].isNullOrBlank() }
    }

    // ── Email-entry links ───────────────────────────────────────────────────
    const val EMAIL_ENTRY_PREFIX = "e"
    /**
     * Used as email_link_kind whenever EMAIL_ENTRY_LINK_KINDS has no "type/dest" entry.
     */
    const val EMAIL_ENTRY_DEFAULT_LINK_KIND = "content"
    const val EMAIL_ENTRY_PARAM = "email_type"
    const val EMAIL_CTA_PARAM = "email_cta"
    const val EMAIL_LINK_KIND_PARAM = "email_link_kind"
    /**
     * Incoming pairs with these names are stripped, comparing names case-insensitively, before
     * fresh ones are appended, so normalizing a link twice never duplicates them.
     */
    private val EMAIL_MARKER_PARAMS =
        setOf("email_type", "email_cta", "email_link_kind")
    private val EMAIL_ENTRY_TYPES = mapOf(
        "digest" to "idea_digest_email",
        "reminder" to "calendar_reminder",
        "cancelled" to "calendar_cancellation",
        "rsvp" to "rsvp_confirmation",
        "invite" to "spotka_invitation",
        "event" to "calendar_event",
        "waitlist" to "spotka_waitlist",
    )
    /**
     * An unknown or missing destination falls back to "/app/", and the CTA then becomes "app".
     */
    private val EMAIL_ENTRY_DESTINATIONS = mapOf(
        "app" to "/app/",
        "ideas" to "/app/ideas",
        "calendar" to "/app/calendar",
        "events" to "/app/events",
        "profile" to "/app/profile",
    )
    private val EMAIL_ENTRY_LINK_KINDS: Map<String, String> = emptyMap()

    /**
     * Accepts only the 8-4-4-4-12 form with lowercase hex digits; the caller lowercases the id
     * first, so an uppercase UUID passes.
     */
    private fun isUuid(s: String): Boolean {
        if (s.length != 36) return false
        for (i in s.indices) {
            val c = s[i]
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') return false
            } else if (!(c in '0'..'9' || c in 'a'..'f')) return false
        }
        return true
    }

    /**
     * Normalization of an email-entry URL: `/e/{type}/{dest}/{id?}` →
     * `/app/{dest}[/{id}]` plus tracking query params, carrying the `#fragment`.
     * Returns null for non-email-entry input.
     */
    fun normalizeEmailEntry(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null

        val hadScheme = "://" in trimmed
        // If there is no "://", the default argument keeps the whole input; if there is one, rest
        // starts at the authority.
        var rest = trimmed.substringAfter("://", trimmed)
        val authorityEnd = rest.indexOf('/')
        val origin = if (hadScheme) {
            // A scheme and authority are kept verbatim in the output; relative input gives an
            // empty origin.
            trimmed.substringBefore("://") + "://" + if (authorityEnd < 0) rest else rest.substring(0, authorityEnd)
        } else ""
        // A URL with an authority but no path becomes "/" and then fails the prefix check.
        rest = if (hadScheme) if (authorityEnd < 0) "/" else rest.substring(authorityEnd) else rest

        val hash = rest.indexOf('#')
        val fragment = if (hash < 0) "" else rest.substring(hash + 1)
        val pathAndQuery = if (hash < 0) rest else rest.substring(0, hash)

        val q = pathAndQuery.indexOf('?')
        val rawPath = if (q < 0) pathAndQuery else pathAndQuery.substring(0, q)
        val rawQuery = if (q < 0) "" else pathAndQuery.substring(q + 1)
        val segs = rawPath.split("/").filter { it.isNotEmpty() }

        // The "e" prefix is compared case-insensitively; anything else returns null, so
        // normalizeLink leaves the URL unchanged.
        if (segs.firstOrNull()?.lowercase() != EMAIL_ENTRY_PREFIX) return null

        val type = segs.getOrNull(1)?.lowercase() ?: ""
        val dest = segs.getOrNull(2)?.lowercase() ?: ""
        // Missing segments become "", which matches no type, no destination and no UUID.
        val id = segs.getOrNull(3)?.lowercase() ?: ""

        val base = EMAIL_ENTRY_DESTINATIONS[dest] ?: "/app/"
        // The id is appended only when it is a UUID, so /e/event/events/{uuid} gives
        // /app/events/{uuid}, while a non-UUID fourth segment is dropped.
        val path = if (isUuid(id)) base.trimEnd('/') + "/" + id else base

        val emailType = EMAIL_ENTRY_TYPES[type]
        // All other pairs keep their raw text and order.
        val queryList = rawQuery.split("&")
            .filter { it.isNotEmpty() && it.substringBefore('=').lowercase() !in EMAIL_MARKER_PARAMS }
            .toMutableList()
        // Tracking params are added only for a known type: /e/digest/ideas?x=1 becomes
        // /app/ideas?x=1&email_type=idea_digest_email&email_cta=ideas&email_link_kind=content.
        if (emailType != null) {
            val cta = if (EMAIL_ENTRY_DESTINATIONS.containsKey(dest)) dest else "app"
            val linkKind = EMAIL_ENTRY_LINK_KINDS["$type/$dest"] ?: EMAIL_ENTRY_DEFAULT_LINK_KIND
            queryList += "email_type=$emailType"
            queryList += "email_cta=$cta"
            queryList += "email_link_kind=$linkKind"
        }

        var out = origin + path
        if (queryList.isNotEmpty()) out += "?" + queryList.joinToString("&")
        if (fragment.isNotEmpty()) out += "#$fragment"
        return out
    }

    /** Normalize an email-entry link to its canonical child route; other URLs unchanged. */
    fun normalizeLink(input: String): String = normalizeEmailEntry(input) ?: input

    /** Parse a `/app/...` link ("/app/x?q=1", or a full website URL) into an AppRoute, or null. */
    fun parse(input: String): AppRoute? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null

        // Strip an optional scheme+authority (https://host/...).
        var rest = trimmed.substringAfter("://", trimmed)
        // Unlike normalizeEmailEntry, this discards the origin, because only the path is used for
        // matching.
        if ("://" in trimmed) {
            val slash = rest.indexOf('/')
            rest = if (slash < 0) "/" else rest.substring(slash)
        }

        val q = rest.indexOf('?')
        val hash = rest.indexOf('#')
        // The path ends at whichever of "?" or "#" comes first; for example, "/app/ideas#x" gives
        // the path "/app/ideas".
        val cut = when {
            q < 0 && hash < 0 -> rest.length
            q < 0 -> hash
            hash < 0 -> q
            else -> minOf(q, hash)
        }
        val rawPath = rest.substring(0, cut)
        // The query runs from a "?" that comes before any "#" up to the next "#".
        val rawQuery = if (q < 0 || hash in 0 until q) "" else rest.substring(q + 1).let { qq ->
            val h = qq.indexOf('#'); if (h < 0) qq else qq.substring(0, h)
        }

        var segs = rawPath.split("/").filter { it.isNotEmpty() }
        // The first segment must be exactly "app", compared case-sensitively; the bare /app path
        // leaves segs empty, which only the "home" template matches.
        if (segs.firstOrNull() != "app") return null
        segs = segs.drop(1)
        if (segs.firstOrNull() in UI_LOCALES) segs = segs.drop(1)

        for (spec in SPECS) {
            // Each spec's own segments are tried before its legacy templates, and the first spec
            // that matches returns immediately.
            val bound = matchSegments(spec.segments, segs)
                ?: spec.legacySegments.firstNotNullOfOrNull { matchSegments(it, segs) }
                ?: continue
            val params = LinkedHashMap<String, String>(bound)
            // Query values are fully decoded, so "+" becomes a space here, unlike in path
            // segments.
            val qs = parseQuery(rawQuery)
            for (name in spec.queryParams) {
                // Only the names the spec lists are copied, and absent names are left out; a bare
                // "?tab" still yields tab = "".
                qs[name]?.let { params[name] = it }
            }
            return AppRoute(spec.key, params)
        }
        return null
    }

    /** Build a canonical path ("/app/...") for a key, or null if required params missing. */
    fun buildPath(key: String, params: Map<String, String> = emptyMap()): String? {
        val spec = specFor(key) ?: return null
        val parts = mutableListOf("app")
        for (seg in spec.segments) {
            if (seg.startsWith(":")) {
                val v = params[seg.substring(1)]
                // A null or blank value aborts the build, so buildPath("invitation") with no
                // params returns null.
                if (v.isNullOrBlank()) return null
                // Spaces are encoded as %20 rather than "+", which decPath reads back as spaces.
                parts += enc(v)
            } else parts += seg
        }
        // Only canonical segments are used, so "home" yields "/app".
        var path = "/" + parts.joinToString("/")
        // Blank values are skipped and names follow the order of queryParams; for example, ideas
        // with q = "a b" gives /app/ideas?q=a%20b.
        val qs = spec.queryParams.mapNotNull { n -> params[n]?.takeIf { it.isNotBlank() }?.let { "$n=${enc(it)}" } }
        if (qs.isNotEmpty()) path += "?" + qs.joinToString("&")
        return path
    }

    private fun matchSegments(
        template: List<String>,
        segs: List<String>,
    ): Map<String, String>? {
        // Lengths must match exactly, so a template never matches a shorter or longer path.
        if (template.size != segs.size) return null
        val out = LinkedHashMap<String, String>()
        for (i in template.indices) {
            val t = template[i]
            if (t.startsWith(":")) {
                // A segment that fails to decode rejects this template, and parse then tries the
                // next one.
                out[t.substring(1)] = decPath(segs[i]) ?: return null
            } else if (t != segs[i]) return null
        }
        return out
    }

    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in raw.split("&")) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            // A name without "=" maps to "", and a repeated name keeps its last value.
            if (eq < 0) out[dec(pair)] = ""
            else out[dec(pair.substring(0, eq))] = dec(pair.substring(eq + 1))
        }
        return out
    }

    /**
     * URLEncoder produces form encoding, so "+" is turned into "%20" to make the value usable in a
     * path.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * A malformed escape keeps the raw text instead of failing the whole parse.
     */
    private fun dec(s: String): String =
        try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }
    // URLDecoder treats "+" as a space, so a literal "+" in a path segment is preserved first.
    private fun decPath(s: String): String? =
        try { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") } catch (_: Exception) { null }
}
