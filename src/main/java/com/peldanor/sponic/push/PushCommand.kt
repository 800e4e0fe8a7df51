package com.peldanor.sponic.push

/**
 * Persona switch, page routing, or embedded-run command delivered via push data.
 */
data class PushCommand(
    val action: String,
    val personaSlug: String?,
    val targetScreen: String?,
    val autoStart: Boolean,
    val runId: String?,
    val nonce: String?,
    val requestId: String? = null,
    val resultId: String? = null,
    val conversationId: String? = null,
    val conversationKind: String? = null,
    val calendarEventId: String? = null,
    val feedbackSourceTable: String? = null,
    val feedbackSourceId: String? = null,
    val invitationId: String? = null,
    val invitationTab: String? = null,
    val pageKey: String? = null,
    val pageParams: Map<String, String> = emptyMap(),
)
