/*
 * Reads routing fields from an Intent: each accessor passes a prefixed key and a legacy key to
 * firstExtra, which collects both string extras and returns the first non-blank one.
 */
package com.peldanor.sponic.push

import android.content.Intent

/**
 * Canonical + legacy Intent extras for routed sends.
 * Prefer `sg_*` keys; fall back to the legacy snake_case keys.
 */
object PushIntentExtras {
    fun target(intent: Intent?): String? =
        firstExtra(intent, "sg_target", "target_screen")

    fun type(intent: Intent?): String? =
        firstExtra(intent, "sg_type", "type_key")

    fun conversationId(intent: Intent?): String? =
        firstExtra(intent, "sg_conversation_id", "conversation_id")

    fun kind(intent: Intent?): String? =
        firstExtra(intent, "sg_kind", "kind")

    fun invitationId(intent: Intent?): String? =
        firstExtra(intent, "sg_invitation_id", "invitation_id")

    fun tab(intent: Intent?): String? =
        firstExtra(intent, "sg_tab", "tab")

    fun calendarEventId(intent: Intent?): String? =
        firstExtra(intent, "sg_calendar_event_id", "calendar_event_id")

    fun gatheringId(intent: Intent?): String? =
        firstExtra(intent, "sg_gathering_id", "gathering_id")

    fun sourceTable(intent: Intent?): String? =
        firstExtra(intent, "sg_source_table", "source_table")

    fun sourceId(intent: Intent?): String? =
        firstExtra(intent, "sg_source_id", "source_id")

    fun eventId(intent: Intent?): String? =
        firstExtra(intent, "sg_event_id", "event_id")

    /** Returns the first non-blank value, checking [keys] in order. */
    fun firstNonBlank(values: Map<String, String?>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            values[key]?.takeIf { it.isNotBlank() }
        }

    private fun firstExtra(intent: Intent?, vararg keys: String): String? {
        // A null Intent yields null for every accessor.
        if (intent == null) return null
        // Missing extras map to null; the keys are then checked in vararg order, so the prefixed
        // key wins.
        val resolved = keys.associateWith { intent.getStringExtra(it) }
        // For example, if sg_target is whitespace and target_screen holds a screen name, that name
        // is returned; if both are blank or absent, the result is null.
        return firstNonBlank(resolved, *keys)
    }
}
