/*
 * Stand-in replacement backend for local runs and tests: the spotka-ideas and
 * spotka-idea-more-info edge functions. Ideas are city events and activities; the stand-in makes
 * them from the member's own interests and wishes when search_now runs (see Ai.kt), keeps them in
 * one shared catalogue so that interest, favourites and likes add up across members, and keeps each
 * member's listing state (dismissed, interested, favourite, on the calendar) beside it. This file
 * also builds the signal-gap and meet-preference cards shared with spotka-invitations.
 */
package stubs.backend

import com.google.gson.JsonObject

/** One idea source: a city event (ce:) or an activity (act:). */
internal class IdeaSubject(val key: String, val cityEventId: String?, val activityId: String?, val slug: String, val data: Map<String, Any?>) {
    val createdAt = now()
}

/** A member's own state for one idea. */
internal class IdeaState(val id: String, val key: String) {
    val createdAt = now()
    var updatedAt = createdAt
    var listedAt = createdAt
    var state = "new"
    var dismissReason: String? = null
    var feedbackText: String? = null
    var favorite = false
    var calendarEventId: String? = null
    var invitationId: String? = null
    var score = 0.0
}

internal class IdeasApi(private val b: BackendServer) {
    private val subjects = LinkedHashMap<String, IdeaSubject>()
    private val states = HashMap<String, LinkedHashMap<String, IdeaState>>()
    private val lastBatchAt = HashMap<String, String>()

    fun register() {
        b.function("spotka-ideas", ::handle)
        b.function("spotka-idea-more-info", ::moreInfo)
    }

    fun subject(key: String): IdeaSubject? = subjects[key]

    private fun statesOf(userId: String) = states.getOrPut(userId) { LinkedHashMap() }

    /** A member's idea id is fixed per source, so the same idea keeps its id across reads. */
    private fun newState(userId: String, key: String) =
        IdeaState(java.util.UUID.nameUUIDFromBytes("$userId|$key".toByteArray()).toString(), key)

    // ---------- cards shared with spotka-invitations ----------

    fun signalGap(p: Profile): Map<String, Any?> {
        val chosen = b.profiles.allInterests(p)
        val state = when {
            chosen.isEmpty() && p.wishes.none { it.status == "active" } -> "none"
            chosen.size < 3 -> "thin"
            else -> "ok"
        }
        val prompt = if (state == "none") "What do you enjoy doing with other people?" else "Add a few more things you enjoy, so Fern can find better plans."
        return mapOf(
            "state" to state,
            "completeness" to minOf(100, chosen.size * 20),
            "next_asks" to if (state == "ok") emptyList() else listOf(mapOf("topic" to "interests", "weight" to (3 - chosen.size).coerceAtLeast(1), "chippable" to true)),
            "prompt" to prompt,
            "prompt_segments" to listOf(mapOf("text" to prompt, "emphasized" to false)),
            "prompt_language" to "en",
            "chip_options" to Catalog.interests.filter { it.slug !in chosen && it.slug !in p.notForMe }.map {
                mapOf("slug" to it.slug, "label" to it.label, "copy_key" to Catalog.copyKey(it.slug), "category_group" to it.family)
            },
        )
    }

    fun meetPrefsJson(p: Profile): Map<String, Any?> = mapOf(
        "state" to if (p.meetPrefs.isEmpty()) "none" else "set",
        "prompt" to "Who would you like to meet?",
        "chips" to Catalog.meetChips.map { (slug, label) -> mapOf("slug" to slug, "label" to label, "category_group" to "meet") },
        "selected" to p.meetPrefs.toList(),
    )

    // ---------- wire shapes ----------

    private fun ideaJson(user: User, s: IdeaSubject, st: IdeaState): Map<String, Any?> {
        val likes = states.values.count { it[s.key]?.favorite == true }
        val others = states.entries.count { (uid, m) -> uid != user.id && m[s.key]?.state == "interested" }
        val out = LinkedHashMap<String, Any?>()
        out.putAll(s.data - "lat" - "lng")
        out["id"] = st.id
        out["match_id"] = st.id
        out["source_key"] = s.key
        out["city_event_id"] = s.cityEventId
        out["activity_id"] = s.activityId
        out["idea_kind"] = if (s.cityEventId != null) "event" else "activity"
        out["score"] = st.score
        out["state"] = st.state
        out["dismiss_reason"] = st.dismissReason
        out["feedback_text"] = st.feedbackText
        out["created_at"] = st.createdAt
        out["updated_at"] = st.updatedAt
        out["listed_at"] = st.listedAt
        out["taxonomy_slug"] = s.slug
        out["others_interested_count"] = others
        out["like_count"] = likes
        out["is_favorite"] = st.favorite
        out["on_calendar"] = st.calendarEventId != null
        out["selection_reasons"] = b.invitations.withDemotions(user.id, Ai.matchReasons(b.profiles.allInterests(b.profiles.of(user)), (s.data["title"] as? String).orEmpty() + " " + s.slug))
        out["reason"] = (out["selection_reasons"] as List<*>).firstOrNull().asMap()?.get("text")
        return out
    }

    private fun matchJson(st: IdeaState, s: IdeaSubject) = mapOf(
        "id" to st.id, "city_event_id" to s.cityEventId, "activity_id" to s.activityId, "state" to st.state,
        "dismiss_reason" to st.dismissReason, "feedback_text" to st.feedbackText, "score" to st.score, "reason" to null,
        "locale" to "en", "created_at" to st.createdAt, "updated_at" to st.updatedAt,
    )

    // ---------- generation ----------

    private fun addSubject(data: Map<String, Any?>, slug: String, dated: Boolean): IdeaSubject {
        val base = slug + "-" + (data["starts_at"] as? String)?.take(10)?.replace("-", "").orEmpty()
        val key = if (dated) "ce:ce-${base.trimEnd('-')}" else "act:act-$slug"
        subjects[key]?.let { return it }
        val imageKey = "ideas/${key.replace(':', '-')}.png"
        b.blobs.putLazyPng(imageKey) { Ai.heroPng(slug + (data["title"] ?: "")) }
        val url = "${b.baseUrl}/storage/v1/object/public/$imageKey"
        val s = IdeaSubject(
            key, if (dated) key.removePrefix("ce:") else null, if (dated) null else key.removePrefix("act:"), slug,
            data + mapOf("image_url" to url, "image_card_url" to url, "image_thumb_url" to url, "image_width" to 640, "image_height" to 360),
        )
        subjects[key] = s
        return s
    }

    /** Builds ideas from the member's interests and wishes; returns how many were new to them. */
    private fun generate(user: User): Int {
        val p = b.profiles.of(user)
        val mine = statesOf(user.id)
        val city = b.profiles.city(p)
        val slugs = b.profiles.allInterests(p) + p.wishes.filter { it.status == "active" }.map { it.slug }
        var written = 0
        slugs.distinct().forEachIndexed { i, slug ->
            val wish = p.wishes.firstOrNull { it.slug == slug && it.status == "active" }?.text
            for (dated in listOf(true, false)) {
                val s = addSubject(Ai.idea(slug, city, dated, i, wish), slug, dated)
                if (s.key !in mine) {
                    mine[s.key] = newState(user.id, s.key).also { it.score = 1.0 - i * 0.05 - (if (dated) 0.0 else 0.02) }
                    written++
                }
            }
        }
        lastBatchAt[user.id] = now()
        return written
    }

    private fun supportedCity(p: Profile): Boolean {
        val lat = (p.fields["location_lat"] as? Number)?.toDouble()
        val lng = (p.fields["location_lng"] as? Number)?.toDouble()
        if (lat != null && lng != null) return lat in 52.0..52.45 && lng in 20.75..21.35
        val city = b.profiles.city(p).lowercase()
        return city.contains("warsaw") || city.contains("warszawa") || city.contains("wawa")
    }

    // ---------- dispatch ----------

    private fun findState(user: User, body: JsonObject): Pair<IdeaSubject, IdeaState> {
        val key = body.text("city_event_id")?.let { "ce:$it" } ?: body.text("activity_id")?.let { "act:$it" }
            ?: throw HttpError(400, mapOf("ok" to false, "error" to "missing_idea_id"))
        val s = subjects[key] ?: throw HttpError(404, mapOf("ok" to false, "error" to "idea_not_found"))
        val st = statesOf(user.id).getOrPut(key) { newState(user.id, key) }
        st.updatedAt = now()
        return s to st
    }

    private fun handle(req: Req): Resp {
        val user = b.user(req)
        val p = b.profiles.of(user)
        if (req.method == "GET") {
            if (req.query["action"] == "search_ideas") return search(user, req.query["query"].orEmpty(), req.query["breadth"]?.toIntOrNull() ?: 0, req.query["limit"]?.toIntOrNull() ?: 25)
            return list(user)
        }
        val body = req.json
        return when (val action = body.text("action")) {
            "deep_link_status" -> {
                val id = body.text("idea_id")
                val st = statesOf(user.id).values.firstOrNull { it.id == id || it.key.substringAfter(':') == id }
                ok(mapOf("ok" to true, "status" to when { st == null -> "not_found"; st.invitationId != null -> "converted"; else -> "ready" }, "invitation_id" to st?.invitationId))
            }
            "interested" -> {
                val (s, st) = findState(user, body)
                st.state = "interested"
                body.text("feedback_text")?.let { st.feedbackText = it }
                ok(mapOf("ok" to true, "match" to matchJson(st, s)))
            }
            "dismiss" -> {
                val (s, st) = findState(user, body)
                st.state = "dismissed"
                st.dismissReason = body.text("dismiss_reason")?.take(80)
                body.text("feedback_text")?.let { st.feedbackText = it }
                ok(mapOf("ok" to true, "match" to matchJson(st, s)))
            }
            "undismiss" -> {
                val (s, st) = findState(user, body)
                st.state = "new"
                st.dismissReason = null
                ok(mapOf("ok" to true, "match" to matchJson(st, s)))
            }
            "hide_reason" -> {
                val (s, st) = findState(user, body)
                val reason = body.text("hide_reason")
                st.state = "dismissed"
                st.dismissReason = reason
                if (reason == "not_my_thing") { p.notForMe += s.slug; p.interests -= s.slug }
                ok(mapOf("ok" to true, "hide_reason" to reason, "route" to when (reason) { "not_my_thing", "wrong_kind" -> "interests"; "logistics" -> "profile"; else -> null }))
            }
            "search_now" -> {
                val hasSignal = b.profiles.allInterests(p).isNotEmpty() || p.wishes.any { it.status == "active" }
                if (!hasSignal) return ok(mapOf("ok" to true, "ran" to false, "reason" to "no_interests", "matches_written" to 0, "pending" to false))
                val written = generate(user)
                ok(mapOf("ok" to true, "ran" to true, "reason" to null, "matches_written" to written, "pending" to false))
            }
            "add_to_calendar" -> {
                val (s, st) = findState(user, body)
                if (st.calendarEventId == null) st.calendarEventId = b.calendar.addIdeaEvent(user, s)
                ok(mapOf("ok" to true, "event" to b.calendar.ideaEventJson(st.calendarEventId!!)))
            }
            "remove_from_calendar" -> {
                val (_, st) = findState(user, body)
                st.calendarEventId?.let { b.calendar.removeIdeaEvent(it) }
                st.calendarEventId = null
                ok(mapOf("ok" to true))
            }
            "set_favorite" -> {
                val (_, st) = findState(user, body)
                st.favorite = body.bool("favorite") == true
                ok(mapOf("ok" to true, "is_favorite" to st.favorite, "favorited_invitation_ids" to b.invitations.all().filter { user.id in it.favorites }.map { it.id }))
            }
            "selection_reason_feedback" -> ok(b.invitations.selectionReasonFeedback(user, body))
            "set_interests" -> {
                val slugs = body.strList("slugs").orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
                val before = p.interests.size
                p.interests += slugs
                p.notForMe.removeAll(slugs.toSet())
                val answered = (p.answers["act_interest_coverage"].orEmpty() + slugs.filter { Catalog.interest(it) != null }).distinct()
                if (answered.isNotEmpty()) p.answers["act_interest_coverage"] = answered
                ok(mapOf("ok" to true, "written" to p.interests.size - before, "interest_state" to interestState(p), "signal_gap" to signalGap(p), "pending" to false))
            }
            "set_meet_prefs" -> {
                val slugs = body.strList("slugs").orEmpty().filter { s -> Catalog.meetChips.any { it.first == s } }
                p.meetPrefs.clear()
                p.meetPrefs += slugs
                ok(mapOf("ok" to true, "written" to slugs.size, "meet_state" to if (slugs.isEmpty()) "none" else "set", "meet_prefs" to meetPrefsJson(p)))
            }
            "add_wish" -> {
                val text = body.text("text") ?: throw HttpError(422, mapOf("ok" to false, "error" to "empty_wish"))
                val wish = Wish(uuid(), text, Catalog.slugFor(text), "active", "free_text")
                p.wishes += wish
                ok(wishes(p) + ("wish_id" to wish.id))
            }
            "remove_wish", "restore_wish" -> {
                val wish = p.wishes.firstOrNull { it.id == body.text("wish_id") } ?: throw HttpError(404, mapOf("ok" to false, "error" to "wish_not_found"))
                wish.status = if (action == "remove_wish") "removed" else "active"
                ok(wishes(p))
            }
            "remove_interest" -> {
                val slug = body.text("slug") ?: throw HttpError(400, mapOf("ok" to false, "error" to "missing_slug"))
                var removed = 0
                if (p.interests.remove(slug)) removed++
                if (p.interviewInterests.remove(slug)) removed++
                p.answers["act_interest_coverage"]?.let { list -> (list - slug).let { if (it.isEmpty()) p.answers.remove("act_interest_coverage") else p.answers["act_interest_coverage"] = it } }
                ok(mapOf("ok" to true, "removed" to removed, "pending" to false))
            }
            "convert_to_invitation" -> {
                val (s, st) = findState(user, body)
                val existing = st.invitationId?.let { b.invitations.byId(it) }?.takeIf { it.status != "archived" }
                val inv = existing ?: b.invitations.createDraft(user, Ai.draftFromIdea(s.data, s.slug) + mapOf(
                    "source_city_event_id" to s.cityEventId, "activity_id" to s.activityId,
                    "hero_image_url" to s.data["image_url"], "hero_image_status" to "ready",
                ))
                st.invitationId = inv.id
                ok(mapOf("ok" to true, "requires_image_brief" to (inv.data["hero_image_url"] == null), "invitation" to b.invitations.invitationJson(inv, user.id)))
            }
            else -> throw HttpError(400, mapOf("ok" to false, "error" to "unknown_action"))
        }
    }

    private fun wishes(p: Profile) = mapOf("ok" to true, "wishes" to p.wishes.filter { it.status != "removed" }.map { b.profiles.wishJson(it) }, "pending" to false)

    private fun interestState(p: Profile) =
        if (b.profiles.allInterests(p).isEmpty() && p.wishes.none { it.status == "active" }) "none" else "has_signal"

    private fun list(user: User): Resp {
        val p = b.profiles.of(user)
        val mine = statesOf(user.id)
        val ideas = mine.values.mapNotNull { st -> subjects[st.key]?.let { ideaJson(user, it, st) } }
            .sortedByDescending { (it["score"] as? Double) ?: 0.0 }
        val supported = supportedCity(p)
        val state = interestState(p)
        return ok(
            mapOf(
                "ok" to true,
                "ideas" to ideas,
                "interest_state" to state,
                "supported_city" to supported,
                "city" to b.profiles.city(p),
                "can_search_now" to (state == "has_signal" && supported),
                "last_batch_at" to lastBatchAt[user.id],
                "reason" to if (!supported) "unsupported_city" else null,
                "signal_gap" to signalGap(p),
                "meet_prefs" to meetPrefsJson(p),
            ),
        )
    }

    private fun search(user: User, query: String, breadth: Int, limit: Int): Resp {
        val words = query.lowercase().split(Regex("\\W+")).filter { it.length > 1 }
        val mine = statesOf(user.id)
        fun text(s: IdeaSubject) = ((s.data["title"] as? String).orEmpty() + " " + (s.data["description_own_words"] as? String).orEmpty() + " " + s.slug).lowercase()
        var found = subjects.values.filter { s -> words.isNotEmpty() && words.all { text(s).contains(it) } }
        if (breadth > 0) found = (found + subjects.values.filter { s -> words.any { text(s).contains(it) } }).distinct()
        if (breadth > 1 || (found.isEmpty() && words.isNotEmpty())) {
            // Nothing known yet: the stand-in makes an idea from the query words themselves.
            val slug = Catalog.slugFor(query)
            found = (found + addSubject(Ai.idea(slug, b.profiles.city(b.profiles.of(user)), false, 0, query), slug, false)).distinct()
        }
        // Search results are not added to the member's list; acting on one (favourite, dismiss...) does that.
        val ideas = found.map { s -> ideaJson(user, s, mine[s.key] ?: newState(user.id, s.key).also { it.score = 0.5 }) }
        return ok(mapOf("ok" to true, "ideas" to ideas.take(limit.coerceIn(1, 100)), "breadth" to breadth, "has_more" to (ideas.size > limit)))
    }

    // ---------- spotka-idea-more-info ----------

    private fun moreInfo(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        val keys = body.arr("subjects")?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val table = o.text("table") ?: return@mapNotNull null
            val id = o.text("id") ?: return@mapNotNull null
            "$table:$id"
        }.orEmpty().take(50)
        fun subjectFor(key: String): IdeaSubject? {
            val (table, id) = key.substringBefore(':') to key.substringAfter(':')
            return subjects[if (table == "city_events") "ce:$id" else "act:$id"]
        }
        if (body.bool("distance_only") == true) {
            val p = b.profiles.of(user)
            val lat = (p.fields["location_lat"] as? Number)?.toDouble()
            val lng = (p.fields["location_lng"] as? Number)?.toDouble()
            val capturedMs = (p.fields["location_captured_at"] as? String)?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
            val point = if (lat != null && lng != null) mapOf("lat" to lat, "lng" to lng) else null
            return ok(
                mapOf(
                    "ok" to true,
                    "distance_context" to mapOf(
                        "profile" to point?.plus("valid_until" to ((capturedMs ?: System.currentTimeMillis()) + 3_600_000L).toDouble()),
                        "home" to point,
                        "venues" to keys.mapNotNull { k -> subjectFor(k)?.let { s -> k to mapOf("lat" to s.data["lat"], "lng" to s.data["lng"]) } }.toMap(),
                    ),
                ),
            )
        }
        return ok(mapOf("ok" to true, "stacks" to keys.associateWith { k -> subjectFor(k)?.let { Ai.moreInfoCards(it.data, it.slug) } ?: emptyList() }))
    }
}
