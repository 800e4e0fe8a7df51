/*
 * Stand-in replacement backend for local runs and tests: member profiles. It answers profile-get,
 * profile-save, host-mvp-profile, host-public-profile-get, profile-acquisition, the photo calls
 * (profile-picture-upload, profile-photos), dinner-profile-get (interview history and review) and
 * member-feedback, plus the three profile helpers that a model would answer (gather-profile-info,
 * social-profile-enrich, profile-gender-guess), whose text comes from Ai.kt. Everything returned
 * is built from what the member saved, answered, uploaded or said in an interview.
 */
package stubs.backend

/**
 * Keeps one Profile per user id in a map. of and ofId create an empty Profile on first lookup, and
 * forget drops it. Every handler first resolves the caller, through b.user or, for
 * host-mvp-profile, b.userForToken on a header, then reads or changes that object and its mutable
 * PhotoRec, Wish, Turn and Interview records. serverProfile, overview, acquisitionState and
 * dinnerResponse rebuild each reply from this state on every call. Question ids, options, labels
 * and families come from Catalog, and generated text comes from Ai. hostPublicProfile also calls
 * of on the other user, so looking them up creates a profile for them. MiscApi reaches displayName
 * through b.profiles.
 */
internal class PhotoRec(
    val id: String,
    val url: String,
    val blobKey: String,
    var isPrimary: Boolean,
    var useForInvite: Boolean,
    var position: Int,
    val hasFace: Boolean,
    val origin: String?,
    var illustrationStatus: String?,
)

internal class Wish(val id: String, val text: String, val slug: String, var status: String, val source: String)

internal class Turn(val id: String, val speaker: String, var text: String, val ts: String)

internal class Interview(
    val id: String,
    val kind: String,
    val modality: String,
    val label: String,
    val language: String?,
    val startedAt: String,
) {
    var status: String = "in_progress"
    var completedAt: String? = null
    val turns = mutableListOf<Turn>()
    var summary: String? = null
    var summaryAt: String? = null
    val excluded = linkedSetOf<String>()
    val edited = LinkedHashMap<String, String>()
    val feedback = LinkedHashMap<String, Map<String, Any?>>()
}

/** Everything a member has told the service about themselves. */
internal class Profile(val userId: String) {
    val fields = LinkedHashMap<String, Any?>()
    val photos = mutableListOf<PhotoRec>()
    val interests = linkedSetOf<String>()
    val notForMe = linkedSetOf<String>()
    val interviewInterests = linkedSetOf<String>()
    val wishes = mutableListOf<Wish>()
    val meetPrefs = linkedSetOf<String>()
    val answers = LinkedHashMap<String, List<String>>()
    val declined = linkedSetOf<String>()
    val rejectedOptions = LinkedHashMap<String, MutableSet<String>>()
    val shown = linkedSetOf<String>()
    var availability: Map<String, Any?>? = null
    val interviews = mutableListOf<Interview>()
    var labPersonaId: String? = null
    val memberFeedback = LinkedHashMap<String, Map<String, Any?>>()
    var contactOfferDismissedAt: String? = null
}

internal class ProfileApi(private val b: BackendServer) {
    private val profiles = HashMap<String, Profile>()

    fun of(user: User): Profile = profiles.getOrPut(user.id) { Profile(user.id) }
    fun ofId(userId: String): Profile = profiles.getOrPut(userId) { Profile(userId) }
    fun forget(userId: String) { profiles.remove(userId) }

    fun register() {
        b.function("profile-get", ::profileGet)
        b.function("profile-save", ::profileSave)
        b.function("host-mvp-profile", ::hostMvpProfile)
        b.function("host-public-profile-get", ::hostPublicProfile)
        b.function("profile-acquisition", ::acquisition)
        b.function("profile-picture-upload", ::pictureUpload)
        b.function("profile-photos", ::photos)
        b.function("dinner-profile-get", ::dinnerProfile)
        b.function("member-feedback", ::memberFeedback)
        b.function("gather-profile-info", ::gather)
        b.function("social-profile-enrich", ::socialEnrich)
        b.function("profile-gender-guess", ::genderGuess)
    }

    // ---------- names and pictures used by every area ----------

    fun firstName(user: User): String {
        val p = of(user)
        (p.fields["first_name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return displayName(user).substringBefore(' ')
    }

    fun displayName(user: User): String {
        val p = of(user)
        (p.fields["display_name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val first = (p.fields["first_name"] as? String)?.trim().orEmpty()
        val last = (p.fields["last_name"] as? String)?.trim().orEmpty()
        if (first.isNotEmpty()) return listOf(first, last).filter { it.isNotEmpty() }.joinToString(" ")
        (user.userMetadata["full_name"] as? String ?: user.userMetadata["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return user.email.substringBefore('@').replace('.', ' ').replace('_', ' ')
            .split(' ').filter { it.isNotBlank() }.joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            .ifEmpty { "Member" }
    }

    fun avatarUrl(user: User): String? {
        val p = of(user)
        p.photos.firstOrNull { it.isPrimary }?.let { return it.url }
        (p.fields["avatar_url"] as? String)?.takeIf { it.isNotBlank() }?.let { return it }
        return (user.userMetadata["picture"] as? String ?: user.userMetadata["avatar_url"] as? String)?.takeIf { it.isNotBlank() }
    }

    fun displayNameOf(userId: String): String = b.auth.userById(userId)?.let { displayName(it) } ?: "Former member"
    fun avatarOf(userId: String): String? = b.auth.userById(userId)?.let { avatarUrl(it) }

    /** Saved interests plus those heard in interviews, minus the ones marked not-for-me. */
    fun allInterests(p: Profile): List<String> = (p.interests + p.interviewInterests).filter { it !in p.notForMe }.distinct()

    fun languages(p: Profile): List<String> {
        val saved = (p.fields["language_preferences"] as? List<*>)?.mapNotNull { e ->
            when (e) {
                is String -> e
                is Map<*, *> -> (e["language"] ?: e["code"] ?: e["name"])?.toString()
                else -> null
            }
        }
        return saved?.takeIf { it.isNotEmpty() } ?: p.answers["dgx_languages"].orEmpty()
    }

    /** The member's city: location_base when given (location_label names a district), else Warsaw. */
    fun city(p: Profile): String =
        (p.fields["location_base"] as? String)?.takeIf { it.isNotBlank() } ?: "Warsaw"

    fun photoJson(ph: PhotoRec): Map<String, Any?> = mapOf(
        "id" to ph.id, "url" to ph.url, "is_primary" to ph.isPrimary, "use_for_invite" to ph.useForInvite,
        "position" to ph.position, "has_face" to ph.hasFace, "origin" to ph.origin, "illustration_status" to ph.illustrationStatus,
    )

    fun interestJson(slug: String, valence: Int): Map<String, Any?> = mapOf(
        "taxonomy_slug" to slug, "valence" to valence, "label" to Catalog.label(slug), "copy_key" to Catalog.copyKey(slug),
    )

    fun wishJson(w: Wish): Map<String, Any?> = mapOf(
        "id" to w.id, "text" to w.text, "taxonomy_slug" to w.slug, "label" to Catalog.label(w.slug),
        "copy_key" to Catalog.interest(w.slug)?.let { Catalog.copyKey(it.slug) }, "status" to w.status, "source" to w.source,
    )

    // ---------- profile-get / profile-save ----------

    fun serverProfile(user: User): Map<String, Any?> {
        val p = of(user)
        val out = LinkedHashMap<String, Any?>()
        out.putAll(p.fields)
        out.remove("personalized_only")
        out["id"] = user.id
        out["email"] = user.email
        out["display_name"] = displayName(user)
        if (out["first_name"] == null) out["first_name"] = firstName(user)
        out["avatar_url"] = avatarUrl(user)
        out["photos"] = p.photos.sortedBy { it.position }.map(::photoJson)
        out["saved_interests"] = p.interests.map { interestJson(it, 1) } + p.rejectedOptions["act_interest_coverage"].orEmpty().map { interestJson(it, -1) }
        out["interview_interests"] = p.interviewInterests.map { interestJson(it, 1) }
        out["interview_not_for_me"] = p.notForMe.map { interestJson(it, -1) }
        out["wishes"] = p.wishes.filter { it.status != "removed" }.map(::wishJson)
        if (out["interest_areas"] == null) out["interest_areas"] = allInterests(p).map { Catalog.label(it) }
        if (out["language_preferences"] == null && p.answers["dgx_languages"] != null) out["language_preferences"] = p.answers["dgx_languages"]
        if (out["gender"] == null) p.answers["dgx_gender"]?.firstOrNull()?.let { out["gender"] = it }
        out["profile_visibility_supported"] = true
        if (out["profile_visibility"] == null) out["profile_visibility"] = emptyMap<String, Boolean>()
        return out
    }

    private fun overview(p: Profile): Map<String, Any?> {
        val attributes = Catalog.questions.map { q ->
            val values = p.answers[q.id].orEmpty()
            mapOf(
                "weight" to q.weight,
                "question" to q.prompt,
                "id" to q.id,
                "surface" to q.surface,
                "knownness" to if (values.isNotEmpty()) "known" else "unknown",
                "declined" to (q.id in p.declined),
                "summary" to values.joinToString(", ") { v -> q.options.firstOrNull { it.first == v }?.second ?: v },
                "summary_parts" to values.map { v -> mapOf("value" to v, "label" to (q.options.firstOrNull { it.first == v }?.second ?: v), "category_group" to if (q.id == "act_interest_coverage") Catalog.family(v) else null) },
                "values" to values,
                "week" to if (q.weekGrid) values.filter { it in Catalog.weekCells }.groupBy({ it.substringBefore('_') }, { it.substringAfter('_') }) else null,
                "media" to if (q.weekGrid) mapOf("kind" to "week") else null,
                "public" to true,
                "quick_pick" to mapOf(
                    "allow_empty" to (q.presentation != "single"), "min_items" to q.minItems, "max_items" to q.maxItems,
                    "presentation" to q.presentation,
                    "options" to q.options.map { (v, l) -> mapOf("value" to v, "label" to l, "category_group" to if (q.id == "act_interest_coverage") Catalog.family(v) else null) },
                    "visible_count" to minOf(q.options.size, 8),
                ),
            )
        }
        val known = Catalog.questions.count { p.answers[it.id].orEmpty().isNotEmpty() }
        val counts = Catalog.questions.groupBy { it.surface }.mapValues { (_, qs) ->
            listOf(qs.count { p.answers[it.id].orEmpty().isNotEmpty() }, qs.size)
        }
        val nextUp = Catalog.questions.filter { p.answers[it.id].isNullOrEmpty() && it.id !in p.declined }
            .sortedBy { it.weight }.take(3)
            .map { mapOf("attribute_id" to it.id, "surface" to it.surface, "question" to it.prompt) }
        return mapOf(
            "strength" to mapOf("painted_pct" to known * 100 / Catalog.questions.size, "interview_pct" to interviewPct(p)),
            "next_up" to nextUp,
            "counts" to counts,
            "attributes" to attributes,
        )
    }

    private fun interviewPct(p: Profile): Int = if (p.interviews.any { it.status == "completed" }) 100 else if (p.interviews.isNotEmpty()) 50 else 0

    private fun hasProfile(p: Profile): Boolean =
        p.fields.isNotEmpty() || p.interests.isNotEmpty() || p.answers.isNotEmpty() || p.interviews.isNotEmpty() || p.photos.isNotEmpty()

    private fun profileGet(req: Req): Resp {
        val user = b.user(req)
        val p = of(user)
        return ok(
            mapOf(
                "has_profile" to hasProfile(p),
                "profile" to serverProfile(user),
                "overview" to overview(p),
                "personalized_only" to (p.fields["personalized_only"] as? Boolean),
            ),
        )
    }

    private fun profileSave(req: Req): Resp {
        val user = b.user(req)
        val p = of(user)
        val body = req.json
        if (body.entrySet().isEmpty()) return ok(mapOf("saved" to false, "reason" to "nothing_to_save", "profile" to serverProfile(user)))
        for ((key, value) in body.entrySet()) {
            when (key) {
                "id", "email", "photos", "saved_interests", "interview_interests", "interview_not_for_me", "wishes", "present_fields" -> Unit
                else -> {
                    val v = plain(value)
                    if (v == null) p.fields.remove(key) else p.fields[key] = v
                    if (key == "app_language") p.fields["app_language_set_at"] = now()
                }
            }
        }
        return ok(mapOf("saved" to true, "profile" to serverProfile(user)))
    }

    // ---------- host-mvp-profile ----------

    /** POST host-mvp-profile: the member's generated intro, payoff and home events, as a one-row array. */
    private fun hostMvpProfile(req: Req): Resp {
        val token = req.header("X-Google-Id-Token")
        val user = try {
            b.userForToken(token)
        } catch (e: HttpError) {
            throw HttpError(401, mapOf("code" to "invalid_token", "message" to "Invalid or expired access token", "error" to "invalid_token"))
        }
        if (b.isBetaGated(user.email)) {
            throw HttpError(403, mapOf("code" to "beta_gated", "message" to "Your beta access has not opened yet"))
        }
        val p = of(user)
        val interests = allInterests(p)
        val labels = interests.map { Catalog.label(it) }
        val intents = p.answers["st_meet_kinds"].orEmpty().map { v -> Catalog.question("st_meet_kinds")!!.options.firstOrNull { it.first == v }?.second ?: v }
        val location = (p.fields["location_label"] as? String) ?: (p.fields["location_base"] as? String)
        val name = firstName(user)
        val job = p.fields["job_title"] as? String
        val missing = buildList {
            if (p.fields["first_name"] == null && p.fields["display_name"] == null) add("name")
            if (interests.isEmpty()) add("interests")
            if (location == null) add("location")
            if (p.photos.isEmpty()) add("photo")
        }
        val known = Catalog.questions.count { p.answers[it.id].orEmpty().isNotEmpty() }
        val completeness = ((4 - missing.size) * 100 / 4 + known * 100 / Catalog.questions.size) / 2
        val tagGroups = interests.groupBy { Catalog.family(it) }.map { (family, slugs) ->
            mapOf("group" to family, "label" to Catalog.humanize(family), "tags" to slugs.map { tagJson(it) })
        }
        val lastInterview = p.interviews.lastOrNull()
        val logisticsRows = listOf("act_availability", "act_group_pref", "act_cost_tier").mapNotNull { Catalog.question(it) }
            .filter { p.answers[it.id].isNullOrEmpty() }
            .map { q ->
                mapOf(
                    "attribute_id" to q.id, "select" to q.presentation, "question" to q.prompt,
                    "options" to q.options.map { (v, l) -> mapOf("value" to v, "label" to l) },
                )
            }
        val hosted = b.invitations.ownedBy(user.id)
        val memberInvitation = hosted.maxByOrNull { it.updatedAt }
        val activitiesMissing = buildList {
            if (interests.isEmpty()) add(mapOf("key" to "interests", "label" to "Your interests"))
            if (p.answers["act_availability"].isNullOrEmpty()) add(mapOf("key" to "availability", "label" to "When you are free"))
        }
        val homeEvents = b.invitations.homeEvents(user)
        val row = mapOf(
            "intro_one_liner" to Ai.introOneLiner(name, job, labels),
            "interests" to labels,
            "what_im_into" to labels.takeIf { it.isNotEmpty() }?.joinToString(", "),
            "whats_new" to (p.fields["current_focus"] as? String),
            "pronouns" to (p.fields["pronouns"] as? String),
            "character_sketch" to Ai.characterSketch(name, labels, lastInterview?.summary),
            "generated_at" to now(),
            "has_profile" to hasProfile(p),
            "profile_strength_pct" to completeness,
            "completeness" to completeness,
            "completeness_source" to "profile",
            "onboarding_payoff" to mapOf(
                "interests" to labels,
                "intents" to intents,
                "location" to location,
                "count" to labels.size + intents.size + (if (location != null) 1 else 0),
                "summary" to (lastInterview?.summary ?: Ai.introOneLiner(name, job, labels)),
                "interview_ready" to (lastInterview?.status == "completed"),
                "known_tags" to interests.map { tagJson(it) },
                "tag_groups" to tagGroups,
                "tags_ready" to true,
                "lines" to mapOf(
                    "loves" to labels.take(3),
                    "wants_to_try" to p.wishes.filter { it.status == "active" }.map { it.text },
                    "with" to intents,
                ),
                "logistics" to mapOf("show" to logisticsRows.isNotEmpty(), "rows" to logisticsRows),
            ),
            "missing" to missing,
            "should_extend" to (interests.size < 3),
            "profile_completion_user_prompt" to if (interests.size < 3) "Tell Fern a little more about what you enjoy." else null,
            "extend_suggestion" to if (interests.size < 3) "interests" else null,
            "role" to "member",
            "is_staff" to false,
            "analytics_context" to mapOf(
                "audience" to "member", "role" to "member", "is_internal" to false, "is_active" to true,
                "is_test" to (user.email.endsWith(".invalid")), "test_account_kind" to if (user.email.endsWith(".invalid")) "alias" else null,
                "is_consim" to false, "is_agent" to false, "analytics_excluded" to user.email.endsWith(".invalid"),
                "is_genuine_member" to !user.email.endsWith(".invalid"),
            ),
            "activities" to mapOf(
                "enabled" to true,
                "ready" to activitiesMissing.isEmpty(),
                "state" to if (activitiesMissing.isEmpty()) "ready" else "missing",
                "missing" to activitiesMissing,
                "member_invitation" to memberInvitation?.let {
                    mapOf("id" to it.id, "title" to it.title, "status" to it.status, "pending_review" to false)
                },
            ),
            "onboarding_experience" to "sequence",
            "home_events" to homeEvents,
            "home_events_source" to "matches",
            "home_events_pending" to false,
        )
        return ok(listOf(row))
    }

    private fun tagJson(slug: String) = mapOf(
        "category_group" to Catalog.family(slug), "slug" to slug, "label" to Catalog.label(slug), "copy_key" to Catalog.copyKey(slug),
    )

    // ---------- host-public-profile-get ----------

    private fun hostPublicProfile(req: Req): Resp {
        val viewer = b.user(req)
        val other = b.auth.userById(req.json.text("user_id"))
            ?: return ok(mapOf("has_profile" to false))
        val p = of(other)
        val vp = of(viewer)
        val visibility = (p.fields["profile_visibility"] as? Map<*, *>).orEmpty()
        fun visible(key: String) = visibility[key] != false
        val otherInterests = allInterests(p)
        val viewerInterests = allInterests(vp).toSet()
        val otherLangs = languages(p)
        val viewerLangs = languages(vp).toSet()
        val showInterests = p.fields["show_interests_to_members"] != false && visible("interest_areas")
        val showDistrict = p.fields["show_district_to_members"] != false
        val links = listOf("personal_url", "instagram", "telegram", "facebook", "linkedin", "tiktok")
            .mapNotNull { k -> (p.fields[k] as? String)?.takeIf { it.isNotBlank() && visible(k) }?.let { mapOf("label" to Catalog.humanize(k), "url" to it) } }
        val profile = mapOf(
            "id" to other.id,
            "display_name" to displayName(other),
            "avatar_url" to avatarUrl(other),
            "bio" to (p.fields["bio"] as? String)?.takeIf { visible("bio") },
            "company" to (p.fields["company"] as? String)?.takeIf { visible("company") },
            "job_title" to (p.fields["job_title"] as? String)?.takeIf { visible("job_title") },
            "location_label" to (p.fields["location_label"] as? String)?.takeIf { showDistrict },
            "nationality" to (p.fields["nationality"] as? String)?.takeIf { visible("nationality") },
            "interest_areas" to if (showInterests) otherInterests.map { Catalog.label(it) } else emptyList(),
            "language_preferences" to otherLangs,
            "community_goals" to (p.fields["community_goals"] as? String)?.takeIf { visible("community_goals") },
            "current_focus" to (p.fields["current_focus"] as? String)?.takeIf { visible("current_focus") },
            "personal_url" to (p.fields["personal_url"] as? String)?.takeIf { visible("personal_url") },
            "instagram" to (p.fields["instagram"] as? String)?.takeIf { visible("instagram") },
            "telegram" to (p.fields["telegram"] as? String)?.takeIf { visible("telegram") },
            "facebook" to (p.fields["facebook"] as? String)?.takeIf { visible("facebook") },
            "linkedin" to (p.fields["linkedin"] as? String)?.takeIf { visible("linkedin") },
            "tiktok" to (p.fields["tiktok"] as? String)?.takeIf { visible("tiktok") },
            "links" to links,
            "profile_photos" to p.photos.sortedBy { it.position }.filter { it.useForInvite || it.isPrimary }.map { it.url },
            "district" to (p.fields["location_label"] as? String)?.takeIf { showDistrict },
            "day_to_day" to p.answers["dgx_daily_activity"].orEmpty().map { v ->
                mapOf("code" to v, "label" to (Catalog.question("dgx_daily_activity")!!.options.firstOrNull { it.first == v }?.second ?: v))
            },
            "field" to (p.fields["job_title"] as? String)?.let { mapOf("code" to Catalog.slugFor(it), "label" to it) },
        )
        val viewerGoals = (vp.fields["community_goals"] as? String)?.lowercase()
        val otherGoals = (p.fields["community_goals"] as? String)?.lowercase()
        return ok(
            mapOf(
                "has_profile" to true,
                "profile" to profile,
                "in_common" to mapOf(
                    "interests" to if (showInterests) otherInterests.filter { it in viewerInterests }.map { Catalog.label(it) } else emptyList(),
                    "languages" to otherLangs.filter { it in viewerLangs },
                    "goals" to if (viewerGoals != null && otherGoals != null && viewerGoals == otherGoals) listOf(otherGoals) else emptyList(),
                    "same_area" to (showDistrict && p.fields["location_label"] != null && p.fields["location_label"] == vp.fields["location_label"]),
                ),
            ),
        )
    }

    // ---------- profile-acquisition ----------

    private val surfaceOrder = listOf("demographix", "social_targets", "activity_prefs")

    private fun openQuestions(p: Profile, surface: String) =
        Catalog.questions.filter { it.surface == surface && p.answers[it.id].isNullOrEmpty() && it.id !in p.declined }.sortedBy { it.weight }

    private fun surfaceBlock(p: Profile, surface: String): Map<String, Any?> {
        val qs = Catalog.questions.filter { it.surface == surface }
        val known = qs.count { !p.answers[it.id].isNullOrEmpty() }
        val open = openQuestions(p, surface)
        val card = open.firstOrNull()?.let { q ->
            val rejected = p.rejectedOptions[q.id].orEmpty()
            val options = q.options.filter { it.first !in rejected }
            mapOf(
                "catalog_question_id" to "q_${q.id}",
                "schema_version" to 1,
                "goal_id" to surface,
                "attribute_id" to q.id,
                "surface" to surface,
                "presentation" to q.presentation,
                "prompt" to mapOf("text" to q.prompt),
                "options" to options.map { (v, l) -> mapOf("value" to v, "label" to l) },
                "visible_count" to minOf(options.size, 8),
                "selected" to p.answers[q.id].orEmpty(),
                "constraints" to mapOf("min_items" to q.minItems, "max_items" to q.maxItems),
                "allow_skip" to true,
                "allow_reject" to (q.presentation == "multi"),
            )
        }
        val pct = if (qs.isEmpty()) 100 else known * 100 / qs.size
        return mapOf(
            "surface" to surface, "display_pct" to pct, "readiness_pct" to pct,
            "missing" to qs.filter { p.answers[it.id].isNullOrEmpty() }.map { it.id }, "card" to card,
        )
    }

    private fun acquisitionState(p: Profile): Map<String, Any?> {
        val total = Catalog.questions.size
        val known = Catalog.questions.count { !p.answers[it.id].isNullOrEmpty() }
        val pct = known * 100 / total
        val slot = surfaceOrder.firstOrNull { openQuestions(p, it).isNotEmpty() } ?: surfaceOrder.last()
        return mapOf(
            "enabled" to true,
            "surfaces" to surfaceOrder.map { surfaceBlock(p, it) },
            "overall" to mapOf(
                "display_pct" to (pct + interviewPct(p)) / 2, "readiness_pct" to pct,
                "missing" to Catalog.questions.filter { p.answers[it.id].isNullOrEmpty() }.map { it.id },
                "raw_pct" to pct, "interview_pct" to interviewPct(p), "registry_pct" to pct, "carry_pct" to 0,
            ),
            "profile_slot_surface" to slot,
            "profile_slot_known" to openQuestions(p, slot).isEmpty(),
        )
    }

    private fun acquisition(req: Req): Resp {
        val user = b.user(req)
        val p = of(user)
        if (req.method == "GET") return ok(acquisitionState(p))
        val body = req.json
        val action = body.text("action")
        if (action == "shown") {
            val ids = body.strList("attribute_ids").orEmpty()
            p.shown += ids
            return ok(mapOf("ok" to true, "recorded" to ids))
        }
        val attr = body.text("attribute_id")
        val q = attr?.let { Catalog.question(it) }
            ?: throw HttpError(400, mapOf("ok" to false, "error" to "unknown_attribute"))
        val values = body.strList("values").orEmpty().filter { it.isNotBlank() }.distinct()
        when (action) {
            "answer" -> {
                val allowed = q.options.map { it.first }.toSet() + if (q.weekGrid) Catalog.weekCells else emptyList()
                val unknown = values.filter { it !in allowed }
                if (unknown.isNotEmpty()) throw HttpError(400, mapOf("ok" to false, "error" to "invalid_option", "message" to unknown.joinToString()))
                if (values.size > q.maxItems) throw HttpError(400, mapOf("ok" to false, "error" to "too_many_values"))
                val merged = if (body.bool("replace") == true || q.presentation == "single") values else (p.answers[q.id].orEmpty() + values).distinct()
                if (merged.isEmpty()) p.answers.remove(q.id) else p.answers[q.id] = merged
                p.declined.remove(q.id)
                if (q.id == "act_interest_coverage") {
                    if (body.bool("replace") == true) p.interests.clear()
                    p.interests += values
                    p.notForMe.removeAll(values.toSet())
                }
            }
            "skip", "not_now" -> p.declined += q.id
            "reject_option" -> {
                p.rejectedOptions.getOrPut(q.id) { linkedSetOf() } += values
                if (q.id == "act_interest_coverage") p.notForMe += values
            }
            "clear_reject" -> {
                p.rejectedOptions[q.id]?.removeAll(values.toSet())
                if (q.id == "act_interest_coverage") p.notForMe.removeAll(values.toSet())
            }
            else -> throw HttpError(400, mapOf("ok" to false, "error" to "unknown_action"))
        }
        return ok(acquisitionState(p) + ("ok" to true))
    }

    // ---------- photos ----------

    private fun photosResponse(user: User): Map<String, Any?> {
        val p = of(user)
        return mapOf("photos" to p.photos.sortedBy { it.position }.map(::photoJson), "avatar_url" to avatarUrl(user))
    }

    fun addPhoto(user: User, bytes: ByteArray, contentType: String, origin: String?): PhotoRec {
        val p = of(user)
        val id = uuid()
        val ext = if (contentType.contains("png")) "png" else "jpg"
        val key = "photos/${user.id}/$id.$ext"
        b.blobs.put(key, bytes, contentType)
        val photo = PhotoRec(
            id = id, url = "${b.baseUrl}/storage/v1/object/public/$key", blobKey = key,
            isPrimary = p.photos.none { it.isPrimary } && origin == null, useForInvite = false,
            position = (p.photos.maxOfOrNull { it.position } ?: -1) + 1,
            hasFace = origin == null && Ai.looksLikePhoto(bytes), origin = origin, illustrationStatus = if (origin == "illustration") "ready" else null,
        )
        p.photos += photo
        return photo
    }

    private fun pictureUpload(req: Req): Resp {
        val user = b.user(req)
        val file = req.part("file") ?: throw HttpError(400, mapOf("error" to "missing_file", "reason" to "No file was sent."))
        if (file.bytes.isEmpty()) throw HttpError(400, mapOf("error" to "empty_file", "reason" to "The file is empty."))
        if (file.bytes.size > 1_048_576) throw HttpError(413, mapOf("error" to "file_too_large", "reason" to "The photo is larger than 1 MB."))
        if (imageSize(file.bytes) == null) throw HttpError(415, mapOf("error" to "unsupported_image", "reason" to "Only JPEG or PNG photos can be used."))
        val photo = addPhoto(user, file.bytes, file.contentType ?: "image/jpeg", null)
        return ok(mapOf("avatar_url" to avatarUrl(user), "photo" to photoJson(photo)) + ("photos" to photosResponse(user)["photos"]))
    }

    private fun photos(req: Req): Resp {
        val user = b.user(req)
        val p = of(user)
        val body = req.json
        fun find(): PhotoRec = p.photos.firstOrNull { it.id == body.text("photo_id") }
            ?: throw HttpError(404, mapOf("error" to "photo_not_found", "reason" to "That photo no longer exists."))
        when (body.text("action")) {
            "list" -> Unit
            "set_primary" -> { val ph = find(); p.photos.forEach { it.isPrimary = it === ph } }
            "set_use_for_invite" -> find().useForInvite = body.bool("use_for_invite") ?: true
            "delete" -> {
                val ph = find()
                p.photos.remove(ph)
                b.blobs.remove(ph.blobKey)
                if (ph.isPrimary) p.photos.sortedBy { it.position }.firstOrNull { it.origin == null }?.isPrimary = true
            }
            "illustrate" -> {
                val ph = find()
                if (!ph.hasFace || ph.origin == "illustration") throw HttpError(422, mapOf("error" to "not_illustratable", "reason" to "This photo can't be illustrated."))
                addPhoto(user, Ai.illustrationPng(ph.id), "image/png", "illustration")
            }
            "reorder" -> {
                val order = body.strList("order").orEmpty()
                p.photos.forEach { ph -> order.indexOf(ph.id).takeIf { it >= 0 }?.let { ph.position = it } }
                val rest = p.photos.filter { it.id !in order }.sortedBy { it.position }
                rest.forEachIndexed { i, ph -> ph.position = order.size + i }
            }
            else -> throw HttpError(400, mapOf("error" to "unknown_action"))
        }
        return ok(photosResponse(user))
    }

    // ---------- dinner-profile-get (interview history) ----------

    fun interviewInfo(iv: Interview): Map<String, Any?> = mapOf(
        "id" to iv.id, "source_id" to iv.id, "kind" to iv.kind, "modality" to iv.modality, "label" to iv.label,
        "agent_name" to "Fern", "status" to iv.status, "started_at" to iv.startedAt, "completed_at" to iv.completedAt,
        "duration_seconds" to iv.completedAt?.let { java.time.Duration.between(java.time.Instant.parse(iv.startedAt), java.time.Instant.parse(it)).seconds.toInt() },
        "summary_generated_at" to iv.summaryAt, "summary" to iv.summary,
        "completeness" to minOf(100, iv.turns.count { it.speaker == "user" } * 25),
        "should_extend" to (iv.turns.count { it.speaker == "user" } < 4),
        "transcript" to iv.turns.map { turnJson(iv, it) },
        "transcript_count" to iv.turns.size,
        "excluded_turn_ids" to iv.excluded.toList(),
        "edited_turns" to iv.edited,
    )

    private fun turnJson(iv: Interview, t: Turn) = mapOf(
        "id" to t.id, "speaker" to t.speaker, "text" to (iv.edited[t.id] ?: t.text), "ts" to t.ts,
        "excluded" to (t.id in iv.excluded), "edited" to (t.id in iv.edited),
    )

    private fun dinnerResponse(p: Profile, selected: Interview?, resummarized: Boolean = false): Map<String, Any?> {
        val chosen = selected ?: p.interviews.lastOrNull { it.status != "reset" } ?: p.interviews.lastOrNull()
        return mapOf(
            "interviews" to p.interviews.reversed().map(::interviewInfo),
            "selected_interview_id" to chosen?.id,
            "last_interaction_mode" to chosen?.modality,
            "transcript" to chosen?.turns?.map { turnJson(chosen, it) }.orEmpty(),
            "summary" to chosen?.summary,
            "interview_started_at" to chosen?.startedAt,
            "interview_ended_at" to chosen?.completedAt,
            "resummarized" to resummarized,
        )
    }

    private fun dinnerProfile(req: Req): Resp {
        val user = b.user(req)
        val p = of(user)
        if (req.method == "GET") return ok(dinnerResponse(p, null))
        val body = req.json
        fun interview(): Interview = p.interviews.firstOrNull { it.id == body.text("interview_id") }
            ?: throw HttpError(404, mapOf("error" to "interview_not_found"))
        return when (body.text("action")) {
            "reset_onboarding" -> {
                p.interviews.forEach { if (it.status != "completed") it.status = "reset" }
                p.interviewInterests.clear()
                b.log("onboarding reset for ${user.email}: ${body.text("reason")}")
                ok(dinnerResponse(p, null))
            }
            "save_review" -> {
                val iv = interview()
                iv.excluded.clear()
                iv.excluded += body.strList("excluded_turn_ids").orEmpty()
                body.obj("edited_turns")?.entrySet()?.forEach { (k, v) -> v.takeIf { it.isJsonPrimitive }?.asString?.let { iv.edited[k] = it } }
                ok(dinnerResponse(p, iv))
            }
            "resummarize" -> {
                val iv = interview()
                val excluded = body.strList("excluded_turn_ids").orEmpty().toSet()
                val included = body.strList("included_turn_ids")?.takeIf { it.isNotEmpty() }?.toSet()
                val texts = iv.turns.filter { it.speaker == "user" && it.id !in excluded && (included == null || it.id in included) }
                    .map { iv.edited[it.id] ?: it.text }
                iv.summary = Ai.summary(texts)
                iv.summaryAt = now()
                ok(dinnerResponse(p, iv, resummarized = true))
            }
            else -> throw HttpError(400, mapOf("error" to "unknown_action"))
        }
    }

    // ---------- member-feedback ----------

    private fun memberFeedback(req: Req): Resp {
        val user = b.user(req)
        val p = of(user)
        val body = req.json
        val key = listOfNotNull(body.text("session_kind"), body.text("session_key") ?: body.text("interview_id")).joinToString(":")
        return when (body.text("action")) {
            "get_interview_feedback" -> ok(mapOf("ok" to true, "data" to mapOf("feedback" to p.memberFeedback[key])))
            "record_interview_feedback" -> {
                val existing = p.memberFeedback[key]
                val fb = LinkedHashMap<String, Any?>()
                fb["id"] = existing?.get("id") ?: uuid()
                fb["feedback_id"] = fb["id"]
                fb["status"] = "recorded"
                fb["interview_id"] = body.text("interview_id")
                for (k in listOf("overall", "understanding", "naturalness", "usefulness", "language_adherence", "language_quality", "issue_detail", "worked_well", "needs_improvement", "platform")) {
                    fb[k] = body.text(k)
                }
                fb["issues"] = body.strList("issues")
                fb["body"] = listOfNotNull(body.text("worked_well"), body.text("needs_improvement"), body.text("issue_detail")).joinToString("\n").ifEmpty { null }
                fb["created_at"] = existing?.get("created_at") ?: now()
                p.memberFeedback[key] = fb
                ok(mapOf("ok" to true, "data" to fb))
            }
            else -> throw HttpError(400, mapOf("error" to "unknown_action", "message" to "Unknown action"))
        }
    }

    // ---------- model-backed helpers (text from Ai.kt) ----------

    private fun gather(req: Req): Resp {
        b.user(req)
        val body = req.json
        val urls = buildList {
            body.obj("social")?.entrySet()?.forEach { (_, v) -> v.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }?.let { add(it) } }
            body.arr("links")?.forEach { l -> (l as? com.google.gson.JsonObject)?.text("url")?.let { add(it) } }
        }
        return ok(Ai.gather(urls, body.obj("existing")))
    }

    private fun socialEnrich(req: Req): Resp {
        b.user(req)
        val body = req.json
        // The app builds {action:"suggest", urls:[{url}]}; the declared request is {mode, links:[{url}]}.
        val urls = (body.arr("urls") ?: body.arr("links"))?.mapNotNull { (it as? com.google.gson.JsonObject)?.text("url") ?: it.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()
        return ok(mapOf("suggestions" to Ai.linkSuggestions(urls)))
    }

    private fun genderGuess(req: Req): Resp {
        b.user(req)
        val name = req.json.text("name") ?: throw HttpError(400, mapOf("error" to "missing_name"))
        return ok(Ai.genderGuess(name))
    }
}
