/*
 * One local recording as described by its JSON sidecar next to the audio file in the user's
 * recordings folder. Every field has a default, so Gson fills a sidecar that lacks a field with
 * the default instead of null.
 */
package com.peldanor.sponic.model

/**
 * Sidecar metadata of a recording. [filename] is the `.m4a` file in the same folder; the sidecar
 * has the same name with `.json`. [startedAt] is epoch milliseconds.
 */
data class Recording(
    val id: String = "",
    val filename: String = "",
    val startedAt: Long = 0L,
    val durationSeconds: Int = 0,
    val fileSizeBytes: Long = 0L,
    val speaker: String = "",
    val language: String = "",
    val syncStatus: SyncStatus = SyncStatus.PENDING,
)
