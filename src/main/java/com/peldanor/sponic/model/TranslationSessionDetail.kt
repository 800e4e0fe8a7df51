/*
 * One translation session with its recognised segments, each carrying the spoken text and every
 * translation made of it. Field names are the subtitle server's JSON keys.
 */
package com.peldanor.sponic.model

data class TranslationSessionDetail(
    val id: String = "",
    val started_at: String = "",
    val ended_at: String? = null,
    val segments: List<Segment> = emptyList(),
) {
    /**
     * A recognised utterance. [id] may repeat within a session; [timestamp] is ISO-8601 UTC and
     * [source_name] names the speaker or input when the server knows it.
     */
    data class Segment(
        val id: String = "",
        val timestamp: String = "",
        val source_name: String? = null,
        val recognition_text: String = "",
        val targets: List<Target> = emptyList(),
    )

    /** The segment translated into [lang] (a language code). */
    data class Target(
        val lang: String = "",
        val text: String = "",
    )
}
