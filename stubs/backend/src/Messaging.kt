/*
 * Stand-in replacement backend for local runs and tests: the messages-* edge functions (inbox,
 * thread, send, connections, unread count, photo uploads and the media library). Conversations are
 * one-to-one member threads, event group threads (members computed from the invitation's host,
 * co-hosts and confirmed guests) and each member's thread with Fern. Fern's replies are the plain
 * stand-in from Ai.kt; service notices (someone joined your event, a question was asked...) arrive
 * in the Fern thread. Read marks are per member, so unread counts follow what each one has opened.
 */
package stubs.backend

import java.util.Base64

internal class Conv(val id: String, val kind: String, var app: String) {
    val members = linkedSetOf<String>()
    var eventSource: String? = null
    var eventId: String? = null
    val messages = mutableListOf<Msg>()
    val readCount = HashMap<String, Int>()
}

internal class Msg(val id: String, val senderId: String?, val body: String, val createdAt: String) {
    var attachmentId: String? = null
    var card: Map<String, Any?>? = null
    var routes: List<Map<String, Any?>> = emptyList()
}

internal class Attachment(val id: String, val ownerId: String, val url: String, val mime: String, val width: Int?, val height: Int?) {
    val createdAt = now()
    var conversationId: String? = null
    var messageId: String? = null
}

internal class MessagingApi(private val b: BackendServer) {
    private val convs = LinkedHashMap<String, Conv>()
    private val attachments = HashMap<String, Attachment>()
    private val hiddenMedia = HashMap<String, MutableSet<String>>()

    fun register() {
        b.function("messages-list", ::list)
        b.function("messages-thread", ::thread)
        b.function("messages-send", ::send)
        b.function("messages-connections", ::connections)
        b.function("messages-unread-count", ::unreadCount)
        b.function("messages-upload", ::upload)
        b.function("messages-attachment-upload", ::attachmentUpload)
        b.function("messages-media", ::media)
    }

    // ---------- conversations ----------

    private fun fernConv(userId: String, app: String = "spotka"): Conv =
        convs.values.firstOrNull { it.kind == "fern" && userId in it.members }
            ?: Conv(uuid(), "fern", app).also { it.members += userId; convs[it.id] = it }

    private fun memberConv(a: String, c: String, app: String = "spotka"): Conv =
        convs.values.firstOrNull { it.kind == "member" && it.members == setOf(a, c) }
            ?: Conv(uuid(), "member", app).also { it.members += a; it.members += c; convs[it.id] = it }

    /** The group thread of an invitation's event, made on first use. */
    fun eventConversationId(inv: Inv): String = eventConv(inv).id

    private fun eventConv(inv: Inv): Conv =
        convs.values.firstOrNull { it.kind == "event" && it.eventSource == "spotka_invitation" && it.eventId == inv.id }
            ?: Conv(uuid(), "event", "spotka").also { it.eventSource = "spotka_invitation"; it.eventId = inv.id; convs[it.id] = it }

    private fun participants(c: Conv): Set<String> = when (c.kind) {
        "event" -> b.invitations.byId(c.eventId)?.let { inv -> (listOf(inv.ownerId) + inv.acceptedCohosts() + inv.confirmed()).toSet() } ?: c.members
        else -> c.members
    }

    private fun canSee(c: Conv, userId: String) = userId in participants(c)

    private fun post(c: Conv, senderId: String?, body: String, attachmentId: String? = null): Msg {
        val m = Msg(uuid(), senderId, body, now())
        m.attachmentId = attachmentId
        attachmentId?.let { attachments[it] }?.let { it.conversationId = c.id; it.messageId = m.id }
        c.messages += m
        if (senderId != null) c.readCount[senderId] = c.messages.size
        return m
    }

    /** A service notice for [toUserId], delivered as a Fern message in their Fern thread. */
    fun notice(fromUserId: String?, toUserId: String, text: String) {
        if (fromUserId == toUserId) return
        post(fernConv(toUserId), null, text)
    }

    /** A direct message from one member to another (used by message_host). */
    fun sendDirect(fromUserId: String, toUserId: String, text: String) {
        post(memberConv(fromUserId, toUserId), fromUserId, text)
    }

    /** Sends an invitation card from [fromUserId] to [toUserId]; returns the conversation id. */
    fun sendInviteCard(fromUserId: String, toUserId: String, inv: Inv): String {
        val c = memberConv(fromUserId, toUserId)
        val m = post(c, fromUserId, "${b.profiles.displayNameOf(fromUserId)} invited you to ${inv.title}.")
        val loc = (inv.data["location_candidates"] as? List<*>)?.firstOrNull().asMap()
        m.card = mapOf(
            "type" to "invitation", "invitation_id" to inv.id, "title" to inv.title, "hero_image_url" to inv.data["hero_image_url"],
            "host_name" to b.profiles.displayNameOf(inv.ownerId), "blurb" to (inv.data["host_blurb"] ?: Ai.guestPitch(inv.title, inv.description)),
            "when_text" to whenText(inv.startsAt, inv.data["time_windows"].asList()), "location_text" to (loc?.get("name") ?: loc?.get("district")),
            "cost_text" to if (inv.data["cost_model"] == "host_priced") "${inv.data["price_pln"]} zł" else "Free",
            "capacity_text" to "${inv.capacity} people", "languages_text" to (inv.data["languages"] as? List<*>)?.joinToString(", "),
            "status_text" to inv.status, "can_respond" to true,
            "route" to mapOf("key" to "invitation", "params" to mapOf("invitationId" to inv.id), "label" to "Open"),
        )
        return c.id
    }

    private fun unread(c: Conv, userId: String): Int {
        val seen = c.readCount[userId] ?: 0
        return c.messages.drop(seen).count { it.senderId != userId }
    }

    // ---------- wire shapes ----------

    private fun sharedContext(a: String, c: String): Map<String, Any?>? =
        b.invitations.all().firstOrNull { inv ->
            val people = listOf(inv.ownerId) + inv.acceptedCohosts() + inv.confirmed()
            a in people && c in people
        }?.let { mapOf("kind" to "gathering", "label" to it.title) }

    private fun other(c: Conv, viewerId: String): Map<String, Any?> = when (c.kind) {
        "fern" -> mapOf("name" to "Fern", "avatar_url" to b.rest.fernAvatar())
        "event" -> {
            val inv = b.invitations.byId(c.eventId)
            mapOf("name" to (inv?.title ?: "Event"), "avatar_url" to inv?.data?.get("hero_image_url"), "shared_context" to inv?.let { mapOf("kind" to "gathering", "label" to it.title) })
        }
        else -> {
            val otherId = c.members.firstOrNull { it != viewerId } ?: viewerId
            memberJson(otherId, viewerId) - "friend"
        }
    }

    private fun memberJson(userId: String, viewerId: String): Map<String, Any?> {
        val user = b.auth.userById(userId)
        return mapOf(
            "app_user_id" to userId, "name" to b.profiles.displayNameOf(userId), "avatar_url" to b.profiles.avatarOf(userId),
            "job_title" to user?.let { b.profiles.of(it).fields["job_title"] as? String },
            "shared_context" to sharedContext(userId, viewerId), "friend" to b.invitations.mutualMeetAgain(userId, viewerId),
        )
    }

    private fun senderName(m: Msg) = m.senderId?.let { b.profiles.displayNameOf(it) } ?: "Fern"

    private fun attachmentJson(id: String?) = id?.let { attachments[it] }?.let { mapOf("url" to it.url, "mime" to it.mime, "width" to it.width, "height" to it.height) }

    private fun messageJson(m: Msg, viewerId: String, c: Conv, index: Int): Map<String, Any?> = mapOf(
        "id" to m.id, "body" to m.body, "display_body" to m.body, "translated" to false, "created_at" to m.createdAt,
        "from_self" to (m.senderId == viewerId), "read" to (m.senderId == viewerId || index < (c.readCount[viewerId] ?: 0)),
        "attachment" to attachmentJson(m.attachmentId), "card" to m.card,
        "suggested_route" to m.routes.firstOrNull(), "suggested_routes" to m.routes.takeIf { it.isNotEmpty() },
    )

    private fun sentJson(m: Msg, viewerId: String) = mapOf(
        "id" to m.id, "body" to m.body, "display_body" to m.body, "translated" to false, "created_at" to m.createdAt,
        "from_self" to (m.senderId == viewerId), "attachment" to attachmentJson(m.attachmentId),
    )

    // ---------- functions ----------

    private fun list(req: Req): Resp {
        val viewer = b.user(req)
        val app = req.json.text("app") ?: "spotka"
        val mine = convs.values.filter { canSee(it, viewer.id) && it.messages.isNotEmpty() }
            .sortedByDescending { it.messages.last().createdAt }
        return ok(
            mapOf(
                "fern_avatar_url" to b.rest.fernAvatar(),
                "conversations" to mine.map { c ->
                    val last = c.messages.last()
                    mapOf(
                        "conversation_id" to c.id, "kind" to c.kind, "app" to (c.app.ifEmpty { app }),
                        "title" to (other(c, viewer.id)["name"]), "last_message_at" to last.createdAt,
                        "event_source" to c.eventSource, "event_id" to c.eventId, "other" to other(c, viewer.id),
                        "last_message" to mapOf("body" to last.body, "created_at" to last.createdAt, "from_self" to (last.senderId == viewer.id), "sender_name" to senderName(last), "translated" to false),
                        "unread_count" to unread(c, viewer.id),
                    )
                },
            ),
        )
    }

    private fun resolveConversationId(viewerId: String, id: String?): Conv {
        if (id == "fern") return fernConv(viewerId)
        val c = convs[id] ?: throw HttpError(404, mapOf("error" to "conversation_not_found"))
        if (!canSee(c, viewerId)) throw HttpError(403, mapOf("error" to "not_a_participant"))
        return c
    }

    private fun thread(req: Req): Resp {
        val viewer = b.user(req)
        val body = req.json
        val c = resolveConversationId(viewer.id, body.text("conversation_id"))
        val limit = (body.int("limit") ?: 50).coerceIn(1, 200)
        val end = body.text("before")?.let { before -> c.messages.indexOfFirst { it.id == before || it.createdAt == before }.takeIf { it >= 0 } } ?: c.messages.size
        val start = maxOf(0, end - limit)
        val page = (start until end).map { i -> messageJson(c.messages[i], viewer.id, c, i) }
        c.readCount[viewer.id] = c.messages.size
        return ok(
            mapOf(
                "conversation_id" to c.id, "kind" to c.kind, "other" to other(c, viewer.id), "messages" to page,
                "has_more" to (start > 0), "next_before" to if (start > 0) c.messages[start].id else null,
            ),
        )
    }

    /** Finds or makes the conversation a send or an upload is addressed to. */
    private fun target(viewerId: String, fields: (String) -> String?): Conv {
        val app = fields("app") ?: "spotka"
        fields("conversation_id")?.let { return resolveConversationId(viewerId, it) }
        if (fields("to") == "fern" || fields("kind") == "fern") return fernConv(viewerId, app)
        fields("recipient_app_user_id")?.let { rid ->
            if (b.auth.userById(rid) == null) throw HttpError(404, mapOf("error" to "recipient_not_found"))
            if (rid == viewerId) throw HttpError(422, mapOf("error" to "cannot_message_self"))
            return memberConv(viewerId, rid, app)
        }
        val source = fields("event_source")
        val eventId = fields("event_id")
        if (source != null && eventId != null) {
            val inv = b.invitations.byId(eventId) ?: throw HttpError(404, mapOf("error" to "event_not_found"))
            val c = eventConv(inv)
            if (!canSee(c, viewerId)) throw HttpError(403, mapOf("error" to "not_a_participant"))
            return c
        }
        throw HttpError(400, mapOf("error" to "missing_recipient"))
    }

    private fun send(req: Req): Resp {
        val viewer = b.user(req)
        val body = req.json
        val text = body.str("body").orEmpty().trim()
        val attachmentId = body.text("attachment_id")
        if (attachmentId != null && attachments[attachmentId]?.ownerId != viewer.id) throw HttpError(404, mapOf("error" to "attachment_not_found"))
        if (text.isEmpty() && attachmentId == null) throw HttpError(422, mapOf("error" to "empty_message"))
        val c = target(viewer.id) { body.text(it) }
        val m = post(c, viewer.id, text, attachmentId)
        var fernReply: Map<String, Any?>? = null
        if (c.kind == "fern") {
            val reply = Ai.fernReply(text, b.profiles.firstName(viewer), attachmentId != null)
            val r = post(c, null, reply.first)
            r.routes = reply.second
            c.readCount[viewer.id] = c.messages.size
            fernReply = messageJson(r, viewer.id, c, c.messages.size - 1)
        }
        return ok(mapOf("conversation_id" to c.id, "kind" to c.kind, "message" to sentJson(m, viewer.id), "fern_reply" to fernReply))
    }

    private fun connections(req: Req): Resp {
        val viewer = b.user(req)
        val events = b.invitations.all().filter { inv ->
            inv.status != "deleted" && (listOf(inv.ownerId) + inv.acceptedCohosts() + inv.confirmed()).let { viewer.id in it && it.size > 1 }
        }
        val fromEvents = events.flatMap { listOf(it.ownerId) + it.acceptedCohosts() + it.confirmed() }
        val fromThreads = convs.values.filter { it.kind == "member" && viewer.id in it.members }.flatMap { it.members }
        val people = (fromEvents + fromThreads).distinct().filter { it != viewer.id && b.auth.userById(it) != null }
        return ok(
            mapOf(
                "members" to people.map { memberJson(it, viewer.id) },
                "groups" to events.map { inv ->
                    mapOf(
                        "source" to "spotka_invitation", "event_id" to inv.id, "title" to inv.title, "date" to inv.startsAt,
                        "members" to (listOf(inv.ownerId) + inv.acceptedCohosts() + inv.confirmed()).distinct().filter { it != viewer.id }.map { memberJson(it, viewer.id) },
                    )
                },
            ),
        )
    }

    private fun unreadCount(req: Req): Resp {
        val viewer = b.user(req)
        return ok(mapOf("unread_count" to convs.values.filter { canSee(it, viewer.id) }.sumOf { unread(it, viewer.id) }))
    }

    private fun storeAttachment(viewer: User, bytes: ByteArray, mime: String, c: Conv): Map<String, Any?> {
        if (bytes.isEmpty()) throw HttpError(400, mapOf("error" to "empty_file"))
        if (bytes.size > 10 * 1024 * 1024) throw HttpError(413, mapOf("error" to "file_too_large"))
        val size = imageSize(bytes) ?: throw HttpError(415, mapOf("error" to "unsupported_media"))
        val id = uuid()
        val key = "messages/$id.${if (mime.contains("png")) "png" else "jpg"}"
        b.blobs.put(key, bytes, mime)
        val a = Attachment(id, viewer.id, "${b.baseUrl}/storage/v1/object/public/$key", mime, size.first, size.second)
        a.conversationId = c.id
        attachments[id] = a
        return mapOf("attachment_id" to id, "conversation_id" to c.id, "url" to a.url, "mime_type" to mime, "width" to a.width, "height" to a.height)
    }

    private fun upload(req: Req): Resp {
        val viewer = b.user(req)
        val body = req.json
        val bytes = runCatching { Base64.getMimeDecoder().decode(body.str("image_base64").orEmpty()) }.getOrElse { throw HttpError(400, mapOf("error" to "invalid_image")) }
        val c = target(viewer.id) { key -> body.text(key)?.takeIf { !(key == "recipient_app_user_id" && body.text("conversation_id") != null) } }
        return ok(storeAttachment(viewer, bytes, "image/jpeg", c))
    }

    private fun attachmentUpload(req: Req): Resp {
        val viewer = b.user(req)
        val file = req.part("file") ?: throw HttpError(400, mapOf("error" to "missing_file"))
        val c = target(viewer.id) { key -> req.part(key)?.text?.trim()?.takeIf { it.isNotEmpty() } }
        return ok(storeAttachment(viewer, file.bytes, file.contentType ?: "image/jpeg", c))
    }

    private fun media(req: Req): Resp {
        val viewer = b.user(req)
        val body = req.json
        val hidden = hiddenMedia.getOrPut(viewer.id) { linkedSetOf() }
        return when (body.text("action")) {
            "list" -> {
                val limit = (body.int("limit") ?: 100).coerceIn(1, 500)
                val items = attachments.values.filter { a ->
                    a.messageId != null && a.id !in hidden && convs[a.conversationId]?.let { canSee(it, viewer.id) } == true
                }.sortedByDescending { it.createdAt }.take(limit).map { a ->
                    mapOf(
                        "id" to a.id, "url" to a.url, "mime" to a.mime, "width" to a.width, "height" to a.height, "created_at" to a.createdAt,
                        "conversation_id" to a.conversationId, "message_id" to a.messageId, "from_self" to (a.ownerId == viewer.id),
                        "sender_name" to b.profiles.displayNameOf(a.ownerId),
                    )
                }
                ok(mapOf("items" to items))
            }
            "hide" -> {
                val ids = body.strList("attachment_ids").orEmpty().filter { attachments.containsKey(it) }
                hidden += ids
                ok(mapOf("hidden" to ids))
            }
            else -> throw HttpError(400, mapOf("error" to "unknown_action"))
        }
    }
}
