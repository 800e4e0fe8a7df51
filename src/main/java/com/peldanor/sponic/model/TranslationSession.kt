/*
 * Summary of one saved translation session from the subtitle server, as the history list shows
 * it. Field names are the server's JSON keys. Timestamps are ISO-8601 UTC strings; ended_at is
 * null while the session is still running.
 */
package com.peldanor.sponic.model

data class TranslationSession(
    val id: String = "",
    val started_at: String = "",
    val ended_at: String? = null,
    val segment_count: Int = 0,
    val engine: String? = null,
    val languages: List<String> = emptyList(),
)
