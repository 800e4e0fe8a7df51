/*
 * STAND-IN for the model-driven parts of the backend, for local runs and tests only. Where the
 * real service would ask a language or image model (interview turns and answer chips, idea
 * generation and ranking reasons, drafts from a message, link or photo, improvement proposals,
 * place suggestions, hero images, profile enrichment and gender guesses, summaries, persona
 * prompts, Fern's replies in messages), this file returns a short answer of the right shape built
 * only from the request and the member's own data, using plain string rules. Nothing here is a
 * model, and no answer is meant to be good, only well-formed and traceable to its input.
 */
package stubs.backend

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Builds each answer from the request text and the member's data with fixed string rules. The only
 * inputs outside the arguments are ids from uuid(), times from now() and, for dated ideas, today's
 * date in Warsaw. The private h masks the sign bit off hashCode, so the result is never negative
 * and can index districts directly. The same input therefore always gives the same district, venue
 * id, map point and image colours. The point helper moves a fixed spot by at most 0.05 in latitude
 * and about 0.071 in longitude. The sentence helper keeps only the first sentence of a text; if it
 * is longer than max, it cuts it to max minus one characters and adds an ellipsis, and titleFrom
 * builds titles from that result. Interest slugs that Catalog.interestsIn finds in the text drive
 * the labels, reasons and chips. The gradientPng function writes an 8-bit RGB PNG made of an IHDR
 * chunk, one deflated IDAT chunk and an IEND chunk.
 */
internal object Ai {
    const val MODEL_ID = "stub-backend-stand-in"

    private val districts = listOf("Śródmieście", "Mokotów", "Wola", "Praga-Północ", "Żoliborz", "Ochota", "Powiśle")

    private fun h(s: String): Int = s.hashCode() and 0x7fffffff

    private fun sentence(text: String, max: Int = 80): String {
        val first = text.trim().split(Regex("(?<=[.!?])\\s+")).firstOrNull().orEmpty().trim()
        return if (first.length <= max) first else first.take(max - 1).trimEnd() + "…"
    }

    private fun titleFrom(text: String): String = sentence(text, 60).trimEnd('.', '!', '?').replaceFirstChar { it.uppercase() }

    // ---------- people ----------

    fun introOneLiner(name: String, job: String?, interests: List<String>): String = buildString {
        append(name)
        if (!job.isNullOrBlank()) append(", ").append(job)
        if (interests.isNotEmpty()) append(" — into ").append(interests.take(3).joinToString(", ") { it.lowercase() })
        else append(" — new here and open to ideas")
    }

    fun characterSketch(name: String, interests: List<String>, summary: String?): String =
        summary?.takeIf { it.isNotBlank() }
            ?: if (interests.isEmpty()) "$name has not shared much yet." else "$name enjoys ${interests.joinToString(", ") { it.lowercase() }}."

    fun summary(userTexts: List<String>): String? {
        val texts = userTexts.map { it.trim() }.filter { it.isNotEmpty() }
        if (texts.isEmpty()) return null
        val interests = Catalog.interestsIn(texts.joinToString(" ")).map { Catalog.label(it).lowercase() }
        val head = if (interests.isNotEmpty()) "Enjoys ${interests.joinToString(", ")}. " else ""
        return head + "In their words: " + texts.take(3).joinToString(" ") { "\"${sentence(it, 90)}\"" }
    }

    fun genderGuess(name: String): Map<String, Any?> {
        val first = name.trim().split(Regex("\\s+")).first().lowercase()
        val (gender, confidence) = when {
            first.length < 2 -> null to 0.0
            first.endsWith("a") && first !in setOf("kuba", "barnaba", "bonawentura") -> "female" to 0.8
            first.last() in "bcdfghjklłmnprstwzż" -> "male" to 0.72
            else -> null to 0.4
        }
        return mapOf(
            "suggested" to (gender != null && confidence >= 0.7), "gender" to gender, "confidence" to confidence, "threshold" to 0.7,
            "model" to MODEL_ID, "reason" to if (gender != null) "Based on the ending of \"$first\"" else "No confident guess for \"$first\"",
        )
    }

    fun gather(urls: List<String>, existing: com.google.gson.JsonObject?): Map<String, Any?> {
        val joined = urls.joinToString(" ")
        val hosts = urls.mapNotNull { runCatching { java.net.URI(it).host?.removePrefix("www.") }.getOrNull() }.distinct()
        val interests = Catalog.interestsIn(joined.replace('-', ' ').replace('/', ' '))
        val bio = existing?.text("bio") ?: hosts.takeIf { it.isNotEmpty() }?.let { "Also found on ${it.joinToString(", ")}." }
        return mapOf(
            "fill" to mapOf(
                "bio" to bio, "location_base" to existing?.text("location_base"), "job_title" to existing?.text("job_title"),
                "nationality" to existing?.text("nationality"), "interest_areas" to interests.map { Catalog.label(it) },
            ),
            "gathered_information" to if (urls.isEmpty()) null else "Links given: ${urls.joinToString(", ")}",
            "reviewable_information" to hosts.takeIf { it.isNotEmpty() }?.joinToString("\n") { "Profile on $it" },
            "sources" to urls.map { mapOf("url" to it, "read" to false) },
            "interest_slugs" to interests,
            "work_areas" to if (hosts.any { it.contains("linkedin") }) listOf("professional networking") else emptyList(),
        )
    }

    fun linkSuggestions(urls: List<String>): Map<String, Any?> {
        val words = urls.joinToString(" ").replace('-', ' ').replace('/', ' ').replace('_', ' ')
        return mapOf(
            "interests" to Catalog.interestsIn(words).map { mapOf("slug" to it, "mode" to "add", "confidence" to 0.6) },
            "work_areas" to if (urls.any { it.contains("linkedin") }) listOf("professional networking") else emptyList<String>(),
            "summary" to "Read ${urls.size} link${if (urls.size == 1) "" else "s"}.",
        )
    }

    fun looksLikePhoto(bytes: ByteArray): Boolean = imageSize(bytes)?.let { (w, hgt) -> w >= 64 && hgt >= 64 } ?: false

    // ---------- invitations ----------

    fun guestPitch(title: String, description: String): String? =
        description.takeIf { it.isNotBlank() }?.let { sentence(it, 120) } ?: title.takeIf { it.isNotBlank() }?.let { "Join for $it." }

    fun matchReasons(interests: List<String>, text: String): List<Map<String, Any?>> {
        val found = Catalog.interestsIn(text).filter { it in interests }
        if (found.isEmpty()) {
            return listOf(
                mapOf(
                    "factor" to "exploration", "factor_label" to "Something new", "text" to "Something a little different from your usual picks.",
                    "candidate_property" to "title", "is_exploration" to true, "demotion_count" to 0,
                ),
            )
        }
        return found.take(2).map { slug ->
            mapOf(
                "factor" to "interest", "factor_label" to "Shared interest", "subtype" to slug, "subtype_label" to Catalog.label(slug),
                "text" to "You said you enjoy ${Catalog.label(slug).lowercase()}.", "profile_claim_key" to "interest:$slug",
                "profile_claim_text" to Catalog.label(slug), "profile_claim_source" to "profile", "candidate_property" to "title",
                "is_exploration" to false, "demotion_count" to 0,
            )
        }
    }

    fun suggestion(slug: String): Map<String, Any?> {
        val label = Catalog.label(slug)
        return mapOf(
            "id" to uuid(), "title" to "$label with new people", "description" to "Invite a few people to enjoy ${label.lowercase()} together.",
            "taxonomy_slug" to slug, "created_at" to now(), "profile_basis" to listOf(label),
            "profile_reason" to "You said you enjoy ${label.lowercase()}.",
        )
    }

    private val dowNames = mapOf(
        "monday" to 1, "tuesday" to 2, "wednesday" to 3, "thursday" to 4, "friday" to 5, "saturday" to 6, "sunday" to 7,
        "poniedziałek" to 1, "wtorek" to 2, "środa" to 3, "czwartek" to 4, "piątek" to 5, "sobota" to 6, "niedziela" to 7,
    )

    /** Draft fields read from a free-text message: title, description, and a day/time or size when named. */
    fun draftFromMessage(message: String): Map<String, Any?> {
        val lower = message.lowercase()
        val out = linkedMapOf<String, Any?>("title" to titleFrom(message), "description" to message.trim())
        val dow = dowNames.entries.firstOrNull { lower.contains(it.key) }?.value
        val time = Regex("\\b([01]?\\d|2[0-3])[:.]([0-5]\\d)\\b").find(lower)
        if (dow != null) {
            val start = time?.let { "%02d:%s".format(it.groupValues[1].toInt(), it.groupValues[2]) } ?: "18:00"
            val end = "%02d:%s".format((start.take(2).toInt() + 2) % 24, start.takeLast(2))
            out["time_windows"] = listOf(mapOf("dow" to dow, "start" to start, "end" to end, "timezone" to "Europe/Warsaw"))
        }
        Regex("(\\d{1,2})\\s*(people|persons|osób|osoby)").find(lower)?.let { out["capacity"] = it.groupValues[1].toInt().coerceIn(2, 50) }
        return out
    }

    fun applyMessage(data: MutableMap<String, Any?>, message: String): String {
        val parsed = draftFromMessage(message)
        if ((data["title"] as? String).isNullOrBlank()) data["title"] = parsed["title"]
        val desc = (data["description"] as? String).orEmpty()
        if (!desc.contains(message.trim())) data["description"] = if (desc.isBlank()) message.trim() else "$desc\n\n${message.trim()}"
        parsed["time_windows"]?.let { data["time_windows"] = it }
        parsed["capacity"]?.let { data["capacity"] = it }
        return "Updated the invitation from your message."
    }

    fun draftFromLink(url: String): Map<String, Any?> {
        val uri = runCatching { java.net.URI(url) }.getOrNull()
        val host = uri?.host?.removePrefix("www.") ?: "the page"
        val words = uri?.path.orEmpty().split('/').lastOrNull { it.isNotBlank() }
            ?.substringBeforeLast('.')?.replace(Regex("[-_+]+"), " ")?.trim().orEmpty()
        return mapOf(
            "title" to (words.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercase() } ?: "Event from $host"),
            "description" to "Imported from $host. Check the details before publishing.",
        )
    }

    fun draftFromPhoto(bytes: ByteArray): Map<String, Any?> {
        val size = imageSize(bytes)
        return mapOf(
            "title" to "Event from a photo",
            "description" to "Read from a ${size?.let { "${it.first}×${it.second} " } ?: ""}photo. Add the details before publishing.",
        )
    }

    fun draftFromIdea(data: Map<String, Any?>, slug: String): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>(
            "title" to data["title"], "description" to data["description_own_words"], "theme" to slug, "activity_title" to Catalog.label(slug),
        )
        (data["starts_at"] as? String)?.let { s ->
            val t = Instant.parse(s).atZone(WARSAW)
            val e = (data["ends_at"] as? String)?.let { Instant.parse(it).atZone(WARSAW) } ?: t.plusHours(2)
            out["time_windows"] = listOf(
                mapOf("dow" to t.dayOfWeek.value, "start" to "%02d:%02d".format(t.hour, t.minute), "end" to "%02d:%02d".format(e.hour, e.minute), "timezone" to "Europe/Warsaw", "date" to t.toLocalDate().toString()),
            )
            out["event_starts_at"] = s
            out["event_ends_at"] = e.toInstant().toString()
        }
        out["location_candidates"] = listOf(
            mapOf("venue_id" to "venue-$slug", "name" to data["venue_name"], "district" to data["district"], "lat" to data["lat"], "lng" to data["lng"], "geo_confidence" to "approximate"),
        )
        val min = (data["price_min_pln"] as? Number)?.toDouble()
        if (min != null && min > 0) { out["cost_model"] = "host_priced"; out["price_pln"] = min }
        return out
    }

    fun improve(title: String, description: String, message: String): Map<String, Any?> {
        val patch = linkedMapOf<String, Any?>()
        if (title.isBlank()) patch["title"] = titleFrom(message)
        patch["description"] = if (description.isBlank()) message.trim() else "${description.trim()}\n\n${sentence(message, 200)}"
        val lower = message.lowercase()
        return mapOf(
            "suggestion" to "Add this to the description: \"${sentence(message, 120)}\"",
            "patch" to patch,
            "host_blurb" to null,
            "regenerate_hero" to listOf("image", "photo", "picture", "zdjęcie").any { lower.contains(it) },
        )
    }

    fun placeSuggestions(title: String, description: String, draft: Map<String, Any?>): Map<String, Any?> {
        val text = listOf(title, description, draft["title"]?.toString().orEmpty(), draft["description"]?.toString().orEmpty()).joinToString(" ")
        val slug = Catalog.interestsIn(text).firstOrNull()
        val family = slug?.let { Catalog.family(it) }
        val kind = when (family) { "outdoors", "sport" -> "park"; "food" -> "restaurant"; "music" -> "bar"; "culture" -> "venue"; else -> "cafe" }
        val preferred = (draft["location_district"] as? String)?.takeIf { it.isNotBlank() }
        val rows = (0 until 3).map { i ->
            val district = preferred ?: districts[(h(text) + i) % districts.size]
            val (lat, lng) = point(text + i)
            mapOf(
                "venue_id" to "venue-${h(text + i) % 100000}", "name" to "${Catalog.humanize(kind)} in $district #${i + 1}",
                "address" to "ul. Przykładowa ${10 + i}, Warsaw", "district" to district, "latitude" to lat, "longitude" to lng, "kind" to kind,
                "reasons" to listOfNotNull(slug?.let { "Suits ${Catalog.label(it).lowercase()}" }, "Easy to reach in $district"),
            )
        }
        return mapOf("suggestions" to rows, "fallback_query" to (title.takeIf { it.isNotBlank() } ?: "$kind Warsaw"))
    }

    fun heroPrompt(title: String, description: String): String =
        "Illustration of ${title.ifBlank { "a small gathering" }}: ${sentence(description, 100)}".trim().trimEnd(':')

    fun briefPrompt(brief: Map<String, Any?>): String =
        "${brief["headcount"]} people, ${brief["activity"]}, at ${brief["place"] ?: "a friendly place"}; mood ${brief["scene_mood"] ?: "warm"}, style ${brief["style"] ?: "illustration"}"

    // ---------- ideas ----------

    private fun point(seed: String): Pair<Double, Double> {
        val v = h(seed)
        return (52.2297 + ((v % 1000) - 500) / 10000.0) to (21.0122 + (((v / 1000) % 1000) - 500) / 7000.0)
    }

    /** One city event (dated) or activity idea for an interest slug, optionally from a wish's words. */
    fun idea(slug: String, city: String, dated: Boolean, index: Int, wish: String?): Map<String, Any?> {
        val label = Catalog.label(slug)
        val family = Catalog.family(slug)
        val district = districts[h(slug) % districts.size]
        val (lat, lng) = point(slug)
        val free = h(slug + "cost") % 3 == 0
        val out = linkedMapOf<String, Any?>(
            "title" to when {
                wish != null && !dated -> "Try it: ${titleFrom(wish)}"
                dated -> "$label evening in $city"
                else -> "$label with new people"
            },
            "description_own_words" to "A relaxed ${label.lowercase()} plan in $district, picked because ${wish?.let { "you wished for \"${sentence(it, 60)}\"" } ?: "you enjoy ${label.lowercase()}"}.",
            "venue_name" to "$label place, $district",
            "district" to district,
            "cost_band" to if (free) "free" else "budget",
            "price_min_pln" to if (free) 0.0 else 20.0,
            "price_max_pln" to if (free) 0.0 else 60.0,
            "tags" to listOf(label, Catalog.humanize(family)),
            "language" to "en",
            "lat" to lat,
            "lng" to lng,
            "why_for_you" to "You said you enjoy ${label.lowercase()}.",
            "teaser" to "$label, $district",
            "ai_socials" to null,
        )
        if (dated) {
            val date = LocalDate.now(WARSAW).with(TemporalAdjusters.next(DayOfWeek.SATURDAY)).plusDays((index % 7).toLong())
            val start = ZonedDateTime.of(date.atTime(18, 0), WARSAW)
            out["starts_at"] = start.toInstant().toString()
            out["ends_at"] = start.plusHours(2).toInstant().toString()
            out["start_time_known"] = true
            out["suggested_for_date"] = date.toString()
            out["time_bucket"] = "evening"
        } else {
            out["venue_hours"] = mapOf("weekly" to listOf(mapOf("dows" to (1..7).toList(), "open" to "10:00", "close" to "22:00")), "always_available" to (family == "outdoors"))
            out["time_bucket"] = "anytime"
        }
        return out
    }

    fun moreInfoCards(data: Map<String, Any?>, slug: String): List<Map<String, Any?>> {
        val label = Catalog.label(slug)
        val family = Catalog.family(slug)
        val min = (data["price_min_pln"] as? Number)?.toDouble()
        val max = (data["price_max_pln"] as? Number)?.toDouble()
        val common = mapOf(
            "image_url" to data["image_url"], "district" to data["district"], "location_mode" to "venue",
            "indoor_outdoor" to if (family == "outdoors") "outdoor" else "indoor",
            "conversation_load" to if (family in setOf("food", "career", "games")) "high" else "medium",
            "physical_intensity" to if (family == "sport") 3 else 1, "approximate" to true,
            "price" to mapOf("model" to if ((min ?: 0.0) > 0) "ticket" else "free", "min_pln" to min, "max_pln" to max, "band" to data["cost_band"]),
            "duration" to mapOf("min" to 90, "max" to 150, "approximate" to true),
            "venue" to mapOf("name" to data["venue_name"], "address" to data["district"]?.let { "$it, Warsaw" }),
            "language" to (data["language"] ?: "en"), "group_size" to "2–6",
        )
        return listOf(
            common + mapOf(
                "kind" to "overview", "title" to data["title"], "hook" to data["why_for_you"], "chips" to listOfNotNull(label, data["district"] as? String),
                "description" to data["description_own_words"], "badges" to listOf(Catalog.humanize(family)),
                "pro" to "Easy to join with people you don't know yet.", "con" to "Plans can change; check the details.",
            ),
            common + mapOf(
                "kind" to "practical", "title" to "Before you go", "hook" to "What to expect", "chips" to listOfNotNull(data["cost_band"] as? String, "90–150 min"),
                "description" to "Plan about two hours. ${if ((min ?: 0.0) > 0) "Bring around ${min!!.toInt()}–${max?.toInt() ?: min.toInt()} zł." else "No cost expected."}",
            ),
        )
    }

    // ---------- interviews and Fern ----------

    fun interviewOpening(type: String, name: String): String = when (type) {
        "basic_profile" -> "Hi $name, I'm Fern. What do you like to do in your free time?"
        else -> "Hi $name, it's Fern again. Let's talk about ${Catalog.humanize(type).lowercase()}. What comes to mind first?"
    }

    private val followUps = listOf(
        "What would you like to try that you haven't done yet?",
        "Who would you enjoy meeting: new friends, activity partners, or people from your field?",
        "When are you usually free: weekday evenings or weekends?",
        "Thanks! Is there anything else I should know? You can finish whenever you like.",
    )

    fun interviewReply(type: String, userTurns: Int, lastText: String): String {
        val heard = Catalog.interestsIn(lastText).map { Catalog.label(it).lowercase() }
        val ack = if (heard.isNotEmpty()) "Nice, ${heard.joinToString(" and ")}. " else if (lastText.isNotBlank()) "Got it. " else ""
        return ack + followUps[(userTurns - 1).coerceIn(0, followUps.size - 1)]
    }

    fun suggestionLabels(userTurns: Int, known: List<String>): List<String> =
        (suggestionSet("", userTurns, known)["items"] as List<*>).mapNotNull { it.asMap()?.get("label") as? String }

    fun suggestionSet(interviewId: String, userTurns: Int, known: List<String>): Map<String, Any?> {
        val (select, items) = when (userTurns) {
            0, 1 -> "multi" to Catalog.interests.filter { it.slug !in known }.take(8).map { mapOf("label" to it.label, "kind" to "taxonomy", "slug" to it.slug) }
            2 -> "single" to listOf("New friends", "Activity partners", "People from my field").map { mapOf("label" to it, "kind" to "text") }
            3 -> "single" to listOf("Weekday evenings", "Weekends", "Both").map { mapOf("label" to it, "kind" to "text") }
            else -> "single" to listOf(mapOf("label" to "That's all for now", "kind" to "text"))
        }
        return mapOf("turn_id" to "$interviewId-$userTurns", "select" to select, "items" to items)
    }

    fun agentInstructions(mode: String, persona: String?): String =
        "Stand-in instructions for the $mode agent: ask one short question at a time and keep the member's own words." +
            (persona?.let { " Lab persona: $it" } ?: "")

    fun personaInstructions(name: String, summary: String, language: String): String =
        "You play $name. $summary Speak ${if (language == "pl") "Polish" else "English"}, answer briefly, and stay in character."

    fun welcomeMessage(language: String): String =
        if (language == "pl") "Cześć! Jestem Fern. Pomogę Ci znaleźć ludzi i plany w mieście." else "Hi! I'm Fern. I help you find people and plans in the city."

    /** Fern's reply to a message and any app routes it points to. */
    fun fernReply(text: String, name: String, hasAttachment: Boolean): Pair<String, List<Map<String, Any?>>> {
        val lower = text.lowercase()
        val routes = buildList {
            if (lower.contains("idea")) add(mapOf("key" to "ideas", "label" to "Open ideas"))
            if (lower.contains("calendar") || lower.contains("plan")) add(mapOf("key" to "calendar", "label" to "Open calendar"))
            if (lower.contains("event") || lower.contains("invitation") || lower.contains("invite")) add(mapOf("key" to "invitations", "label" to "Open events"))
        }.take(3)
        val body = buildString {
            append("Hi $name! ")
            if (hasAttachment) append("Thanks for the photo. ")
            val heard = Catalog.interestsIn(text).map { Catalog.label(it).lowercase() }
            when {
                heard.isNotEmpty() -> append("I'll keep ${heard.joinToString(" and ")} in mind when I look for plans.")
                routes.isNotEmpty() -> append("Here is where to find that.")
                text.isNotBlank() -> append("I noted: \"${sentence(text, 80)}\".")
                else -> append("How can I help?")
            }
        }
        return body to routes
    }

    // ---------- images ----------

    fun heroPng(seed: String): ByteArray = gradientPng(640, 360, h(seed))

    fun illustrationPng(seed: String): ByteArray = gradientPng(512, 512, h("illustration$seed"))

    /** A small two-colour gradient PNG whose colours come from [seed]. */
    private fun gradientPng(w: Int, hgt: Int, seed: Int): ByteArray {
        val c1 = intArrayOf(80 + seed % 150, 80 + (seed / 7) % 150, 80 + (seed / 49) % 150)
        val c2 = intArrayOf(255 - c1[0] / 2, 255 - c1[1] / 2, 255 - c1[2] / 2)
        val raw = java.io.ByteArrayOutputStream()
        for (y in 0 until hgt) {
            raw.write(0)
            for (x in 0 until w) {
                val t = (x + y).toDouble() / (w + hgt)
                for (k in 0..2) raw.write((c1[k] + (c2[k] - c1[k]) * t).toInt().coerceIn(0, 255))
            }
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val compressed = bytesOf { out -> val buf = ByteArray(65536); while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf)) }
        deflater.end()
        fun chunk(out: java.io.ByteArrayOutputStream, type: String, data: ByteArray) {
            val len = data.size
            out.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            out.write(typeBytes)
            out.write(data)
            val crc = CRC32().apply { update(typeBytes); update(data) }.value.toInt()
            out.write(byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte()))
        }
        return bytesOf { out ->
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            val ihdr = bytesOf { d ->
                d.write(byteArrayOf((w ushr 24).toByte(), (w ushr 16).toByte(), (w ushr 8).toByte(), w.toByte()))
                d.write(byteArrayOf((hgt ushr 24).toByte(), (hgt ushr 16).toByte(), (hgt ushr 8).toByte(), hgt.toByte()))
                d.write(byteArrayOf(8, 2, 0, 0, 0))
            }
            chunk(out, "IHDR", ihdr)
            chunk(out, "IDAT", compressed)
            chunk(out, "IEND", ByteArray(0))
        }
    }
}
