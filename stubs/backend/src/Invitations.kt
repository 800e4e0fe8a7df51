/*
 * Stand-in replacement backend for local runs and tests: the spotka-invitations edge function.
 * GET reads the member's whole invitations state (own invitations, co-host and member invites,
 * matches from other members' published invitations, held seats, suggestions, attendance due);
 * POST runs one "action". Host edits carry expected_version and are refused with edit_conflict
 * when stale; every edit keeps a snapshot so undo_last_change can step back. Seats, co-hosts,
 * personal and external invites, event Q&A and after-event feedback all live here in memory.
 * The few model-written answers (drafts from a message, link or photo, improvement proposals,
 * hero images, place suggestions, match reasons) come from Ai.kt.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64

internal class Guest(var state: String, var at: String) {
    var feedback: String? = null
    var seatPendingReason: String? = null
    var hideReason: String? = null
    var sharedKind: String? = null
    var sharedRef: String? = null
    var discoverySource: String? = null
}

internal class PersonalInvite(val id: String, val invitationId: String, val senderId: String, val firstName: String, val ref: String) {
    val createdAt = now()
    var status = "pending"
    var openedAt: String? = null
    var acceptedAt: String? = null
    var revokedAt: String? = null
    var claimedBy: String? = null
}

internal class ExternalInvite(val id: String, val invitationId: String, val email: String, val token: String, val senderId: String) {
    val createdAt = now()
    val sentAt = createdAt
    var status = "pending"
    var acceptedAt: String? = null
    var acceptedUserId: String? = null
}

internal class MemberInviteRec(val inviteeId: String, val inviterId: String, val conversationId: String?) {
    var status = "pending"
}

internal class EventQuestion(val id: String, val invitationId: String, val askerId: String, val text: String) {
    val createdAt = now()
    var answer: String? = null
    var answeredAt: String? = null
    var status = "pending"
}

internal class EventFeedbackRec(val id: String, val sourceTable: String, val sourceId: String) {
    var body: String? = null
    var rating: Int? = null
    var quotePublic = false
    val createdAt = now()
}

/** One invitation. [data] holds the host-editable wire fields, so a snapshot is a plain copy. */
internal class Inv(val id: String, val ownerId: String) {
    val createdAt = now()
    var updatedAt = createdAt
    var status = "draft"
    var version = 1
    val data = LinkedHashMap<String, Any?>()
    val cohosts = LinkedHashMap<String, String>()
    val guests = LinkedHashMap<String, Guest>()
    val favorites = linkedSetOf<String>()
    val history = ArrayDeque<Map<String, Any?>>()
    val token = randomString(10, "abcdefghijkmnpqrstuvwxyz23456789")
    var publishedAt: String? = null
    var encounterId: String? = null
    var latestGuestActivityAt: String? = null
    var heroCount = 0
    val memberInvites = LinkedHashMap<String, MemberInviteRec>()
    val attendance = LinkedHashMap<String, String>()
    val notes = mutableListOf<Pair<String, String>>()

    var title: String
        get() = (data["title"] as? String).orEmpty()
        set(v) { data["title"] = v }
    val description: String get() = (data["description"] as? String).orEmpty()
    val visibility: String get() = (data["visibility"] as? String) ?: "public"
    val capacity: Int get() = (data["capacity"] as? Number)?.toInt() ?: 2
    val startsAt: String? get() = data["event_starts_at"] as? String
    val endsAt: String? get() = data["event_ends_at"] as? String

    /** The public share ref: a slug of the title plus a fixed token. */
    val shareRef: String
        get() = (title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifEmpty { "event" }) + "-" + token

    fun confirmed() = guests.filterValues { it.state == "confirmed" }.keys.toList()
    fun waiting() = guests.filterValues { it.state == "interested" }.keys.toList()
    fun held() = guests.filterValues { it.state == "confirmed" || it.state == "interested" }.keys.toList()
    fun acceptedCohosts() = cohosts.filterValues { it == "accepted" }.keys.toList()
    fun isHost(userId: String) = userId == ownerId || cohosts[userId] == "accepted"
    fun seatsRemaining() = maxOf(0, capacity - 1 - confirmed().size)

    fun isOver(): Boolean {
        val end = endsAt ?: startsAt ?: return false
        return runCatching { Instant.parse(end).isBefore(Instant.now()) }.getOrDefault(false)
    }
}

internal class InvitationsApi(private val b: BackendServer) {
    private val invs = LinkedHashMap<String, Inv>()
    private val personalInvites = LinkedHashMap<String, PersonalInvite>()
    private val externalInvites = LinkedHashMap<String, ExternalInvite>()
    private val questions = LinkedHashMap<String, EventQuestion>()
    private val eventFeedback = HashMap<String, EventFeedbackRec>()
    private val selfReports = HashMap<String, String>()
    private val moreLikeThis = HashMap<String, String>()
    private val peerSignals = HashMap<String, MutableMap<String, Boolean>>()
    private val suggestions = HashMap<String, MutableList<Map<String, Any?>>>()
    private val hiddenSuggestions = HashMap<String, MutableSet<String>>()
    private val reasonFeedback = HashMap<String, MutableMap<String, Int>>()
    private val feedbackKeys = HashSet<String>()
    private val reports = mutableListOf<Map<String, Any?>>()

    fun register() = b.function("spotka-invitations", ::handle)

    fun all(): Collection<Inv> = invs.values
    fun byId(id: String?): Inv? = id?.let { invs[it] }
    fun ownedBy(userId: String): List<Inv> = invs.values.filter { it.ownerId == userId && it.status != "archived" }
    fun byEncounter(encounterId: String?): Inv? = encounterId?.let { e -> invs.values.firstOrNull { it.encounterId == e } }

    private fun err(status: Int, code: String, message: String, fieldErrors: Map<String, String>? = null): Nothing =
        throw HttpError(status, mapOf("ok" to false, "error" to mapOf("code" to code, "message" to message, "field_errors" to fieldErrors)))

    private fun find(id: String?): Inv {
        val inv = byId(id) ?: byRef(id)
        if (inv == null || inv.status == "deleted") err(404, "invitation_not_found", "That invitation no longer exists.")
        return inv
    }

    private fun byRef(ref: String?): Inv? = ref?.let { r -> invs.values.firstOrNull { it.shareRef == r || it.token == r } }

    // ---------- wire shapes ----------

    fun reliability(userId: String): Map<String, Any?> {
        val seats = invs.values.filter { it.guests[userId]?.state == "confirmed" }
        val attended = invs.values.count { it.attendance[userId] == "attended" }
        val hosted = invs.values.filter { it.ownerId == userId && it.publishedAt != null }
        val cancelled = hosted.count { it.status == "archived" && it.confirmed().isNotEmpty() }
        return mapOf(
            "committed_events" to seats.size, "attended_count" to attended, "hosted_events" to hosted.size,
            "host_cancelled_count" to cancelled, "show_guest_badge" to (attended >= 3), "show_host_badge" to (hosted.size >= 3 && cancelled == 0),
        )
    }

    fun chip(userId: String): Map<String, Any?> = mapOf(
        "user_id" to userId, "display_name" to b.profiles.displayNameOf(userId), "avatar_url" to b.profiles.avatarOf(userId),
        "reliability" to reliability(userId),
    )

    private fun cohostsJson(inv: Inv) = inv.cohosts.map { (uid, status) ->
        mapOf("user_id" to uid, "display_name" to b.profiles.displayNameOf(uid), "avatar_url" to b.profiles.avatarOf(uid), "status" to status, "reliability" to reliability(uid))
    }

    private fun expectedCost(inv: Inv): Map<String, Any?> {
        val model = (inv.data["cost_model"] as? String) ?: "free"
        val price = (inv.data["price_pln"] as? Number)?.toDouble()
        return mapOf(
            "basis" to model,
            "label" to when (model) {
                "free" -> "Free"
                "host_priced" -> price?.let { "${formatPln(it)} zł" } ?: "Priced by host"
                "sponsored" -> "Sponsored"
                else -> Catalog.humanize(model)
            },
            "amount_pln" to if (model == "host_priced") price ?: 0.0 else 0.0,
            "is_free" to (model == "free" || model == "sponsored"),
            "note" to inv.constraints()["cost_note"],
        )
    }

    private fun formatPln(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else String.format(java.util.Locale.US, "%.2f", v)

    @Suppress("UNCHECKED_CAST")
    private fun Inv.constraints(): MutableMap<String, Any?> =
        data.getOrPut("constraints") { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>

    private fun shareUrl(inv: Inv) = if (inv.publishedAt != null) "https://shortlink.example/i/${inv.shareRef}" else null

    /** The shared event fields of invitations, matches, interests and invites. */
    private fun eventFields(inv: Inv): Map<String, Any?> = mapOf(
        "title" to inv.title,
        "description" to inv.description,
        "theme" to inv.data["theme"],
        "activity_title" to inv.data["activity_title"],
        "time_windows" to (inv.data["time_windows"] ?: emptyList<Any>()),
        "event_starts_at" to inv.startsAt,
        "event_ends_at" to inv.endsAt,
        "source_city_event_id" to inv.data["source_city_event_id"],
        "source_city_event_url" to inv.data["source_city_event_url"],
        "location_candidates" to (inv.data["location_candidates"] ?: emptyList<Any>()),
        "cost_model" to ((inv.data["cost_model"] as? String) ?: "free"),
        "price_pln" to inv.data["price_pln"],
        "expected_cost" to expectedCost(inv),
        "constraints" to inv.constraints(),
        "capacity" to inv.capacity,
        "min_capacity" to inv.data["min_capacity"],
        "languages" to (inv.data["languages"] ?: emptyList<Any>()),
        "gender_preference" to inv.data["gender_preference"],
        "host_blurb" to inv.data["host_blurb"],
        "hero_image_url" to inv.data["hero_image_url"],
    )

    private fun counts(inv: Inv): Map<String, Any?> {
        val confirmed = inv.confirmed()
        val held = inv.held()
        return mapOf(
            "interested_count" to held.size,
            "interested_preview" to held.take(5).map(::chip),
            "confirmed_attendees" to confirmed.map(::chip),
            "confirmed_attendee_count" to confirmed.size,
            "active_guest_count" to confirmed.size,
            "guest_seats_remaining" to inv.seatsRemaining(),
        )
    }

    fun invitationJson(inv: Inv, viewerId: String): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        out.putAll(eventFields(inv))
        out.putAll(counts(inv))
        out["id"] = inv.id
        out["public_share_url"] = shareUrl(inv)
        out["status"] = inv.status
        out["version"] = inv.version
        out["short_title"] = inv.data["short_title"]
        out["activity_id"] = inv.data["activity_id"]
        out["venue_hours"] = inv.data["venue_hours"]
        out["max_travel_minutes"] = inv.data["max_travel_minutes"]
        out["host_role"] = "peer"
        out["appeal_breadth"] = inv.data["appeal_breadth"]
        out["host_hook"] = inv.data["host_hook"]
        out["host_display_name"] = b.profiles.displayNameOf(inv.ownerId)
        out["host_avatar_url"] = b.profiles.avatarOf(inv.ownerId)
        out["hero_image_card_url"] = inv.data["hero_image_url"]
        out["hero_image_thumb_url"] = inv.data["hero_image_url"]
        out["hero_image_lqip"] = null
        out["hero_image_status"] = inv.data["hero_image_status"]
        out["hero_image_prompt"] = inv.data["hero_image_prompt"]
        out["cohosts"] = cohostsJson(inv)
        out["viewer_is_host"] = inv.isHost(viewerId)
        out["viewer_is_owner"] = inv.ownerId == viewerId
        out["viewer_cohost_user_id"] = if (inv.cohosts[viewerId] == "accepted") viewerId else null
        out["visibility"] = inv.visibility
        out["host_reliability"] = reliability(inv.ownerId)
        out["guest_states"] = if (inv.isHost(viewerId)) inv.guests.map { (uid, g) -> chip(uid) + ("state" to g.state) } else emptyList()
        out["has_upcoming_encounter"] = inv.encounterId != null && !inv.isOver()
        out["latest_guest_activity_at"] = inv.latestGuestActivityAt
        out["published_at"] = inv.publishedAt
        out["created_at"] = inv.createdAt
        out["updated_at"] = inv.updatedAt
        return out
    }

    fun matchJson(inv: Inv, viewer: User): Map<String, Any?> {
        val p = b.profiles.of(viewer)
        val reasons = withDemotions(viewer.id, Ai.matchReasons(b.profiles.allInterests(p), inv.title + " " + inv.description + " " + (inv.data["theme"] ?: "")))
        val guest = inv.guests[viewer.id]
        val host = b.auth.userById(inv.ownerId)
        val out = LinkedHashMap<String, Any?>()
        out.putAll(eventFields(inv))
        out.putAll(counts(inv))
        out["invitation_id"] = inv.id
        out["host_display_name"] = b.profiles.displayNameOf(inv.ownerId)
        out["host_avatar_url"] = b.profiles.avatarOf(inv.ownerId)
        out["host_user_id"] = inv.ownerId
        out["hero_image_card_url"] = inv.data["hero_image_url"]
        out["hero_image_thumb_url"] = inv.data["hero_image_url"]
        out["cohosts"] = cohostsJson(inv).filter { it["status"] == "accepted" }
        out["host_one_liner"] = host?.let { Ai.introOneLiner(b.profiles.firstName(it), b.profiles.of(it).fields["job_title"] as? String, b.profiles.allInterests(b.profiles.of(it)).map(Catalog::label)) }
        out["appeal_breadth"] = inv.data["appeal_breadth"]
        out["guest_pitch"] = Ai.guestPitch(inv.title, inv.description)
        out["reason"] = reasons.firstOrNull()?.get("text")
        out["selection_reasons"] = reasons
        out["viewer_interest_state"] = guest?.state?.takeIf { it == "confirmed" || it == "interested" || it == "passed" }
        out["host_reliability"] = reliability(inv.ownerId)
        out["is_favorite"] = viewer.id in inv.favorites
        out["shared_invitation_kind"] = guest?.sharedKind
        out["shared_invitation_ref"] = guest?.sharedRef
        out["host_pronoun"] = host?.let { b.profiles.of(it).fields["pronouns"] as? String }
        return out
    }

    private fun myInterestJson(inv: Inv, viewerId: String): Map<String, Any?> {
        val g = inv.guests[viewerId]!!
        val out = LinkedHashMap<String, Any?>()
        out.putAll(eventFields(inv))
        out.putAll(counts(inv))
        out["invitation_id"] = inv.id
        out["public_share_url"] = shareUrl(inv)
        out["visibility"] = inv.visibility
        out["state"] = g.state
        out["host_display_name"] = b.profiles.displayNameOf(inv.ownerId)
        out["host_avatar_url"] = b.profiles.avatarOf(inv.ownerId)
        out["host_reliability"] = reliability(inv.ownerId)
        out["host_user_id"] = inv.ownerId
        out["has_upcoming_encounter"] = inv.encounterId != null && !inv.isOver()
        out["has_upcoming_plan"] = g.state == "confirmed" && inv.startsAt != null && !inv.isOver()
        out["calendar_event_id"] = if (g.state == "confirmed" && inv.startsAt != null) inv.id else null
        out["group_conversation_id"] = if (g.state == "confirmed") b.messaging.eventConversationId(inv) else null
        out["seat_pending_reason"] = g.seatPendingReason
        out["guest_pitch"] = Ai.guestPitch(inv.title, inv.description)
        return out
    }

    // ---------- state ----------

    private fun visibleToViewer(inv: Inv, viewerId: String): Boolean =
        inv.visibility != "private" || inv.guests.containsKey(viewerId) || inv.memberInvites.containsKey(viewerId) ||
            personalInvites.values.any { it.invitationId == inv.id && it.claimedBy == viewerId }

    /** Other members' open invitations the viewer may join, best interest overlap first. */
    fun matchesFor(viewer: User): List<Inv> {
        val interests = b.profiles.allInterests(b.profiles.of(viewer)).toSet()
        return invs.values.filter { inv ->
            inv.status == "published" && !inv.isHost(viewer.id) && inv.cohosts[viewer.id] == null && !inv.isOver() &&
                visibleToViewer(inv, viewer.id) && inv.guests[viewer.id]?.state.let { it != "passed" && it != "withdrawn" }
        }.sortedWith(
            compareByDescending<Inv> { inv -> Catalog.interestsIn(inv.title + " " + inv.description).count { it in interests } }
                .thenByDescending { it.publishedAt ?: it.createdAt },
        )
    }

    fun homeEvents(viewer: User): List<Map<String, Any?>> = matchesFor(viewer).take(6).map { inv ->
        val loc = (inv.data["location_candidates"] as? List<*>)?.firstOrNull().asMap()
        mapOf(
            "cost_model" to ((inv.data["cost_model"] as? String) ?: "free"),
            "price_pln" to inv.data["price_pln"],
            "place" to (loc?.get("name") ?: loc?.get("district")),
            "time_windows" to (inv.data["time_windows"] ?: emptyList<Any>()),
            "description" to inv.description,
            "host_name" to b.profiles.displayNameOf(inv.ownerId),
            "host_avatar_url" to b.profiles.avatarOf(inv.ownerId),
            "match_tag" to "match",
            "invitation_id" to inv.id,
            "title" to inv.title,
            "event_starts_at" to inv.startsAt,
            "event_ends_at" to inv.endsAt,
            "capacity" to inv.capacity,
            "seats_taken" to inv.confirmed().size,
            "source" to "invitation",
            "is_favorite" to (viewer.id in inv.favorites),
            "image_url" to inv.data["hero_image_url"],
            "image_card_url" to inv.data["hero_image_url"],
            "image_thumb_url" to inv.data["hero_image_url"],
            "match_reason" to Ai.matchReasons(b.profiles.allInterests(b.profiles.of(viewer)), inv.title + " " + inv.description).firstOrNull()?.get("text"),
        )
    }

    private fun publishedCount(userId: String) = invs.values.count { it.ownerId == userId && it.status == "published" }

    private fun suggestionsFor(viewer: User, ensure: Boolean): List<Map<String, Any?>> {
        val list = suggestions.getOrPut(viewer.id) { mutableListOf() }
        val hidden = hiddenSuggestions.getOrPut(viewer.id) { linkedSetOf() }
        if (ensure) {
            val have = list.map { it["taxonomy_slug"] }.toSet()
            b.profiles.allInterests(b.profiles.of(viewer)).filter { it !in have }.forEach { slug ->
                list += Ai.suggestion(slug)
            }
        }
        return list.filter { it["id"] !in hidden }
    }

    private fun state(req: Req): Resp {
        val viewer = b.user(req)
        val p = b.profiles.of(viewer)
        val ensure = req.query["ensure"]?.equals("true", ignoreCase = true) ?: true
        val mine = invs.values.filter { (it.ownerId == viewer.id || it.cohosts[viewer.id] == "accepted") && it.status != "archived" && it.status != "deleted" }
            .sortedByDescending { it.updatedAt }
        val held = invs.values.filter { it.guests[viewer.id]?.state.let { s -> s == "confirmed" || s == "interested" } && (it.status == "published" || it.status == "paused") }
        val interestCount = held.count { !it.isOver() }
        val target = 2
        val slots = maxOf(0, target - interestCount)
        val allMatches = matchesFor(viewer)
        val shownMatches = if (slots == 0) allMatches.filter { it.guests.containsKey(viewer.id) } else allMatches
        val published = publishedCount(viewer.id)
        val attendanceDue = invs.values.filter { it.isHost(viewer.id) && it.isOver() && it.encounterId != null && it.confirmed().any { uid -> it.attendance[uid] == null } }
            .map { inv ->
                mapOf(
                    "encounter_id" to inv.encounterId, "invitation_id" to inv.id, "title" to inv.title, "starts_at" to inv.startsAt,
                    "participants" to inv.confirmed().map { uid -> chip(uid) - "reliability" + ("outcome" to (inv.attendance[uid] ?: "pending")) },
                )
            }
        val body = linkedMapOf<String, Any?>(
            "ok" to true,
            "my_invitations" to mine.map { invitationJson(it, viewer.id) },
            "cohost_invites" to invs.values.filter { it.cohosts[viewer.id] == "invited" && it.status != "archived" }.map {
                mapOf("invitation_id" to it.id, "title" to it.title, "hero_image_url" to it.data["hero_image_url"], "host_display_name" to b.profiles.displayNameOf(it.ownerId))
            },
            "invited" to invs.values.filter { it.memberInvites[viewer.id]?.status == "pending" && it.status == "published" }.map { inv ->
                val rec = inv.memberInvites[viewer.id]!!
                eventFields(inv) + mapOf(
                    "invitation_id" to inv.id, "conversation_id" to rec.conversationId, "guest_pitch" to Ai.guestPitch(inv.title, inv.description),
                    "invited_by_name" to b.profiles.displayNameOf(rec.inviterId), "invited_by_avatar_url" to b.profiles.avatarOf(rec.inviterId),
                )
            },
            "matches" to shownMatches.map { matchJson(it, viewer) },
            "my_interests" to held.map { myInterestJson(it, viewer.id) },
            "suggestions" to suggestionsFor(viewer, ensure),
            "attendance_due" to attendanceDue,
            "viewer_reliability" to reliability(viewer.id),
            "rank_run_id" to rankRunId(viewer.id, shownMatches),
            "ranking_mode" to "interest_overlap",
            "generating" to false,
            "ranking_pending" to false,
            "matches_empty_reason" to when {
                shownMatches.isNotEmpty() -> null
                slots == 0 && allMatches.isNotEmpty() -> "interest_cap"
                else -> "no_open_invitations"
            },
            "required_count" to 3,
            "interest_target" to target,
            "has_three_published" to (published >= 3),
            "published_count" to published,
            "interest_count" to interestCount,
            "interest_slots_remaining" to slots,
            "discoverable_by_contacts" to (p.fields["discoverable_by_contacts"] as? Boolean ?: true),
            "contact_sync_offer_dismissed_at" to p.contactOfferDismissedAt,
            "signal_gap" to b.ideas.signalGap(p),
            "meet_prefs" to b.ideas.meetPrefsJson(p),
            "member_availability" to (p.availability ?: mapOf("availability" to emptyMap<String, Any>(), "availability_times" to emptyMap<String, Any>(), "part_times" to emptyMap<String, Any>())),
        )
        return ok(body)
    }

    private fun rankRunId(userId: String, matches: List<Inv>): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((userId + matches.joinToString { it.id + it.version }).toByteArray())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(16)
    }

    // ---------- responses ----------

    private fun mr(inv: Inv?, viewerId: String, extra: Map<String, Any?> = emptyMap()): Resp {
        val invJson = inv?.let { invitationJson(it, viewerId) }
        val data = LinkedHashMap<String, Any?>()
        if (inv != null) {
            data["invitation_id"] = inv.id
            data["invitation"] = invJson
            data["cohosts"] = cohostsJson(inv)
            data["status_patch"] = mapOf("id" to inv.id, "status" to inv.status, "version" to inv.version, "visibility" to inv.visibility, "public_share_url" to shareUrl(inv))
        }
        data.putAll(extra)
        val published = publishedCount(viewerId)
        return ok(
            mapOf(
                "ok" to true, "data" to data, "invitation" to invJson,
                "onboarding_gate" to mapOf("has_three_published" to (published >= 3), "published_count" to published),
            ),
        )
    }

    private fun okEnvelope(data: Any?) = ok(mapOf("ok" to true, "data" to data))

    // ---------- dispatch ----------

    private fun handle(req: Req): Resp {
        if (req.method == "GET") return state(req)
        val body = req.json
        val action = body.text("action") ?: err(400, "invalid_request", "action is required")
        // Peek and decline are the two calls made before sign-in, with the anon key as bearer.
        if (action == "peek_external_invite") return peekExternal(body)
        if (action == "decline_external_invite") return declineExternal(body)
        val viewer = b.user(req)
        return when (action) {
            "create_invitation" -> create(viewer, body.text("message")?.let { Ai.draftFromMessage(it) } ?: emptyMap())
            "create_from_link" -> {
                val url = body.text("url")
                if (url == null || !Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(url)) err(422, "invalid_url", "That link can't be read.", mapOf("url" to "invalid"))
                create(viewer, Ai.draftFromLink(url) + ("source_city_event_url" to url))
            }
            "create_from_photo" -> createFromPhoto(viewer, body)
            "create_from_suggestion" -> {
                val id = body.text("suggestion_id")
                val s = suggestions[viewer.id]?.firstOrNull { it["id"] == id } ?: err(404, "suggestion_not_found", "That suggestion is gone.")
                hiddenSuggestions.getOrPut(viewer.id) { linkedSetOf() } += id!!
                create(viewer, mapOf("title" to s["title"], "description" to s["description"], "theme" to s["taxonomy_slug"]))
            }
            "hide_suggestion" -> {
                val id = body.text("suggestion_id") ?: err(400, "invalid_request", "suggestion_id is required")
                hiddenSuggestions.getOrPut(viewer.id) { linkedSetOf() } += id
                mr(null, viewer.id, mapOf("dismissed" to true))
            }
            "edit_invitation" -> edit(viewer, body) { inv ->
                val message = body.text("message")
                if (message != null) {
                    inv.data["feed_message"] = message
                    Ai.applyMessage(inv.data, message)
                } else null
            }
            "set_invitation_details" -> edit(viewer, body) { inv ->
                if (body.has("title", true)) inv.title = body.str("title").orEmpty()
                if (body.has("description", true)) inv.data["description"] = body.str("description").orEmpty()
                if (body.has("theme", true)) inv.data["theme"] = body.str("theme")
                null
            }
            "set_time_windows" -> edit(viewer, body) { inv ->
                val windows = body.arr("time_windows")?.mapNotNull { plain(it).asMap() }.orEmpty().map { w ->
                    mapOf("dow" to (w["dow"] as? Number)?.toInt(), "start" to w["start"], "end" to w["end"], "timezone" to (w["timezone"] ?: "Europe/Warsaw"), "date" to w["date"])
                }
                inv.data["time_windows"] = windows
                body.str("time_note")?.let { inv.constraints()["time_note"] = it }
                val (start, end) = windowInstants(windows)
                inv.data["event_starts_at"] = start
                inv.data["event_ends_at"] = end
                null
            }
            "set_audience" -> edit(viewer, body) { inv ->
                val cap = body.int("capacity") ?: inv.capacity
                val min = body.int("min_capacity")
                if (cap < 2) err(422, "invalid_capacity", "Capacity must be at least 2.", mapOf("capacity" to "min 2"))
                if (min != null && min > cap) err(422, "invalid_min_capacity", "Minimum can't exceed capacity.", mapOf("min_capacity" to "too large"))
                if (cap - 1 < inv.confirmed().size) err(409, "capacity_below_guests", "More guests have joined than that.")
                inv.data["capacity"] = cap
                inv.data["min_capacity"] = min
                inv.data["gender_preference"] = body.str("gender_preference")
                inv.constraints()["gender"] = body.str("gender_preference")
                null
            }
            "set_languages" -> edit(viewer, body) { inv -> inv.data["languages"] = body.strList("languages").orEmpty(); null }
            "set_location_candidates" -> edit(viewer, body) { inv ->
                inv.data["location_candidates"] = body.arr("location_candidates")?.mapNotNull { plain(it).asMap() }.orEmpty().map { l ->
                    val name = l["name"] as? String
                    l + mapOf(
                        "maps_url" to (l["lat"]?.let { lat -> "https://maps.google.com/?q=$lat,${l["lng"]}" }
                            ?: name?.let { "https://maps.google.com/?q=" + java.net.URLEncoder.encode(it, Charsets.UTF_8) }),
                        "no_fixed_venue" to (name == null && l["venue_id"] == null),
                    )
                }
                if (body.has("location_note", false)) inv.constraints()["location_note"] = body.str("location_note")
                null
            }
            "set_cost_model" -> edit(viewer, body) { inv ->
                val model = body.text("cost_model") ?: err(422, "invalid_cost_model", "cost_model is required", mapOf("cost_model" to "required"))
                val price = body.dbl("price_pln")
                if (model == "host_priced" && (price == null || price < 0)) err(422, "invalid_price", "Enter a price.", mapOf("price_pln" to "required"))
                inv.data["cost_model"] = model
                inv.data["price_pln"] = if (model == "host_priced") price else null
                if (body.has("cost_note", false)) inv.constraints()["cost_note"] = body.str("cost_note")
                inv.constraints()["sponsor_name"] = body.str("sponsor_name")?.takeIf { model == "sponsored" && it.isNotBlank() }
                null
            }
            "set_invitation_visibility" -> {
                val inv = hostInv(viewer, body.text("invitation_id"))
                val visibility = body.text("visibility") ?: err(422, "invalid_visibility", "visibility is required")
                change(inv) { inv.data["visibility"] = if (visibility == "private") "private" else "public" }
                mr(inv, viewer.id)
            }
            "publish_invitation" -> edit(viewer, body) { inv ->
                if (inv.title.isBlank()) err(422, "missing_title", "Give the invitation a title first.", mapOf("title" to "required"))
                body.text("visibility")?.let { inv.data["visibility"] = if (it == "private") "private" else "public" }
                inv.status = "published"
                if (inv.publishedAt == null) inv.publishedAt = now()
                "Published."
            }
            "pause_invitation" -> edit(viewer, body) { inv ->
                if (inv.status != "published") err(409, "not_published", "Only a published invitation can be paused.")
                inv.status = "paused"
                "Paused."
            }
            "archive_invitation" -> edit(viewer, body) { inv ->
                inv.status = "archived"
                inv.confirmed().forEach { uid -> b.messaging.notice(inv.ownerId, uid, "${inv.title} was cancelled by the host.") }
                "Archived."
            }
            "delete_unpublished_invitation" -> {
                val inv = hostInv(viewer, body.text("id"))
                checkVersion(inv, body)
                if (inv.publishedAt != null || inv.held().isNotEmpty()) err(409, "already_published", "Published invitations can only be archived.")
                inv.status = "deleted"
                invs.remove(inv.id)
                mr(null, viewer.id, mapOf("invitation_id" to inv.id, "dismissed" to true))
            }
            "improve_invitation" -> {
                val inv = hostInv(viewer, body.text("id"))
                checkVersion(inv, body)
                val message = body.text("message") ?: "Make the invitation clearer and more inviting." // the wizard's "Ask Fern to improve it" sends none
                ok(mapOf("ok" to true, "data" to mapOf("proposal" to Ai.improve(inv.title, inv.description, message))))
            }
            "apply_improvement" -> edit(viewer, body) { inv ->
                body.obj("patch")?.entrySet()?.forEach { (k, v) ->
                    if (k in setOf("title", "short_title", "description", "theme", "host_hook", "appeal_breadth", "activity_title")) inv.data[k] = plain(v)
                }
                body.str("host_blurb")?.let { inv.data["host_blurb"] = it }
                if (body.bool("regenerate_hero") == true) newHero(inv, null)
                "Applied the proposal."
            }
            "regenerate_invitation_hero" -> regenerateHero(viewer, body)
            "undo_last_change" -> {
                val inv = hostInv(viewer, body.text("id"))
                val snapshot = inv.history.removeLastOrNull() ?: err(409, "nothing_to_undo", "There is nothing to undo.")
                inv.data.clear()
                inv.data.putAll(deepCopy(snapshot).asMap().orEmpty())
                @Suppress("UNCHECKED_CAST")
                (snapshot["__status"] as? String)?.let { inv.status = it }
                inv.data.remove("__status")
                inv.version++
                inv.updatedAt = now()
                mr(inv, viewer.id, mapOf("explanation" to "Undid the last change."))
            }
            "set_availability" -> {
                val p = b.profiles.of(viewer)
                p.availability = mapOf(
                    "availability" to (body.any("availability") ?: emptyMap<String, Any>()),
                    "availability_times" to (body.any("availability_times") ?: emptyMap<String, Any>()),
                    "part_times" to (body.any("part_times") ?: (p.availability?.get("part_times") ?: emptyMap<String, Any>())),
                )
                mr(null, viewer.id, mapOf("rerank_required" to true))
            }
            "place_suggestions" -> {
                val inv = hostInv(viewer, body.text("id"))
                okEnvelope(Ai.placeSuggestions(inv.title, inv.description, body.any("draft").asMap().orEmpty()))
            }
            "event_outline" -> eventOutline(viewer, body.text("invitation_id"))
            "search_matches" -> {
                val query = body.text("query").orEmpty()
                val breadth = body.int("breadth") ?: 0
                val limit = (body.int("limit") ?: 30).coerceIn(1, 100)
                val found = searchMatches(viewer, query, breadth)
                ok(mapOf("ok" to true, "matches" to found.take(limit).map { matchJson(it, viewer) }, "breadth" to breadth, "has_more" to (found.size > limit)))
            }
            "express_interest" -> expressInterest(viewer, body)
            "pass" -> {
                val inv = find(body.text("invitation_id"))
                val g = inv.guests.getOrPut(viewer.id) { Guest("passed", now()) }
                val wasConfirmed = g.state == "confirmed"
                g.state = "passed"; g.at = now(); g.feedback = body.str("feedback")
                if (wasConfirmed) promoteWaiting(inv)
                mr(null, viewer.id, mapOf("invitation_id" to inv.id, "state" to "passed", "dismissed" to true))
            }
            "withdraw_interest" -> {
                val inv = find(body.text("invitation_id"))
                val g = inv.guests[viewer.id]
                if (g?.state == "passed") {
                    inv.guests.remove(viewer.id)
                    return mr(null, viewer.id, mapOf("invitation_id" to inv.id, "state" to null))
                }
                if (g == null || (g.state != "confirmed" && g.state != "interested")) {
                    return mr(null, viewer.id, mapOf("invitation_id" to inv.id, "already" to true, "state" to g?.state))
                }
                val wasConfirmed = g.state == "confirmed"
                g.state = "withdrawn"; g.at = now()
                inv.latestGuestActivityAt = now()
                if (wasConfirmed) promoteWaiting(inv)
                mr(null, viewer.id, mapOf("invitation_id" to inv.id, "state" to "withdrawn"))
            }
            "set_favorite" -> {
                val inv = byId(body.text("invitation_id")) ?: throw HttpError(404, mapOf("ok" to false, "error" to "invitation_not_found"))
                if (body.bool("favorite") == true) inv.favorites += viewer.id else inv.favorites -= viewer.id
                ok(mapOf("ok" to true, "is_favorite" to (viewer.id in inv.favorites)))
            }
            "selection_reason_feedback" -> ok(selectionReasonFeedback(viewer, body))
            "hide_reason" -> {
                val inv = find(body.text("invitation_id"))
                val g = inv.guests.getOrPut(viewer.id) { Guest("passed", now()) }
                if (g.state != "confirmed" && g.state != "interested") g.state = "passed"
                g.hideReason = body.text("hide_reason")
                mr(null, viewer.id, mapOf("invitation_id" to inv.id, "dismissed" to true, "state" to g.state))
            }
            "record_feedback" -> {
                val inv = find(body.text("invitation_id"))
                inv.notes += viewer.id to body.str("message").orEmpty()
                mr(null, viewer.id, mapOf("invitation_id" to inv.id))
            }
            "report_member" -> {
                val reason = body.text("reason") ?: err(422, "missing_reason", "Pick a reason.", mapOf("reason" to "required"))
                reports += mapOf("reporter" to viewer.id, "reason" to reason, "reported_user_id" to body.text("reported_user_id"), "invitation_id" to body.text("invitation_id"), "details" to body.text("details"), "at" to now())
                b.log("report from ${viewer.email}: $reason")
                mr(null, viewer.id, mapOf("explanation" to "Thanks, the report was received."))
            }
            "message_host" -> {
                val inv = find(body.text("invitation_id"))
                val text = body.str("body").orEmpty()
                if (text.isBlank()) err(422, "empty_message", "Write a message first.", mapOf("body" to "required"))
                b.messaging.sendDirect(viewer.id, inv.ownerId, text)
                mr(null, viewer.id, mapOf("invitation_id" to inv.id))
            }
            "open_shared_invitation" -> openShared(viewer, body.text("kind"), body.text("ref"))
            "get_public_invitation" -> {
                val inv = find(body.text("invitation_id"))
                if (inv.status == "archived") err(404, "invitation_not_found", "That invitation no longer exists.")
                if (inv.ownerId == viewer.id) err(409, "owned_by_viewer", "This is your own invitation.")
                okEnvelope(mapOf("invitation_id" to inv.id, "invitation" to matchJson(inv, viewer)))
            }
            "invite_cohost" -> {
                val inv = hostInv(viewer, body.text("invitation_id"), ownerOnly = true)
                val other = b.auth.userByEmail(body.text("email")) ?: err(404, "member_not_found", "No member uses that email yet.")
                if (other.id == viewer.id) err(422, "cannot_invite_self", "You already host this invitation.")
                if (inv.cohosts[other.id] == null) change(inv) { inv.cohosts[other.id] = "invited" }
                b.messaging.notice(viewer.id, other.id, "${b.profiles.displayName(viewer)} asked you to co-host ${inv.title}.")
                mr(inv, viewer.id)
            }
            "respond_cohost_invite" -> {
                val inv = find(body.text("invitation_id"))
                if (inv.cohosts[viewer.id] != "invited") err(404, "cohost_invite_not_found", "That co-host invite is no longer open.")
                change(inv) { if (body.bool("accept") == true) inv.cohosts[viewer.id] = "accepted" else inv.cohosts.remove(viewer.id) }
                mr(inv, viewer.id, mapOf("joined" to (body.bool("accept") == true)))
            }
            "remove_cohost" -> {
                val inv = find(body.text("invitation_id"))
                val target = body.text("cohost_user_id") ?: err(400, "invalid_request", "cohost_user_id is required")
                if (viewer.id != inv.ownerId && viewer.id != target) err(403, "not_host", "Only the host can remove a co-host.")
                change(inv) { inv.cohosts.remove(target) }
                mr(inv, viewer.id)
            }
            "invite_member" -> inviteMember(viewer, body)
            "respond_member_invite" -> {
                val inv = find(body.text("invitation_id"))
                val rec = inv.memberInvites[viewer.id] ?: err(404, "member_invite_not_found", "That invite is no longer open.")
                val response = body.text("response").orEmpty()
                rec.status = if (response in setOf("accept", "accepted", "yes", "interested", "join")) "accepted" else "declined"
                if (rec.status == "accepted") return takeSeat(viewer, inv, JsonObject())
                mr(null, viewer.id, mapOf("invitation_id" to inv.id, "state" to "declined"))
            }
            "create_personal_event_invite" -> {
                val inv = hostInv(viewer, body.text("invitation_id"))
                val name = body.text("recipient_first_name") ?: err(422, "missing_name", "Add the person's first name.", mapOf("recipient_first_name" to "required"))
                val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "friend" }
                val pi = PersonalInvite(uuid(), inv.id, viewer.id, name, "$slug-${randomString(6)}")
                personalInvites[pi.id] = pi
                val url = "https://shortlink.example/p/${pi.ref}"
                okEnvelope(
                    mapOf(
                        "id" to pi.id, "token" to pi.ref, "public_url" to url, "invitation_id" to inv.id, "recipient_first_name" to name,
                        "sender_display_name" to b.profiles.displayName(viewer), "status" to pi.status, "event_title" to inv.title,
                        "share_message" to "Hi $name, ${b.profiles.firstName(viewer)} saved you a seat at \"${inv.title}\": $url",
                    ),
                )
            }
            "revoke_personal_event_invite" -> {
                val pi = personalInvites[body.text("id")] ?: err(404, "personal_event_invite_not_found", "That invite no longer exists.")
                if (pi.senderId != viewer.id && byId(pi.invitationId)?.isHost(viewer.id) != true) err(403, "not_host", "Only the host can withdraw that invite.")
                pi.status = "revoked"; pi.revokedAt = now()
                mr(null, viewer.id, mapOf("invitation_id" to pi.invitationId))
            }
            "list_personal_event_invites" -> {
                val inv = hostInv(viewer, body.text("invitation_id"))
                okEnvelope(
                    mapOf(
                        "invitation_id" to inv.id,
                        "invites" to personalInvites.values.filter { it.invitationId == inv.id }.map { pi ->
                            mapOf(
                                "id" to pi.id, "invitation_id" to pi.invitationId, "recipient_first_name" to pi.firstName,
                                "sender_display_name" to b.profiles.displayNameOf(pi.senderId), "status" to pi.status, "mine" to (pi.senderId == viewer.id),
                                "created_at" to pi.createdAt, "opened_at" to pi.openedAt, "accepted_at" to pi.acceptedAt, "revoked_at" to pi.revokedAt,
                            )
                        },
                    ),
                )
            }
            "invite_external" -> {
                val inv = hostInv(viewer, body.text("invitation_id"))
                val emails = body.strList("emails").orEmpty().map { it.trim().lowercase() }.filter { it.contains('@') }.distinct()
                if (emails.isEmpty()) err(422, "missing_emails", "Add at least one email.", mapOf("emails" to "required"))
                emails.forEach { email ->
                    if (externalInvites.values.none { it.invitationId == inv.id && it.email == email && it.status == "pending" }) {
                        val ei = ExternalInvite(uuid(), inv.id, email, randomString(24), viewer.id)
                        externalInvites[ei.id] = ei
                        b.mail(email, "${b.profiles.displayName(viewer)} invited you to ${inv.title}", "https://app.example/app/invite/${ei.token}")
                    }
                }
                externalList(inv)
            }
            "list_external_invites" -> externalList(hostInv(viewer, body.text("invitation_id")))
            "revoke_external_invite" -> {
                val inv = hostInv(viewer, body.text("invitation_id"))
                val ei = externalInvites[body.text("invite_id")]?.takeIf { it.invitationId == inv.id } ?: err(404, "external_invite_not_found", "That invite no longer exists.")
                ei.status = "revoked"
                mr(null, viewer.id, mapOf("invitation_id" to inv.id))
            }
            "accept_external_invite" -> acceptExternal(viewer, body)
            "contacts_match" -> {
                val hashes = body.strList("hashes").orEmpty().map { it.lowercase() }.toSet()
                val matches = b.auth.users.filter { it.id != viewer.id && b.profiles.of(it).fields["discoverable_by_contacts"] != false }
                    .mapNotNull { u -> sha256(u.email.trim().lowercase()).takeIf { it in hashes }?.let { h -> mapOf("hash" to h, "member_id" to u.id, "display_name" to b.profiles.displayName(u), "avatar_url" to b.profiles.avatarUrl(u)) } }
                ok(mapOf("ok" to true, "matches" to matches))
            }
            "contacts_offer_dismiss" -> {
                b.profiles.of(viewer).contactOfferDismissedAt = now()
                ok(mapOf("ok" to true))
            }
            "list_event_questions" -> {
                val inv = find(body.text("invitation_ref") ?: body.text("invitation_id"))
                val host = inv.isHost(viewer.id)
                val visible = questions.values.filter { q ->
                    q.invitationId == inv.id && q.status != "retracted" && (host || q.askerId == viewer.id || (q.status == "answered"))
                }
                okEnvelope(questionQuota(inv, viewer.id) + mapOf("invitation_id" to inv.id, "questions" to visible.map(::questionJson), "is_host" to host))
            }
            "ask_event_question" -> {
                val inv = find(body.text("invitation_ref") ?: body.text("invitation_id"))
                if (inv.isHost(viewer.id)) err(409, "host_cannot_ask", "Hosts answer questions rather than ask them.")
                val text = body.text("question") ?: err(422, "empty_question", "Write a question first.", mapOf("question" to "required"))
                if (questions.values.count { it.invitationId == inv.id && it.askerId == viewer.id && it.status != "retracted" } >= MAX_QUESTIONS) {
                    err(429, "question_limit", "You have asked all the questions you can for this event.")
                }
                val q = EventQuestion(uuid(), inv.id, viewer.id, text)
                questions[q.id] = q
                b.messaging.notice(viewer.id, inv.ownerId, "New question about ${inv.title}: $text")
                okEnvelope(mapOf("question" to questionJson(q)) + questionQuota(inv, viewer.id).filterKeys { it != "used_questions" })
            }
            "answer_event_question" -> {
                val q = questions[body.text("question_id")] ?: err(404, "question_not_found", "That question is gone.")
                val inv = find(q.invitationId)
                if (!inv.isHost(viewer.id)) err(403, "not_host", "Only the host can answer.")
                q.answer = body.text("answer") ?: err(422, "empty_answer", "Write an answer first.", mapOf("answer" to "required"))
                q.answeredAt = now(); q.status = "answered"
                okEnvelope(mapOf("question" to questionJson(q)))
            }
            "hide_event_question", "retract_event_question" -> {
                val q = questions[body.text("question_id")] ?: err(404, "question_not_found", "That question is gone.")
                val inv = find(q.invitationId)
                if (action == "hide_event_question") {
                    if (!inv.isHost(viewer.id)) err(403, "not_host", "Only the host can hide a question.")
                    q.status = "hidden"
                } else {
                    if (q.askerId != viewer.id) err(403, "not_asker", "Only the asker can take a question back.")
                    q.status = "retracted"
                }
                okEnvelope(mapOf("question_id" to q.id, "status" to q.status) + questionQuota(inv, q.askerId).filterKeys { it != "used_questions" })
            }
            "get_event_feedback" -> getEventFeedback(viewer, body)
            "record_event_feedback" -> {
                val table = body.text("source_table") ?: err(400, "invalid_request", "source_table is required")
                val sourceId = body.text("source_id") ?: err(400, "invalid_request", "source_id is required")
                val key = "${viewer.id}|$table|$sourceId"
                val fb = eventFeedback.getOrPut(key) { EventFeedbackRec(uuid(), table, sourceId) }
                body.text("body")?.let { fb.body = it }
                body.int("rating")?.let { fb.rating = it.coerceIn(1, 5) }
                fb.quotePublic = body.bool("quote_public") ?: false
                okEnvelope(feedbackJson(fb))
            }
            "record_peer_signals" -> {
                val encounterId = body.text("encounter_id") ?: err(400, "invalid_request", "encounter_id is required")
                val inv = byEncounter(encounterId) ?: err(404, "encounter_not_found", "That event was not found.")
                val signals = peerSignals.getOrPut("${viewer.id}|$encounterId") { LinkedHashMap() }
                var recorded = 0; var cleared = 0
                body.arr("signals")?.forEach { el ->
                    val o = el as? JsonObject ?: return@forEach
                    val uid = o.text("user_id") ?: return@forEach
                    if (o.bool("meet_again") == true) { signals[uid] = true; recorded++ } else if (signals.remove(uid) != null) cleared++
                }
                okEnvelope(mapOf("encounter_id" to encounterId, "recorded" to recorded, "cleared" to cleared, "people" to feedbackPeople(inv, viewer.id, encounterId)))
            }
            "record_attendance_self_report" -> {
                val encounterId = body.text("encounter_id") ?: err(400, "invalid_request", "encounter_id is required")
                byEncounter(encounterId) ?: err(404, "encounter_not_found", "That event was not found.")
                selfReports["${viewer.id}|$encounterId"] = body.text("self_report").orEmpty()
                okEnvelope(mapOf("encounter_id" to encounterId, "self_report" to selfReports["${viewer.id}|$encounterId"]))
            }
            "record_more_like_this" -> {
                val encounterId = body.text("encounter_id") ?: err(400, "invalid_request", "encounter_id is required")
                val inv = byEncounter(encounterId) ?: err(404, "encounter_not_found", "That event was not found.")
                val answer = body.text("answer")
                if (answer == null) moreLikeThis.remove("${viewer.id}|$encounterId") else moreLikeThis["${viewer.id}|$encounterId"] = answer
                val apply = answer != null && answer !in setOf("no", "less", "not_for_me")
                if (apply) b.profiles.of(viewer).interests += Catalog.interestsIn(inv.title + " " + inv.description)
                okEnvelope(mapOf("encounter_id" to encounterId, "more_like_this" to answer, "taste_applied" to apply))
            }
            "submit_attendance" -> {
                val encounterId = body.text("encounter_id") ?: err(400, "invalid_request", "encounter_id is required")
                val inv = byEncounter(encounterId) ?: err(404, "encounter_not_found", "That event was not found.")
                if (!inv.isHost(viewer.id)) err(403, "not_host", "Only the host records attendance.")
                body.arr("attendance")?.forEach { el ->
                    val o = el as? JsonObject ?: return@forEach
                    val uid = o.text("user_id") ?: return@forEach
                    inv.attendance[uid] = o.text("outcome") ?: "pending"
                }
                mr(inv, viewer.id)
            }
            else -> err(400, "unknown_action", "Unknown action: $action")
        }
    }

    // ---------- host edits ----------

    private fun hostInv(viewer: User, id: String?, ownerOnly: Boolean = false): Inv {
        val inv = find(id)
        if (if (ownerOnly) inv.ownerId != viewer.id else !inv.isHost(viewer.id)) err(403, "not_host", "Only the host can change this invitation.")
        return inv
    }

    private fun checkVersion(inv: Inv, body: JsonObject) {
        val expected = body.int("expected_version") ?: return
        if (expected != inv.version) err(409, "edit_conflict", "This event changed somewhere else while you were editing. Close the setup and open it again.")
    }

    /** Applies [block] as one undoable change: snapshot, edit, version bump. */
    private fun change(inv: Inv, block: () -> Unit) {
        inv.history.addLast(LinkedHashMap(deepCopy(inv.data).asMap().orEmpty()).also { it["__status"] = inv.status })
        while (inv.history.size > 20) inv.history.removeFirst()
        block()
        inv.version++
        inv.updatedAt = now()
    }

    /** A versioned host edit; [block] may return an explanation for the reply. */
    private fun edit(viewer: User, body: JsonObject, block: (Inv) -> String?): Resp {
        val inv = hostInv(viewer, body.text("id"))
        if (inv.status == "archived") err(409, "invitation_archived", "This invitation is archived.")
        checkVersion(inv, body)
        var explanation: String? = null
        change(inv) { explanation = block(inv) }
        return mr(inv, viewer.id, mapOf("explanation" to explanation))
    }

    private fun create(viewer: User, fields: Map<String, Any?>, extra: Map<String, Any?> = emptyMap()): Resp =
        mr(createDraft(viewer, fields), viewer.id, extra)

    /** A new draft owned by [viewer], with [fields] over the defaults. */
    fun createDraft(viewer: User, fields: Map<String, Any?>): Inv {
        val inv = Inv(uuid(), viewer.id)
        inv.data["title"] = ""
        inv.data["description"] = ""
        inv.data["cost_model"] = "free"
        inv.data["capacity"] = 2
        inv.data["visibility"] = "public"
        inv.data["languages"] = b.profiles.languages(b.profiles.of(viewer))
        fields.forEach { (k, v) -> if (v != null) inv.data[k] = deepCopy(v) }
        if (inv.data["time_windows"] != null && inv.startsAt == null) {
            val (start, end) = windowInstants(inv.data["time_windows"].asList().orEmpty().mapNotNull { it.asMap() })
            inv.data["event_starts_at"] = start
            inv.data["event_ends_at"] = end
        }
        invs[inv.id] = inv
        return inv
    }

    private fun createFromPhoto(viewer: User, body: JsonObject): Resp {
        val bytes = runCatching { Base64.getMimeDecoder().decode(body.str("image_base64").orEmpty()) }.getOrNull()
        if (bytes == null || bytes.isEmpty() || imageSize(bytes) == null) err(422, "invalid_image", "That photo can't be read.", mapOf("image_base64" to "invalid"))
        val mime = body.text("mime_type") ?: "image/jpeg"
        val key = "imports/${viewer.id}/${uuid()}.${if (mime.contains("png")) "png" else "jpg"}"
        b.blobs.put(key, bytes, mime)
        val url = "${b.baseUrl}/storage/v1/object/public/$key"
        return create(viewer, Ai.draftFromPhoto(bytes) + mapOf("hero_image_url" to url, "hero_image_status" to "ready"))
    }

    private fun newHero(inv: Inv, prompt: String?) {
        inv.heroCount++
        val key = "heroes/${inv.id}-${inv.heroCount}.png"
        val seed = prompt ?: (inv.title + inv.description)
        b.blobs.putLazyPng(key) { Ai.heroPng(seed) }
        inv.data["hero_image_url"] = "${b.baseUrl}/storage/v1/object/public/$key"
        inv.data["hero_image_status"] = "ready"
        inv.data["hero_image_prompt"] = prompt ?: Ai.heroPrompt(inv.title, inv.description)
    }

    private fun regenerateHero(viewer: User, body: JsonObject): Resp {
        val inv = hostInv(viewer, body.text("id"))
        if (inv.status == "archived") err(409, "hero_regen_archived", "This invitation is archived, so its image cannot be changed.")
        val brief = body.obj("brief")
        if (brief != null) {
            if (brief.bool("confirmed") != true) err(422, "hero_brief_not_confirmed", "Confirm the image brief first.")
            val headcount = brief.int("headcount") ?: 0
            if (brief.text("activity") == null || headcount !in 1..8) err(422, "hero_brief_required", "Say what is happening and how many people (1 to 8).")
        }
        if (inv.heroCount >= 10) err(429, "hero_regeneration_limit", "This event has reached its image limit for today.")
        val prompt = body.text("prompt") ?: brief?.let { Ai.briefPrompt(plain(it).asMap().orEmpty()) }
        change(inv) { newHero(inv, prompt) }
        return mr(inv, viewer.id, mapOf("explanation" to "New image ready."))
    }

    // ---------- seats ----------

    private fun promoteWaiting(inv: Inv) {
        while (inv.seatsRemaining() > 0) {
            val next = inv.waiting().firstOrNull() ?: return
            val g = inv.guests[next]!!
            if (g.seatPendingReason == "host_approval") return
            g.state = "confirmed"; g.seatPendingReason = null; g.at = now()
            ensureEncounter(inv)
            b.messaging.notice(inv.ownerId, next, "A seat opened up: you are in for ${inv.title}.")
        }
    }

    private fun ensureEncounter(inv: Inv): Boolean {
        if (inv.encounterId != null) return false
        inv.encounterId = uuid()
        return true
    }

    private fun expressInterest(viewer: User, body: JsonObject): Resp {
        val inv = find(body.text("invitation_id"))
        return takeSeat(viewer, inv, body)
    }

    private fun takeSeat(viewer: User, inv: Inv, body: JsonObject): Resp {
        if (inv.isHost(viewer.id)) err(409, "owned_by_viewer", "This is your own invitation.")
        if (inv.status == "archived") err(404, "invitation_not_found", "That invitation no longer exists.")
        if (inv.status != "published") err(409, "invitation_not_open", "This invitation is not open right now.")
        if (inv.isOver()) err(410, "event_over", "This event has already ended.")
        val existing = inv.guests[viewer.id]
        if (existing != null && (existing.state == "confirmed" || existing.state == "interested")) {
            return mr(null, viewer.id, mapOf("invitation_id" to inv.id, "already" to true, "joined" to (existing.state == "confirmed"), "state" to existing.state, "seat_pending_reason" to existing.seatPendingReason))
        }
        val heldNow = invs.values.count { it.guests[viewer.id]?.state.let { s -> s == "confirmed" || s == "interested" } && !it.isOver() && (it.status == "published" || it.status == "paused") }
        if (heldNow >= 2) err(409, "interest_cap", "You are holding all the open plans you can. Leave one you joined to see more.")
        val g = existing ?: Guest("interested", now())
        inv.guests[viewer.id] = g
        g.at = now()
        g.feedback = body.str("feedback")
        g.discoverySource = body.text("discovery_source")
        body.text("shared_invitation_kind")?.let { g.sharedKind = it }
        body.text("shared_invitation_ref")?.let { g.sharedRef = it }
        shareOpens["${inv.id}|${viewer.id}"]?.let { (kind, ref) -> if (g.sharedKind == null) { g.sharedKind = kind; g.sharedRef = ref } }
        val needsApproval = inv.constraints()["requires_host_approval"] == true
        var encounterCreated = false
        when {
            needsApproval -> { g.state = "interested"; g.seatPendingReason = "host_approval" }
            inv.seatsRemaining() > 0 -> { g.state = "confirmed"; g.seatPendingReason = null; encounterCreated = ensureEncounter(inv) }
            else -> { g.state = "interested"; g.seatPendingReason = "event_full" }
        }
        inv.latestGuestActivityAt = now()
        if (g.sharedKind == "personal") {
            personalInvites.values.firstOrNull { it.invitationId == inv.id && it.ref == g.sharedRef && it.claimedBy == viewer.id }?.let {
                it.status = "accepted"; it.acceptedAt = now()
            }
        }
        inv.memberInvites[viewer.id]?.let { it.status = "accepted" }
        b.messaging.notice(viewer.id, inv.ownerId, "${b.profiles.displayName(viewer)} ${if (g.state == "confirmed") "joined" else "is interested in"} ${inv.title}.")
        return mr(
            null, viewer.id,
            mapOf(
                "invitation_id" to inv.id, "joined" to (g.state == "confirmed"), "encounter_created" to encounterCreated,
                "state" to g.state, "seat_pending_reason" to g.seatPendingReason, "rerank_required" to false,
            ),
        )
    }

    private fun inviteMember(viewer: User, body: JsonObject): Resp {
        val inv = hostInv(viewer, body.text("invitation_id"))
        val invitee = body.text("invitee_user_id")?.let { b.auth.userById(it) }
            ?: body.text("recipient_app_user_id")?.let { b.auth.userById(it) }
            ?: b.auth.userByEmail(body.text("email"))
            ?: err(404, "member_not_found", "No member uses that email yet.")
        if (inv.isHost(invitee.id)) err(422, "already_host", "That person already hosts this invitation.")
        val conversationId = b.messaging.sendInviteCard(viewer.id, invitee.id, inv)
        inv.memberInvites[invitee.id] = MemberInviteRec(invitee.id, viewer.id, conversationId)
        return mr(inv, viewer.id, mapOf("invitation_id" to inv.id, "state" to "invited"))
    }

    // ---------- shared links and external invites ----------

    private fun openShared(viewer: User, kind: String?, ref: String?): Resp {
        if (ref.isNullOrBlank() || (kind != "generic" && kind != "personal")) err(400, "invalid_request", "kind and ref are required")
        if (kind == "personal") {
            val pi = personalInvites.values.firstOrNull { it.ref == ref } ?: err(404, "personal_event_invite_not_found", "This shared event is no longer available.")
            if (pi.status == "revoked") err(410, "personal_event_invite_revoked", "This personalized invite was withdrawn.")
            if (pi.claimedBy != null && pi.claimedBy != viewer.id) err(409, "personal_event_invite_claimed", "This personalized invite is already linked to another account.")
            val inv = find(pi.invitationId)
            if (inv.status == "archived") err(404, "invitation_not_found", "This shared event is no longer available.")
            if (inv.isOver()) err(410, "event_over", "This event has already ended.")
            if (!inv.isHost(viewer.id) && pi.claimedBy == null) { pi.claimedBy = viewer.id; pi.openedAt = now(); pi.status = "opened" }
            rememberShare(inv, viewer.id, "personal", ref)
            return okEnvelope(
                mapOf(
                    "kind" to "personal", "invitation_id" to inv.id, "owned_by_viewer" to inv.isHost(viewer.id),
                    "invitation" to matchJson(inv, viewer), "recipient_first_name" to pi.firstName, "sender_display_name" to b.profiles.displayNameOf(pi.senderId),
                ),
            )
        }
        val inv = byRef(ref) ?: byId(ref) ?: err(404, "invitation_not_found", "This shared event is no longer available.")
        if (inv.status == "archived" || inv.status == "deleted") err(404, "invitation_not_found", "This shared event is no longer available.")
        if (inv.isOver()) err(410, "event_over", "This event has already ended.")
        rememberShare(inv, viewer.id, "generic", ref)
        return okEnvelope(
            mapOf("kind" to "generic", "invitation_id" to inv.id, "owned_by_viewer" to inv.isHost(viewer.id), "invitation" to matchJson(inv, viewer), "sender_display_name" to b.profiles.displayNameOf(inv.ownerId)),
        )
    }

    private val shareOpens = HashMap<String, Pair<String, String>>()

    private fun rememberShare(inv: Inv, viewerId: String, kind: String, ref: String) {
        shareOpens["${inv.id}|$viewerId"] = kind to ref
        inv.guests[viewerId]?.let { g -> if (g.sharedKind == null) { g.sharedKind = kind; g.sharedRef = ref } }
    }

    private fun externalList(inv: Inv): Resp = okEnvelope(
        mapOf(
            "invitation_id" to inv.id,
            "invites" to externalInvites.values.filter { it.invitationId == inv.id }.map { ei ->
                mapOf(
                    "id" to ei.id, "invitation_id" to ei.invitationId, "email" to ei.email, "status" to ei.status, "created_at" to ei.createdAt,
                    "sent_at" to ei.sentAt, "accepted_at" to ei.acceptedAt, "accepted_user_id" to ei.acceptedUserId,
                )
            },
        ),
    )

    private fun externalByToken(body: JsonObject): ExternalInvite {
        val token = body.text("token") ?: err(400, "invalid_request", "token is required")
        val ei = externalInvites.values.firstOrNull { it.token == token } ?: err(404, "external_invite_not_found", "That invite link is not valid.")
        if (ei.status == "revoked") err(410, "external_invite_revoked", "The host withdrew this invite.")
        return ei
    }

    private fun peekExternal(body: JsonObject): Resp {
        val ei = externalByToken(body)
        val inv = find(ei.invitationId)
        if (inv.status == "archived") err(404, "invitation_not_found", "This event is no longer available.")
        val fields = eventFields(inv) - "theme"
        return okEnvelope(
            mapOf(
                "status" to ei.status, "email" to ei.email,
                "invitation" to fields + mapOf(
                    "id" to inv.id, "status" to inv.status,
                    "host_display_name" to b.profiles.displayNameOf(inv.ownerId), "host_avatar_url" to b.profiles.avatarOf(inv.ownerId),
                ),
            ),
        )
    }

    private fun declineExternal(body: JsonObject): Resp {
        val ei = externalByToken(body)
        ei.status = "declined"
        return okEnvelope(mapOf("invitation_id" to ei.invitationId, "status" to "declined", "already" to false))
    }

    private fun acceptExternal(viewer: User, body: JsonObject): Resp {
        val ei = externalByToken(body)
        val inv = find(ei.invitationId)
        if (ei.status == "accepted") {
            if (ei.acceptedUserId != viewer.id) err(409, "external_invite_claimed", "This invite was already used by another account.")
            return okEnvelope(mapOf("invitation_id" to inv.id, "status" to "accepted", "state" to inv.guests[viewer.id]?.state, "already" to true))
        }
        takeSeat(viewer, inv, JsonObject().apply { addProperty("discovery_source", "external_invite") })
        ei.status = "accepted"; ei.acceptedAt = now(); ei.acceptedUserId = viewer.id
        return okEnvelope(mapOf("invitation_id" to inv.id, "status" to "accepted", "state" to inv.guests[viewer.id]?.state, "already" to false))
    }

    // ---------- questions and feedback ----------

    private fun questionQuota(inv: Inv, userId: String): Map<String, Any?> {
        val used = questions.values.count { it.invitationId == inv.id && it.askerId == userId && it.status != "retracted" }
        return mapOf("remaining_questions" to maxOf(0, MAX_QUESTIONS - used), "max_questions_per_event" to MAX_QUESTIONS, "used_questions" to used)
    }

    private fun questionJson(q: EventQuestion) = mapOf(
        "id" to q.id, "question" to q.text, "answer" to q.answer, "answer_status" to if (q.answer != null) "answered" else "unanswered",
        "asker_display_name" to b.profiles.displayNameOf(q.askerId), "asker_avatar_url" to b.profiles.avatarOf(q.askerId),
        "created_at" to q.createdAt, "answered_at" to q.answeredAt, "status" to q.status,
    )

    private fun feedbackJson(fb: EventFeedbackRec) = mapOf(
        "id" to fb.id, "feedback_id" to fb.id, "status" to "recorded", "source_table" to fb.sourceTable, "source_id" to fb.sourceId,
        "body" to fb.body, "rating" to fb.rating, "quote_public" to fb.quotePublic, "created_at" to fb.createdAt,
    )

    private fun feedbackPeople(inv: Inv, viewerId: String, encounterId: String): List<Map<String, Any?>> {
        val signals = peerSignals["$viewerId|$encounterId"].orEmpty()
        return (listOf(inv.ownerId) + inv.acceptedCohosts() + inv.confirmed()).distinct().filter { it != viewerId }.map { uid ->
            mapOf(
                "user_id" to uid, "display_name" to b.profiles.displayNameOf(uid), "avatar_url" to b.profiles.avatarOf(uid),
                "is_host" to inv.isHost(uid), "meet_again" to (signals[uid] == true),
            )
        }
    }

    /** Whether [a] and [b2] both said they would meet again after a shared event. */
    fun mutualMeetAgain(a: String, b2: String): Boolean =
        peerSignals.any { (k, v) -> k.startsWith("$a|") && v[b2] == true } && peerSignals.any { (k, v) -> k.startsWith("$b2|") && v[a] == true }

    private fun getEventFeedback(viewer: User, body: JsonObject): Resp {
        val table = body.text("source_table") ?: err(400, "invalid_request", "source_table is required")
        val sourceId = body.text("source_id") ?: err(400, "invalid_request", "source_id is required")
        val inv = byEncounter(sourceId) ?: byId(sourceId)
        val encounterId = inv?.encounterId ?: sourceId
        return okEnvelope(
            mapOf(
                "feedback" to eventFeedback["${viewer.id}|$table|$sourceId"]?.let(::feedbackJson),
                "people" to (inv?.let { feedbackPeople(it, viewer.id, encounterId) } ?: emptyList()),
                "self_report" to selfReports["${viewer.id}|$encounterId"],
                "viewer_is_host" to (inv?.isHost(viewer.id) == true),
                "more_like_this" to moreLikeThis["${viewer.id}|$encounterId"],
            ),
        )
    }

    /** Records a member's verdict on one selection-reason claim (shared by invitations and ideas). */
    fun selectionReasonFeedback(viewer: User, body: JsonObject): Map<String, Any?> {
        val claim = body.text("claim_key") ?: body.text("factor") ?: "unknown"
        val direction = body.text("direction") ?: "down"
        val key = body.text("idempotency_key") ?: uuid()
        val created = feedbackKeys.add("${viewer.id}|$key")
        val counts = reasonFeedback.getOrPut(viewer.id) { HashMap() }
        if (created && direction != "up") counts[claim] = (counts[claim] ?: 0) + 1
        return mapOf("ok" to true, "created" to created, "direction" to direction, "claim_key" to claim, "demotion_count" to (counts[claim] ?: 0))
    }

    /** Reasons with the member's own demotion counts; a claim demoted twice is no longer shown. */
    fun withDemotions(userId: String, reasons: List<Map<String, Any?>>): List<Map<String, Any?>> {
        val counts = reasonFeedback[userId].orEmpty()
        return reasons.map { r -> r + ("demotion_count" to (counts[r["profile_claim_key"] ?: r["factor"]] ?: 0)) }
            .filter { (it["demotion_count"] as Int) < 2 }
    }

    /** Removes a deleted account from every invitation: its own ones are archived. */
    fun forgetUser(userId: String) {
        invs.values.forEach { inv ->
            if (inv.ownerId == userId && inv.status != "archived") { inv.status = "archived"; inv.version++; inv.updatedAt = now() }
            inv.guests.remove(userId)
            inv.cohosts.remove(userId)
            inv.favorites.remove(userId)
            inv.memberInvites.remove(userId)
        }
    }

    private fun searchMatches(viewer: User, query: String, breadth: Int): List<Inv> {
        val words = query.lowercase().split(Regex("\\W+")).filter { it.length > 1 }
        val pool = matchesFor(viewer)
        if (words.isEmpty()) return pool
        fun text(inv: Inv) = (inv.title + " " + inv.description + " " + (inv.data["theme"] ?: "") + " " + (inv.data["activity_title"] ?: "")).lowercase()
        val exact = pool.filter { inv -> words.all { text(inv).contains(it) } }
        if (breadth <= 0) return exact
        val loose = pool.filter { inv -> words.any { text(inv).contains(it) } }
        if (breadth == 1) return (exact + loose).distinct()
        val related = Catalog.interestsIn(query).toSet()
        return (exact + loose + pool.filter { inv -> Catalog.interestsIn(text(inv)).any { it in related } }).distinct()
    }

    private fun eventOutline(viewer: User, id: String?): Resp {
        val inv = byId(id) ?: err(404, "invitation_not_found", "That event is gone.")
        val g = inv.guests[viewer.id]
        val reason = when {
            inv.status == "archived" -> "archived"
            inv.status == "paused" -> "paused"
            inv.status == "draft" -> "unpublished"
            inv.isOver() -> "event_over"
            g?.state == "passed" -> "you_passed"
            g?.state == "withdrawn" -> "you_withdrew"
            inv.visibility == "private" && !visibleToViewer(inv, viewer.id) && !inv.isHost(viewer.id) -> "no_access"
            else -> null
        }
        val reasonText = when (reason) {
            "archived" -> "The host cancelled this event."
            "paused" -> "The host paused this event."
            "unpublished" -> "This event is not published."
            "event_over" -> "This event has already ended."
            "you_passed" -> "You passed on this event."
            "you_withdrew" -> "You left this event."
            "no_access" -> "This event is private."
            else -> null
        }
        val loc = (inv.data["location_candidates"] as? List<*>)?.firstOrNull().asMap()
        val languages = (inv.data["languages"] as? List<*>)?.joinToString(", ")
        return okEnvelope(
            mapOf(
                "invitation_id" to inv.id,
                "calendar_event_id" to if (inv.isHost(viewer.id) || g?.state == "confirmed") inv.id else null,
                "reason" to reason, "reason_text" to reasonText,
                "outline" to mapOf(
                    "title" to inv.title, "summary" to Ai.guestPitch(inv.title, inv.description), "host_name" to b.profiles.displayNameOf(inv.ownerId),
                    "hero_image_url" to inv.data["hero_image_url"], "when_text" to whenText(inv.startsAt, inv.data["time_windows"].asList()),
                    "location_text" to (loc?.get("name") ?: loc?.get("district")) as String?,
                    "cost_text" to expectedCost(inv)["label"], "time_note_text" to inv.constraints()["time_note"],
                    "location_note_text" to inv.constraints()["location_note"], "cost_note_text" to inv.constraints()["cost_note"],
                    "capacity_text" to "${inv.capacity} people", "languages_text" to languages?.ifEmpty { null },
                ),
            ),
        )
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_QUESTIONS = 3
    }
}
