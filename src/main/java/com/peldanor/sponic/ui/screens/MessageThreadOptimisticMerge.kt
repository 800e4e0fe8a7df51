/*
 * Merges a thread's server messages with the locally held list so that optimistic sends stay
 * visible until the server echoes them. merge walks the local list and pairs each optimistic entry
 * with the first unclaimed remote message that messagesMatch accepts. messagesMatch uses
 * attachmentsMatch and parseMessageTimeMs for its checks. Each remote message can absorb at most
 * one local entry.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.MessagingClient
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.abs

/**
 * Keeps optimistic local sends (ids starting with "local-") visible until a matching
 * server message arrives. Matching compares sender, body, attachment URL and creation time.
 */
internal object MessageThreadOptimisticMerge {
    /**
     * This is five minutes in milliseconds: 5 × 60,000 = 300,000.
     */
    private const val RECONCILIATION_WINDOW_MS = 5 * 60_000L

    fun isOptimisticId(id: String): Boolean = id.startsWith("local-")

    fun merge(
        remoteMessages: List<MessagingClient.ThreadMessage>,
        localMessages: List<MessagingClient.ThreadMessage>,
    ): List<MessagingClient.ThreadMessage> {
        val remoteIds = remoteMessages.mapTo(HashSet()) { it.id }
        // Non-optimistic local ids start out claimed, so a server message the local list already
        // holds cannot also absorb an optimistic send.
        val reconciledRemoteIds = localMessages
            .filterNot { isOptimisticId(it.id) }
            .mapTo(HashSet()) { it.id }

        val localOnly = localMessages.filter { local ->
            if (!isOptimisticId(local.id) || local.id in remoteIds) return@filter false
            val remoteMatch = remoteMessages.firstOrNull { remote ->
                remote.id !in reconciledRemoteIds && messagesMatch(local, remote)
            }
            if (remoteMatch != null) {
                // Claiming the match stops one server message from absorbing two identical
                // optimistic sends; the second stays visible until its own copy arrives.
                reconciledRemoteIds.add(remoteMatch.id)
                false
            } else {
                true
            }
        }

        // Remote order is kept, and surviving optimistic entries follow at the end.
        return remoteMessages + localOnly
    }

    internal fun messagesMatch(
        local: MessagingClient.ThreadMessage,
        remote: MessagingClient.ThreadMessage,
    ): Boolean {
        if (local.from_self != remote.from_self) return false
        if (local.body != remote.body) return false
        if (!attachmentsMatch(local.attachment, remote.attachment)) return false
        val localTime = parseMessageTimeMs(local.created_at)
        val remoteTime = parseMessageTimeMs(remote.created_at)
        // A gap of 299,000 ms matches, but exactly 300,000 does not. If either time is missing or
        // unparseable, only sender, body and attachment decide.
        if (localTime != null && remoteTime != null) {
            return abs(remoteTime - localTime) < RECONCILIATION_WINDOW_MS
        }
        return true
    }

    private fun attachmentsMatch(
        localAttachment: MessagingClient.Attachment?,
        remoteAttachment: MessagingClient.Attachment?,
    ): Boolean {
        if (localAttachment == null && remoteAttachment == null) return true
        if (localAttachment == null || remoteAttachment == null) return false
        val localUrl = localAttachment.url.trim()
        val remoteUrl = remoteAttachment.url.trim()
        // Attachments whose URLs are blank after trimming never match, not even each other.
        return localUrl.isNotEmpty() && localUrl == remoteUrl
    }

    private fun parseMessageTimeMs(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return runCatching {
            Instant.parse(value).toEpochMilli()
        }.getOrElse {
            // Falls back to OffsetDateTime.parse for text the first parse rejects. Anything
            // neither accepts yields null, which makes messagesMatch skip the time check.
            runCatching {
                OffsetDateTime.parse(value).toInstant().toEpochMilli()
            }.getOrNull()
        }
    }
}
