/*
 * Stand-in replacement backend for local runs and tests: the spotka-calendar-events and
 * spotka-calendar-google edge functions, plus the iCalendar feed and the Google-connect page they
 * link to. A member's calendar is computed from the invitations they host or hold a seat in, and
 * from ideas they added; RSVPs, reminder preferences, feed tokens and the Google link are kept in
 * memory. The Google side is only a local page that marks the account as connected.
 */
package stubs.backend

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

internal val WARSAW: ZoneId = ZoneId.of("Europe/Warsaw")

/** Start and end instants of the first time window (a dated one, else the next such weekday). */
internal fun windowInstants(windows: List<Map<String, Any?>>): Pair<String?, String?> {
    val w = windows.firstOrNull() ?: return null to null
    val start = runCatching { LocalTime.parse(w["start"].toString()) }.getOrNull() ?: return null to null
    val end = runCatching { LocalTime.parse(w["end"].toString()) }.getOrNull()
    val zone = runCatching { ZoneId.of(w["timezone"]?.toString() ?: "Europe/Warsaw") }.getOrDefault(WARSAW)
    val date = (w["date"] as? String)?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: run {
        val dow = (w["dow"] as? Number)?.toInt()?.coerceIn(1, 7) ?: return null to null
        var d = LocalDate.now(zone)
        while (d.dayOfWeek != DayOfWeek.of(dow) || ZonedDateTime.of(d, start, zone).isBefore(ZonedDateTime.now(zone))) d = d.plusDays(1)
        d
    }
    val startAt = ZonedDateTime.of(date, start, zone)
    var endAt = end?.let { ZonedDateTime.of(date, it, zone) } ?: startAt.plusHours(2)
    if (!endAt.isAfter(startAt)) endAt = endAt.plusDays(1)
    return startAt.toInstant().toString() to endAt.toInstant().toString()
}

/** "Sat 14 Jun, 18:00" for a start instant, else the first window as "Saturdays 18:00–20:00". */
internal fun whenText(startsAt: String?, windows: List<Any?>?): String? {
    startsAt?.let { s ->
        val t = runCatching { Instant.parse(s).atZone(WARSAW) }.getOrNull() ?: return@let
        return t.format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.ENGLISH))
    }
    val w = windows?.firstOrNull().asMap() ?: return null
    val dow = (w["dow"] as? Number)?.toInt()?.takeIf { it in 1..7 } ?: return null
    return DayOfWeek.of(dow).getDisplayName(TextStyle.FULL, Locale.ENGLISH) + "s ${w["start"]}–${w["end"]}"
}

internal class IdeaEvent(val id: String, val userId: String, val key: String, val data: Map<String, Any?>)

internal class CalendarApi(private val b: BackendServer) {
    private val ideaEvents = LinkedHashMap<String, IdeaEvent>()
    private val rsvps = HashMap<String, String>()
    private val reminderPrefs = HashMap<String, Map<String, Any?>>()
    private val feedTokens = HashMap<String, String>()
    private val googleConnected = HashSet<String>()
    private val googleStates = HashMap<String, String>()
    private val googleSynced = HashMap<String, MutableSet<String>>()

    fun register() {
        b.function("spotka-calendar-events", ::events)
        b.function("spotka-calendar-google", ::google)
        b.plain("/calendar/feed/", ::feed)
        b.plain("/calendar/google/connect", ::googleConnect)
    }

    // ---------- ideas on the calendar ----------

    fun addIdeaEvent(user: User, s: IdeaSubject): String {
        val id = uuid()
        val start = (s.data["starts_at"] as? String) ?: ZonedDateTime.now(WARSAW).plusDays(7).withHour(18).withMinute(0).withSecond(0).withNano(0).toInstant().toString()
        val end = (s.data["ends_at"] as? String) ?: Instant.parse(start).plus(Duration.ofHours(2)).toString()
        ideaEvents[id] = IdeaEvent(
            id, user.id, s.key,
            mapOf(
                "title" to s.data["title"], "description" to s.data["description_own_words"], "starts_at" to start, "ends_at" to end,
                "location_text" to listOfNotNull(s.data["venue_name"], s.data["district"]).joinToString(", ").ifEmpty { null },
                "hero_image_url" to s.data["image_url"], "external_uid" to "spotka-idea-${s.key.replace(':', '-')}",
            ),
        )
        return id
    }

    fun removeIdeaEvent(id: String) { ideaEvents.remove(id) }

    fun ideaEventJson(id: String): Map<String, Any?> {
        val e = ideaEvents[id] ?: return mapOf("id" to id, "status" to "cancelled")
        return mapOf("id" to e.id, "status" to "confirmed") + e.data
    }

    // ---------- wire shapes ----------

    private fun eventFromInvitation(inv: Inv, viewer: User): Map<String, Any?> {
        val loc = (inv.data["location_candidates"] as? List<*>)?.firstOrNull().asMap()
        @Suppress("UNCHECKED_CAST")
        val constraints = (inv.data["constraints"] as? Map<String, Any?>).orEmpty()
        val start = inv.startsAt!!
        val end = inv.endsAt ?: Instant.parse(start).plus(Duration.ofHours(2)).toString()
        val share = if (inv.publishedAt != null) "https://shortlink.example/i/${inv.shareRef}" else null
        val people = buildList {
            add(Triple(inv.ownerId, "host", "accepted"))
            inv.acceptedCohosts().forEach { add(Triple(it, "cohost", "accepted")) }
            inv.confirmed().forEach { add(Triple(it, "participant", rsvps["${inv.id}|$it"] ?: "pending")) }
        }
        val status = if (inv.status == "archived") "cancelled" else "confirmed"
        return mapOf(
            "id" to inv.id, "title" to inv.title, "description" to inv.description, "starts_at" to start, "ends_at" to end,
            "all_day" to false, "timezone" to "Europe/Warsaw",
            "location_text" to (loc?.get("name") ?: loc?.get("district")), "location_url" to loc?.get("maps_url"),
            "hero_image_url" to inv.data["hero_image_url"], "hero_image_alt" to inv.title,
            "visibility" to "participants", "invitation_visibility" to inv.visibility, "public_share_url" to share,
            "status" to status, "can_manage" to inv.isHost(viewer.id),
            "participants" to people.map { (uid, role, response) ->
                mapOf("id" to "${inv.id}-$uid", "event_id" to inv.id, "app_user_id" to uid, "friendly_name" to b.profiles.displayNameOf(uid), "role" to role, "response" to response)
            },
            "cost_model" to ((inv.data["cost_model"] as? String) ?: "free"), "price_pln" to inv.data["price_pln"],
            "time_note" to constraints["time_note"], "location_note" to constraints["location_note"], "cost_note" to constraints["cost_note"],
            "capacity" to inv.capacity, "min_capacity" to inv.data["min_capacity"], "languages" to inv.data["languages"],
            "time_windows" to inv.data["time_windows"], "gender_preference" to inv.data["gender_preference"],
            "host_name" to b.profiles.displayNameOf(inv.ownerId), "host_blurb" to inv.data["host_blurb"],
            "host_avatar_url" to b.profiles.avatarOf(inv.ownerId), "host_user_id" to inv.ownerId, "theme" to inv.data["theme"],
            "metadata" to mapOf(
                "invitation_id" to inv.id, "invitation_status" to inv.status, "invitation_visibility" to inv.visibility,
                "public_share_url" to share, "encounter_id" to inv.encounterId,
            ),
            "external_uid" to (inv.encounterId?.let { "spotka-encounter-$it" } ?: "spotka-invitation-${inv.id}"),
            "group_conversation_id" to if (inv.confirmed().isNotEmpty()) b.messaging.eventConversationId(inv) else null,
            "invitation_id" to inv.id, "invitation_status" to inv.status,
        )
    }

    private fun ideaEventFull(e: IdeaEvent, viewer: User): Map<String, Any?> = e.data + mapOf(
        "id" to e.id, "all_day" to false, "timezone" to "Europe/Warsaw", "visibility" to "participants", "status" to "confirmed",
        "can_manage" to true,
        "participants" to listOf(mapOf("id" to "${e.id}-${viewer.id}", "event_id" to e.id, "app_user_id" to viewer.id, "friendly_name" to b.profiles.displayName(viewer), "role" to "host", "response" to "accepted")),
    )

    private fun calendarInvitations(viewer: User): List<Inv> = b.invitations.all().filter { inv ->
        inv.startsAt != null && when {
            inv.isHost(viewer.id) -> inv.status != "archived" || inv.publishedAt != null
            else -> inv.guests[viewer.id]?.state == "confirmed" && inv.status != "draft"
        }
    }

    private fun eventsFor(viewer: User): List<Map<String, Any?>> =
        (calendarInvitations(viewer).map { eventFromInvitation(it, viewer) } + ideaEvents.values.filter { it.userId == viewer.id }.map { ideaEventFull(it, viewer) })
            .sortedBy { it["starts_at"] as? String }

    private fun prefs(userId: String) = reminderPrefs[userId] ?: mapOf("enabled" to true, "default_methods" to listOf("push"), "default_minutes_before" to listOf(60))

    private fun findEvent(viewer: User, id: String?): Map<String, Any?> {
        b.invitations.byId(id)?.takeIf { it in calendarInvitations(viewer) }?.let { return eventFromInvitation(it, viewer) }
        ideaEvents[id]?.takeIf { it.userId == viewer.id }?.let { return ideaEventFull(it, viewer) }
        throw HttpError(404, mapOf("ok" to false, "error" to "event_not_found"))
    }

    // ---------- spotka-calendar-events ----------

    private fun events(req: Req): Resp {
        val viewer = b.user(req)
        if (req.method == "GET") {
            val pending = b.invitations.all().filter { it.guests[viewer.id]?.state == "interested" && it.status == "published" }.map { inv ->
                val loc = (inv.data["location_candidates"] as? List<*>)?.firstOrNull().asMap()
                mapOf(
                    "invitation_id" to inv.id, "title" to inv.title, "starts_at" to inv.startsAt, "ends_at" to inv.endsAt, "timezone" to "Europe/Warsaw",
                    "location_text" to (loc?.get("name") ?: loc?.get("district")), "hero_image_url" to inv.data["hero_image_url"],
                    "host_display_name" to b.profiles.displayNameOf(inv.ownerId), "host_name" to b.profiles.displayNameOf(inv.ownerId),
                    "host_avatar_url" to b.profiles.avatarOf(inv.ownerId), "commitment" to inv.guests[viewer.id]?.seatPendingReason,
                )
            }
            return ok(
                mapOf(
                    "events" to eventsFor(viewer), "pending" to pending, "viewer_app_user_id" to viewer.id,
                    "reminder_preferences" to prefs(viewer.id), "google_calendar_connected" to (viewer.id in googleConnected),
                    "apple_calendar_feed_connected" to (viewer.id in feedTokens.values),
                ),
            )
        }
        val body = req.json
        return when (body.text("action")) {
            "rsvp" -> {
                val id = body.text("event_id")
                findEvent(viewer, id)
                val response = body.text("response") ?: throw HttpError(422, mapOf("ok" to false, "error" to "missing_response"))
                rsvps["$id|${viewer.id}"] = response
                ok(mapOf("ok" to true, "event" to findEvent(viewer, id), "notifications" to mapOf("sent" to 0, "failed" to 0, "suppressed" to 0)))
            }
            "cancel" -> {
                val id = body.text("event_id")
                val event = findEvent(viewer, id)
                val inv = b.invitations.byId(id)
                if (inv == null) {
                    ideaEvents.remove(id)
                    return ok(mapOf("ok" to true, "event" to event + ("status" to "cancelled")))
                }
                val host = inv.isHost(viewer.id)
                if (host) { inv.status = "archived"; inv.version++; inv.updatedAt = now() } else inv.guests[viewer.id]?.let { it.state = "withdrawn"; it.at = now() }
                val notified = if (host) inv.confirmed().size else 1
                ok(mapOf("ok" to true, "event" to eventFromInvitation(inv, viewer), "notifications" to mapOf("sent" to notified, "failed" to 0, "suppressed" to 0)))
            }
            "reminder_preferences" -> {
                val p = mapOf(
                    "enabled" to (body.bool("enabled") ?: true),
                    "default_methods" to (body.strList("default_methods") ?: listOf("push")),
                    "default_minutes_before" to (body.arr("default_minutes_before")?.mapNotNull { runCatching { it.asInt }.getOrNull() } ?: listOf(60)),
                )
                reminderPrefs[viewer.id] = p
                ok(mapOf("ok" to true, "reminder_preferences" to p))
            }
            "create_feed_token" -> {
                val existing = feedTokens.entries.firstOrNull { it.value == viewer.id }?.key
                val rotate = body.bool("rotate") == true
                val token = if (existing != null && !rotate) existing else {
                    existing?.let { feedTokens.remove(it) }
                    randomString(32).also { feedTokens[it] = viewer.id }
                }
                val path = "127.0.0.1:${b.port}/calendar/feed/$token.ics"
                ok(mapOf("ok" to true, "webcal_url" to "webcal://$path", "https_url" to "http://$path", "existing" to (existing != null && !rotate)))
            }
            else -> throw HttpError(400, mapOf("ok" to false, "error" to "unknown_action"))
        }
    }

    /** GET /calendar/feed/<token>.ics: the member's events as iCalendar. */
    private fun feed(req: Req): Resp {
        val token = req.sub.removeSuffix(".ics")
        val userId = feedTokens[token] ?: throw HttpError(404, mapOf("error" to "feed_not_found"))
        val viewer = b.auth.userById(userId) ?: throw HttpError(404, mapOf("error" to "feed_not_found"))
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneId.of("UTC"))
        val text = buildString {
            append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stub-backend//calendar//EN\r\n")
            eventsFor(viewer).forEach { e ->
                append("BEGIN:VEVENT\r\nUID:${e["external_uid"] ?: e["id"]}\r\n")
                append("DTSTART:${fmt.format(Instant.parse(e["starts_at"].toString()))}\r\n")
                append("DTEND:${fmt.format(Instant.parse(e["ends_at"].toString()))}\r\n")
                append("SUMMARY:${e["title"].toString().replace(",", "\\,")}\r\n")
                if (e["status"] == "cancelled") append("STATUS:CANCELLED\r\n")
                append("END:VEVENT\r\n")
            }
            append("END:VCALENDAR\r\n")
        }
        return Resp(200, null, text.toByteArray(), "text/calendar; charset=utf-8")
    }

    // ---------- spotka-calendar-google ----------

    private fun google(req: Req): Resp {
        val viewer = b.user(req)
        val body = req.json
        return when (body.text("action")) {
            "oauth_init" -> {
                val state = randomString(24)
                googleStates[state] = viewer.id
                ok(mapOf("ok" to true, "auth_url" to "${b.baseUrl}/calendar/google/connect?state=$state"))
            }
            "disconnect" -> {
                googleConnected -= viewer.id
                googleSynced.remove(viewer.id)
                ok(mapOf("ok" to true, "message" to "Google Calendar disconnected."))
            }
            "sync_event" -> {
                if (viewer.id !in googleConnected) throw HttpError(409, mapOf("ok" to false, "error" to "google_not_connected", "reason" to "not_connected"))
                val id = body.text("event_id")
                val event = findEvent(viewer, id)
                val synced = googleSynced.getOrPut(viewer.id) { HashSet() }
                // Only the event id is recorded in the in-memory googleSynced set. Nothing is sent
                // to Google Calendar, so no event appears there even though the reply says "Added
                // to Google Calendar."
                val existing = !synced.add(id!!)
                ok(mapOf("ok" to true, "event" to event, "existing" to existing, "message" to "Added to Google Calendar.", "reminder_preferences" to prefs(viewer.id)))
            }
            else -> throw HttpError(400, mapOf("ok" to false, "error" to "unknown_action"))
        }
    }

    /** GET /calendar/google/connect?state=...: the stand-in consent page; opening it connects. */
    private fun googleConnect(req: Req): Resp {
        val userId = googleStates.remove(req.query["state"]) ?: throw HttpError(400, mapOf("error" to "invalid_state"))
        googleConnected += userId
        return Resp(200, null, "<html><body><p>Google Calendar connected. You can return to the app.</p></body></html>".toByteArray(), "text/html; charset=utf-8")
    }
}
