/*
 * Stand-in replacement backend for local runs and tests: interviews and voice sessions. It answers
 * livekit-token (a room URL on this server plus a fresh token it remembers), the token check that
 * the LiveKit stand-in makes at /livekit/rtc/validate, the text interview onboarding-interview-chat
 * (turns and answer chips from Ai.kt), and the staff-only ConSim tools (consim-run-start/stop,
 * consim-voice-token, consim-lab-persona). Interviews are recorded on the member's profile, which
 * is what dinner-profile-get and host-mvp-profile later read.
 */
package stubs.backend

import com.google.gson.JsonObject

/**
 * VoiceApi registers its handlers on the backend server and keeps two maps: grants, from each
 * issued token to a VoiceGrant holding the user, room, mode, display name, interview id and an
 * expiry six hours after issue, and runs, from a run id to the starting user's id, the persona id
 * and the run code. Both livekit-token and consim-voice-token issue grants through grant, and
 * validate answers 200 only while a token's grant is present and its expiry is not yet past. In
 * the text interview, message and complete first replace the interview's turns with the history in
 * the request body, when the body carries one, and then append the assistant's reply. A run can be
 * stopped only by the user who started it, and stopping removes it from runs.
 */
internal class VoiceGrant(val token: String, val userId: String, val room: String, val mode: String, val name: String, val interviewId: String?, val expiresAtMs: Long)

internal class VoiceApi(private val b: BackendServer) {
    private val grants = HashMap<String, VoiceGrant>()
    private val runs = LinkedHashMap<String, Triple<String, String, String>>()

    fun register() {
        b.function("livekit-token", ::livekitToken)
        b.function("onboarding-interview-chat", ::interviewChat)
        b.function("consim-run-start", ::runStart)
        b.function("consim-run-stop", ::runStop)
        b.function("consim-voice-token", ::consimVoiceToken)
        b.function("consim-lab-persona", ::labPersona)
        b.plain("/livekit/rtc/validate", ::validate)
    }

    private fun grant(user: User, room: String, mode: String, interviewId: String?): VoiceGrant {
        val g = VoiceGrant("lk_" + randomString(40), user.id, room, mode, b.profiles.displayName(user), interviewId, System.currentTimeMillis() + 6 * 3_600_000L)
        grants[g.token] = g
        return g
    }

    private fun debugPrompt(mode: String, modality: String, action: String, instructions: String) = mapOf(
        "title" to "Fern ${mode.replace('-', ' ')}", "mode" to mode, "action" to action, "modality" to modality,
        "prompt_name" to "${mode.replace('-', '_')}_$modality", "prompt_code" to "stand-in", "prompt_version" to 1,
        "model_id" to Ai.MODEL_ID, "source" to "stub-backend", "resolved_instructions" to instructions, "system_instruction" to instructions,
    )

    /** POST livekit-token: a voice room for the interview or the invitation assistant. */
    private fun livekitToken(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        val mode = body.text("mode") ?: "interview"
        val p = b.profiles.of(user)
        var interviewId: String? = null
        when (mode) {
            "interview" -> {
                val type = body.text("interview_type") ?: "basic_profile"
                val iv = Interview(uuid(), type, "voice", "Voice interview", body.text("interview_language"), now())
                iv.turns += Turn(uuid(), "assistant", Ai.interviewOpening(type, b.profiles.firstName(user)), now())
                p.interviews += iv
                interviewId = iv.id
            }
            "invitation-assist" -> {
                val inv = b.invitations.byId(body.text("invitation_id"))
                    ?: throw HttpError(404, mapOf("error" to "invitation_not_found"))
                if (!inv.isHost(user.id)) throw HttpError(403, mapOf("error" to "not_host"))
            }
            else -> throw HttpError(400, mapOf("error" to "unknown_mode"))
        }
        val room = body.text("room") ?: "$mode-${user.id.take(8)}-${randomString(6).lowercase()}"
        val g = grant(user, room, mode, interviewId)
        val persona = p.labPersonaId?.let { id -> Catalog.personas.firstOrNull { it.id == id } }
        return ok(
            mapOf(
                "url" to "ws://127.0.0.1:${b.port}/livekit",
                "token" to g.token,
                "room" to room,
                "identity" to user.id,
                "name" to g.name,
                "mode" to mode,
                "interview_id" to interviewId,
                "interview_language" to (body.text("interview_language") ?: p.fields["interview_language"] as? String ?: "en"),
                "debug_prompt" to if (body.bool("debug") == true) debugPrompt(mode, "voice", body.text("intent") ?: "start", Ai.agentInstructions(mode, persona?.summary)) else null,
            ),
        )
    }

    /** GET /livekit/rtc/validate?access_token=...: 200 for a token this server issued, 401 otherwise. */
    private fun validate(req: Req): Resp {
        val token = req.query["access_token"] ?: req.bearer()
        val g = token?.let { grants[it] }
        if (g == null || g.expiresAtMs < System.currentTimeMillis()) return Resp(401, mapOf("ok" to false, "error" to "invalid_token"))
        return ok(mapOf("ok" to true))
    }

    // ---------- text interview ----------

    private fun chatResponse(iv: Interview, reply: String?, completed: Boolean, saved: Boolean, debug: Boolean, p: Profile): Resp = ok(
        mapOf(
            "ok" to true,
            "interview_id" to iv.id,
            "reply" to reply,
            "messages" to iv.turns.map { mapOf("role" to it.speaker, "content" to (iv.edited[it.id] ?: it.text), "ts" to it.ts) },
            "suggestions" to if (completed) emptyList() else Ai.suggestionLabels(iv.turns.count { it.speaker == "user" }, b.profiles.allInterests(p)),
            "suggestion_set" to if (completed) null else Ai.suggestionSet(iv.id, iv.turns.count { it.speaker == "user" }, b.profiles.allInterests(p)),
            "suggestions_pending" to false,
            "completed" to completed,
            "saved" to saved,
            "model_id" to Ai.MODEL_ID,
            "prompt_name" to "${iv.kind}_text",
            "debug_prompt" to if (debug) debugPrompt("interview", "text", if (completed) "complete" else "message", Ai.agentInstructions("interview", null)) else null,
        ),
    )

    /** Replaces the stored turns with the history the app sent, and learns interests from it. */
    private fun absorb(iv: Interview, p: Profile, body: JsonObject) {
        val sent = body.arr("messages")?.mapNotNull { it as? JsonObject } ?: return
        iv.turns.clear()
        sent.forEach { m ->
            val role = m.text("role") ?: return@forEach
            val content = m.str("content") ?: return@forEach
            iv.turns += Turn(uuid(), if (role == "user") "user" else "assistant", content, m.text("ts") ?: now())
        }
        iv.turns.filter { it.speaker == "user" }.forEach { t -> p.interviewInterests += Catalog.interestsIn(t.text).filter { it !in p.notForMe } }
    }

    private fun interviewChat(req: Req): Resp {
        val user = b.user(req)
        val p = b.profiles.of(user)
        val body = req.json
        val debug = body.bool("debug") == true
        if (body.text("action") == "start") {
            val type = body.text("interview_type") ?: "basic_profile"
            val iv = Interview(uuid(), type, "text", "Text interview", body.text("interview_language"), now())
            val opening = Ai.interviewOpening(type, b.profiles.firstName(user))
            iv.turns += Turn(uuid(), "assistant", opening, now())
            p.interviews += iv
            return chatResponse(iv, opening, completed = false, saved = false, debug = debug, p = p)
        }
        val iv = p.interviews.firstOrNull { it.id == body.text("interview_id") }
            ?: throw HttpError(404, mapOf("error" to "interview_not_found"))
        return when (body.text("action")) {
            "message" -> {
                absorb(iv, p, body)
                val userTurns = iv.turns.filter { it.speaker == "user" }
                val reply = Ai.interviewReply(iv.kind, userTurns.size, userTurns.lastOrNull()?.text.orEmpty())
                iv.turns += Turn(uuid(), "assistant", reply, now())
                chatResponse(iv, reply, completed = false, saved = false, debug = debug, p = p)
            }
            "complete" -> {
                absorb(iv, p, body)
                iv.status = "completed"
                iv.completedAt = now()
                iv.summary = Ai.summary(iv.turns.filter { it.speaker == "user" }.map { it.text })
                iv.summaryAt = iv.completedAt
                val reply = "Thank you, ${b.profiles.firstName(user)}. I have what I need for now."
                iv.turns += Turn(uuid(), "assistant", reply, now())
                chatResponse(iv, reply, completed = true, saved = true, debug = debug, p = p)
            }
            "suggestions" -> chatResponse(iv, null, completed = iv.status == "completed", saved = iv.status == "completed", debug = debug, p = p)
            else -> throw HttpError(400, mapOf("error" to "unknown_action"))
        }
    }

    // ---------- ConSim (staff tools) ----------

    private fun persona(id: String?): Persona =
        Catalog.personas.firstOrNull { it.id == id || it.slug == id } ?: throw HttpError(404, mapOf("error" to "persona_not_found"))

    private fun runStart(req: Req): Resp {
        val user = b.user(req)
        val persona = persona(req.json.text("persona_id"))
        val runId = uuid()
        val code = "RUN-" + randomString(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
        runs[runId] = Triple(user.id, persona.id, code)
        b.log("consim run $code started by ${user.email} with ${persona.slug}")
        return ok(mapOf("run_id" to runId, "run_code" to code))
    }

    private fun runStop(req: Req): Resp {
        val user = b.user(req)
        val runId = req.json.text("run_id")
        val run = runs[runId]?.takeIf { it.first == user.id } ?: throw HttpError(404, mapOf("error" to "run_not_found"))
        runs.remove(runId)
        b.log("consim run ${run.third} stopped: ${req.json.text("reason")}")
        return ok(mapOf("run_id" to runId, "run_code" to run.third))
    }

    private fun consimVoiceToken(req: Req): Resp {
        val user = b.user(req)
        val persona = persona(req.json.text("persona_id"))
        val g = grant(user, "consim-${persona.slug}-${randomString(6).lowercase()}", "consim", null)
        return ok(
            mapOf(
                "token" to g.token,
                "expires_at" to g.expiresAtMs / 1000,
                "ws_url" to "ws://127.0.0.1:${b.port}/consim/realtime",
                "model" to Ai.MODEL_ID,
                "voice" to persona.slug,
                "instructions" to Ai.personaInstructions(persona.name, persona.summary, persona.language),
                "sample_rate" to 24000,
                "turn_detection" to mapOf("type" to "server_vad", "threshold" to 0.5, "prefix_padding_ms" to 300, "silence_duration_ms" to 600),
            ),
        )
    }

    private fun labPersona(req: Req): Resp {
        val user = b.user(req)
        val p = b.profiles.of(user)
        val body = req.json
        return when (body.text("action")) {
            "list" -> ok(
                mapOf(
                    "current_lab_agent_id" to p.labPersonaId,
                    "personas" to Catalog.personas.map {
                        mapOf("id" to it.id, "slug" to it.slug, "name" to it.name, "structure_summary" to it.summary, "interview_type" to "basic_profile", "has_own_prompt" to true)
                    },
                ),
            )
            "set" -> { p.labPersonaId = persona(body.text("persona_id")).id; ok(emptyMap<String, Any>()) }
            "clear" -> { p.labPersonaId = null; ok(emptyMap<String, Any>()) }
            else -> throw HttpError(400, mapOf("error" to "unknown_action"))
        }
    }
}
