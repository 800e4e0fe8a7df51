/*
 * Holds per-conversation message drafts in a Compose snapshot map, so composables that read a
 * draft recompose when it changes. key() builds the Key for a target, and read and save serve
 * normal typing. beginSend and finishSend bracket one send around a fresh UUID, hiding the draft
 * meanwhile. move carries a draft to a new key.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID

/**
 * In-memory draft store keyed by conversation target.
 * Drafts live as long as [shared] stays alive.
 */
class MessageDraftStore {
    private data class Entry(
        val text: String,
        val pendingId: UUID? = null,
    )

    data class Key(
        val backend: String,
        val account: String,
        val app: String,
        val target: List<String>,
    )

    data class PendingSend(
        val key: Key,
        val id: UUID,
        val text: String,
    )

    private val entries: SnapshotStateMap<Key, Entry> = mutableStateMapOf()

    fun read(key: Key?): String {
        if (key == null) return ""
        val entry = entries[key]
        /**
         * An entry that carries a pendingId belongs to an in-flight send, so the composer reads
         * empty until finishSend removes or restores it.
         */
        return if (entry == null || entry.pendingId != null) "" else entry.text
    }

    fun save(key: Key?, text: String) {
        key ?: return
        // Saving empty text removes the key, so an empty draft and no draft look the same to read
        // and move.
        if (text.isEmpty()) {
            entries.remove(key)
        } else {
            entries[key] = Entry(text = text)
        }
    }

    fun beginSend(key: Key?, text: String): PendingSend? {
        key ?: return null
        val pending = PendingSend(key = key, id = UUID.randomUUID(), text = text)
        // This overwrites any draft under the key. The UUID lets finishSend find this entry even
        // if move has since put it under another key.
        entries[key] = Entry(text = text, pendingId = pending.id)
        return pending
    }

    fun finishSend(pending: PendingSend?, success: Boolean) {
        pending ?: return
        // The lookup goes by pending id rather than pending.key, so a draft moved mid-send is
        // still found. If save or another beginSend has replaced the entry, nothing matches and
        // the call does nothing.
        val currentKey = entries.entries
            .firstOrNull { it.value.pendingId == pending.id }
            ?.key ?: return
        if (success) {
            entries.remove(currentKey)
        } else {
            entries[currentKey] = Entry(text = pending.text)
        }
    }

    fun move(from: Key?, to: Key?) {
        if (from == null || to == null || from == to) return
        val fromEntry = entries.remove(from)
        // The source draft is removed even when the target already holds one; it is then dropped,
        // not merged.
        if (fromEntry != null && entries[to] == null) {
            entries[to] = fromEntry
        }
    }

    fun clear() {
        entries.clear()
    }

    companion object {
        val shared: MessageDraftStore = MessageDraftStore()

        fun key(
            backend: String,
            account: String,
            app: String,
            conversationId: String?,
            kind: String,
            recipientId: String?,
            eventSource: String?,
            eventId: String?,
        ): Key? {
            if (account.isBlank()) return null
            val target = when {
                // A conversation id wins, then an event with both source and id, then kind "fern",
                // then a recipient. For example, conversationId "c1" with recipientId "r1" gives
                // ["conversation", "c1"].
                !conversationId.isNullOrBlank() -> listOf("conversation", conversationId)
                kind == "event" && eventSource != null && eventId != null ->
                    listOf(kind, eventSource, eventId)
                kind == "fern" -> listOf(kind)
                !recipientId.isNullOrBlank() -> listOf("member", recipientId)
                else -> return null
            }
            // Trimming and lowercasing let " Bob " and "bob" share a draft; blank accounts have
            // already returned null.
            return Key(backend, account.trim().lowercase(), app, target)
        }
    }
}
