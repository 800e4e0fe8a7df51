/*
 * Stand-in replacement backend for local runs and tests: the small edge functions. That is the
 * beta waitlist (spotka-waitlist), agent API keys (spotka-api), push tokens and push preferences,
 * the copy bundle and the welcome prompt, bug reports, remote screenshots and voice telemetry
 * uploads, performance events, invitation impressions, and the lobby music player (music/now-playing, music/react, music/my-likes).
 * Each keeps what the app sent in memory and answers from it.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.security.MessageDigest

/**
 * Passes twelve handlers to b.function under fixed names. Every handler except waitlistJoin first
 * resolves the caller through b.user. Each handler then reads or changes maps and lists held in
 * this one instance, so the data lasts only as long as the object and is shared by all callers.
 * The music handlers share one player whose preset, track number, play id, playback state, volume
 * and quiet window are plain fields. Reactions are keyed by the current play id, so nextTrack
 * starts an empty tally. Failures come back either as a Resp with its own status or as a thrown
 * HttpError.
 */
internal class MiscApi(private val b: BackendServer) {
    private val waitlist = LinkedHashMap<String, Map<String, Any?>>()
    private val apiKeys = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val pushTokens = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val pushPrefs = HashMap<String, MutableMap<String, Boolean>>()
    private val bugReports = mutableListOf<Map<String, Any?>>()
    private val screenshots = mutableListOf<Map<String, Any?>>()
    private val telemetry = mutableListOf<Map<String, Any?>>()
    private val perfEvents = HashMap<String, Int>()
    private val impressions = mutableListOf<Map<String, Any?>>()
    /** The copy registry's released mobile strings per locale, served over the app's bundled ones. */
    internal val copy = HashMap<String, MutableMap<String, String>>()

    private val pushTypes = listOf(
        "messages" to "New messages",
        "invitation_updates" to "Someone joins, asks or changes an event",
        "event_reminders" to "Reminders before your events",
        "idea_digest" to "New ideas for you",
    )

    fun register() {
        b.function("spotka-waitlist", ::waitlistJoin)
        b.function("spotka-api", ::spotkaApi)
        b.function("register-push-token", ::registerPushToken)
        b.function("push-preferences", ::pushPreferences)
        b.function("copy-bundle", ::copyBundle)
        b.function("mobile-prompt", ::mobilePrompt)
        b.function("bug-report", ::bugReport)
        b.function("spotscreen-upload", ::spotscreen)
        b.function("voice-telemetry-upload", ::voiceTelemetry)
        b.function("perf-ingest", ::perfIngest)
        b.function("spotka-invitation-impressions", ::invitationImpressions)
        b.function("music", ::music)
    }

    private fun waitlistJoin(req: Req): Resp {
        val body = req.json
        val email = body.text("email")?.lowercase()
        if (email == null || !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) {
            return Resp(400, mapOf("success" to false, "error" to "invalid_email"))
        }
        if (email in waitlist) return ok(mapOf("success" to true))
        waitlist[email] = mapOf(
            "email" to email, "source" to body.text("source"), "lang" to body.text("lang"), "consent_text" to body.str("consent_text"),
            "analytics_consent" to (body.bool("analytics_consent") ?: false), "joined_at" to now(),
        )
        b.log("waitlist: $email joined (${waitlist.size} waiting)")
        return ok(mapOf("success" to true))
    }

    // ---------- spotka-api keys ----------

    private fun spotkaApi(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        val mine = { apiKeys.values.filter { it["owner"] == user.id && it["revoked"] != true } }
        fun keyJson(k: Map<String, Any?>) = k.filterKeys { it in setOf("id", "key_prefix", "label", "read_only", "allow_messaging", "created_at", "last_used_at") }
        return when (body.text("do")) {
            "key_list" -> ok(mapOf("ok" to true, "keys" to mine().map(::keyJson)))
            "key_create" -> {
                if (mine().size >= 5) return ok(mapOf("ok" to false, "message" to "You already have 5 active keys.", "hint" to "Revoke one to make a new key."))
                val allowMessaging = body.str("allow_messaging") == "true"
                val secret = "spk_" + randomString(40)
                val id = uuid()
                apiKeys[id] = mutableMapOf(
                    "id" to id, "owner" to user.id, "key_prefix" to secret.take(10), "label" to (body.text("label") ?: "Agent key"),
                    "read_only" to !allowMessaging, "allow_messaging" to allowMessaging, "created_at" to now(), "last_used_at" to null,
                    "purpose" to body.text("purpose"), "hash" to sha256(secret),
                )
                val paste = "Use this key for the ${b.profiles.displayName(user)} account at ${b.baseUrl}/functions/v1/spotka-api " +
                    "with the header \"Authorization: Bearer $secret\"." + if (allowMessaging) " It may send messages." else " It can only read."
                ok(mapOf("ok" to true, "key" to secret, "paste_text" to paste, "message" to "Key created. It is shown only once."))
            }
            "key_revoke" -> {
                val key = apiKeys[body.text("id")]?.takeIf { it["owner"] == user.id } ?: throw HttpError(404, mapOf("ok" to false, "error" to "key_not_found"))
                key["revoked"] = true
                ok(emptyMap<String, Any>())
            }
            else -> throw HttpError(400, mapOf("ok" to false, "error" to "unknown_do"))
        }
    }

    // ---------- push ----------

    private fun registerPushToken(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        val token = body.text("token") ?: throw HttpError(400, mapOf("error" to "missing_token"))
        if (body.text("action") == "deactivate") {
            pushTokens[token]?.let { it["active"] = false }
            return ok(emptyMap<String, Any>())
        }
        pushTokens[token] = mutableMapOf(
            "user" to user.id, "platform" to body.text("platform"), "app" to body.text("app"), "device_label" to body.text("device_label"),
            "app_version" to body.text("app_version"), "os_version" to body.text("os_version"), "locale" to body.text("locale"),
            "device_instance_id" to body.text("device_instance_id"), "remote_diag_enabled" to (body.bool("remote_diag_enabled") ?: false),
            "active" to true, "updated_at" to now(),
        )
        return ok(emptyMap<String, Any>())
    }

    private fun pushPreferences(req: Req): Resp {
        val user = b.user(req)
        val prefs = pushPrefs.getOrPut(user.id) { HashMap() }
        if (req.method == "POST") {
            val body = req.json
            val key = body.text("type_key")
            if (pushTypes.none { it.first == key }) throw HttpError(400, mapOf("ok" to false, "error" to "unknown_type"))
            prefs[key!!] = body.bool("enabled") ?: true
        }
        return ok(mapOf("ok" to true, "types" to pushTypes.map { (k, d) -> mapOf("key" to k, "description" to d, "enabled" to (prefs[k] ?: true)) }))
    }

    // ---------- copy and prompts ----------

    private fun copyBundle(req: Req): Resp {
        b.user(req)
        val locale = req.query["locale"] ?: "en"
        val strings = copy[locale].orEmpty()
        return ok(
            mapOf(
                "release_id" to "stub-0", "surface" to (req.query["surface"] ?: "mobile"), "locale" to locale, "fallback_locale" to "en",
                "version" to 0, "hash" to sha256(gson.toJson(strings)).take(16), "updated_at" to null, "strings" to strings, "source" to "stub-backend",
            ),
        )
    }

    private fun mobilePrompt(req: Req): Resp {
        b.user(req)
        val name = req.query["name"] ?: throw HttpError(400, mapOf("error" to "missing_name"))
        if (name != "mobile_app_welcome_message") throw HttpError(404, mapOf("error" to "prompt_not_found"))
        val lang = req.query["locale"] ?: "en"
        return ok(
            mapOf("name" to name, "display_name" to "Welcome message", "prompt_code" to "$name.$lang", "version" to 1, "content" to Ai.welcomeMessage(lang), "source" to "stub-backend"),
        )
    }

    // ---------- uploads from the app ----------

    private fun bugReport(req: Req): Resp {
        val user = b.user(req)
        val description = req.part("description")?.text?.trim().orEmpty()
        val shots = req.parts.filter { it.name == "screenshot" }.take(5)
        if (description.isEmpty() && shots.isEmpty()) throw HttpError(400, mapOf("error" to "missing_description"))
        val hourAgo = java.time.Instant.now().minusSeconds(3600).toString()
        if (bugReports.count { it["user"] == user.id && (it["created_at"] as String) > hourAgo } >= 20) {
            throw HttpError(429, mapOf("error" to "rate_limited"))
        }
        val taskNo = bugReports.size + 1
        val report = linkedMapOf<String, Any?>("task_id" to uuid(), "task_no" to taskNo, "user" to user.id, "created_at" to now(), "screenshots" to shots.size)
        req.parts.filter { it.filename == null }.forEach { report[it.name] = it.text }
        bugReports += report
        b.log("${report["kind"] ?: "bug"} report #$taskNo from ${user.email}: ${description.take(80)} (${shots.size} screenshot(s))")
        return ok(mapOf("task_id" to report["task_id"], "task_no" to taskNo))
    }

    private fun spotscreen(req: Req): Resp {
        val user = b.user(req)
        val status = req.part("status")?.text ?: throw HttpError(400, mapOf("error" to "missing_status"))
        if (status == "captured" && req.part("screenshot") == null) throw HttpError(400, mapOf("error" to "missing_screenshot"))
        screenshots += req.parts.filter { it.filename == null }.associate { it.name to it.text } + mapOf("user" to user.id, "bytes" to (req.part("screenshot")?.bytes?.size ?: 0))
        return ok(emptyMap<String, Any>())
    }

    private fun voiceTelemetry(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        if (body.text("status") == null) throw HttpError(400, mapOf("error" to "missing_status"))
        telemetry += mapOf("user" to user.id, "status" to body.text("status"), "room_name" to body.text("room_name"), "samples" to (body.arr("samples")?.size() ?: 0))
        return ok(emptyMap<String, Any>())
    }

    private fun perfIngest(req: Req): Resp {
        val user = b.user(req)
        val events = req.json.arr("events")?.size() ?: 0
        perfEvents[user.id] = (perfEvents[user.id] ?: 0) + events
        return ok(emptyMap<String, Any>())
    }

    private fun invitationImpressions(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        val rows = body.arr("impressions")?.mapNotNull { it as? JsonObject }?.take(20).orEmpty()
        rows.forEach { impressions += mapOf("user" to user.id, "session_id" to body.text("session_id"), "invitation_id" to it.text("invitation_id"), "surface" to it.text("surface")) }
        return ok(emptyMap<String, Any>())
    }

    // ---------- music (lobby speaker) ----------

    private val presets = listOf("Calm morning" to 1, "Lunch buzz" to 2, "Evening groove" to 3)
    private var preset = 1
    private var trackNo = 1
    private var playId = uuid()
    private var playbackState = "pause"
    private var volume = 40
    private var quietUntilMs = 0L
    private val reactions = HashMap<String, MutableMap<String, String>>()
    private val likedSongs = HashMap<String, MutableList<Map<String, Any?>>>()

    private fun track(): Map<String, Any?> {
        val label = presets.first { it.second == preset }.first
        val key = "music/$preset-$trackNo.png"
        b.blobs.putLazyPng(key) { Ai.heroPng("$label $trackNo") }
        return mapOf("title" to "$label No. $trackNo", "artist" to "Lobby mix", "album" to label, "albumArtUrl" to "${b.baseUrl}/storage/v1/object/public/$key")
    }

    private fun nowPlaying(userId: String): Map<String, Any?> {
        val r = reactions[playId].orEmpty()
        return track() + mapOf(
            "connected" to true, "controllerOnline" to true, "speakerReachable" to true, "lastStatusAt" to now(), "statusAgeSeconds" to 0,
            "playbackState" to playbackState, "playbackContextType" to "playlist", "playbackContextName" to presets.first { it.second == preset }.first,
            "playLogId" to playId, "likes" to r.values.count { it == "like" }, "dislikes" to r.values.count { it == "dislike" }, "myReaction" to r[userId],
            "location" to "Lobby", "deviceLabel" to "Lobby speaker", "volume" to if (System.currentTimeMillis() < quietUntilMs) minOf(volume, 15) else volume,
            "skipEnabled" to true, "reactionsEnabled" to true, "volumeEnabled" to true, "playSomethingEnabled" to true,
            "playSomethingOptions" to presets.map { (label, n) -> mapOf("label" to label, "preset" to n) },
        )
    }

    private fun nextTrack() { trackNo++; playId = uuid() }

    private fun music(req: Req): Resp {
        val user = b.user(req)
        return when (req.sub) {
            "now-playing" -> ok(nowPlaying(user.id))
            "my-likes" -> ok(mapOf("likes" to likedSongs[user.id].orEmpty().reversed(), "listShareUrl" to null))
            "react" -> {
                val body = req.json
                val r = reactions.getOrPut(playId) { HashMap() }
                var skipped = false; var resumed = false; var paused = false; var quiet = false; var minutes: Int? = null
                when (val action = body.text("action")) {
                    "like", "dislike" -> {
                        if (r[user.id] == action) r.remove(user.id) else r[user.id] = action
                        val list = likedSongs.getOrPut(user.id) { mutableListOf() }
                        list.removeAll { it["playLogId"] == playId }
                        if (r[user.id] == "like") list += track() + mapOf("addedAt" to now(), "likedAt" to now(), "shareUrl" to "", "playLogId" to playId)
                        if (action == "dislike" && r.values.count { it == "dislike" } >= 2) { nextTrack(); skipped = true }
                    }
                    "pause" -> { playbackState = "pause"; paused = true }
                    "play" -> { resumed = playbackState != "play"; playbackState = "play" }
                    "skip" -> { nextTrack(); skipped = true; playbackState = "play" }
                    "quiet" -> { quietUntilMs = System.currentTimeMillis() + 30 * 60_000L; quiet = true; minutes = 30 }
                    "play-something" -> {
                        preset = body.int("preset")?.takeIf { p -> presets.any { it.second == p } } ?: throw HttpError(400, mapOf("ok" to false, "error" to "unknown_preset"))
                        trackNo = 0; nextTrack(); playbackState = "play"
                    }
                    "volume" -> volume = (body.int("volume") ?: volume).coerceIn(0, 100)
                    else -> throw HttpError(400, mapOf("ok" to false, "error" to "unknown_action", "message" to action))
                }
                val rr = reactions[playId].orEmpty()
                ok(
                    mapOf(
                        "ok" to true, "skipped" to skipped, "resumed" to resumed, "paused" to paused, "quiet" to quiet, "minutes" to minutes,
                        "likes" to rr.values.count { it == "like" }, "dislikes" to rr.values.count { it == "dislike" }, "myReaction" to rr[user.id],
                    ),
                )
            }
            else -> throw HttpError(404, mapOf("error" to "not_found"))
        }
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
