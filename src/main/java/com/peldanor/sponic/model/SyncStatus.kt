/*
 * Cloud sync state of a local recording, shown as an icon on its card.
 */
package com.peldanor.sponic.model

enum class SyncStatus {
    PENDING,
    UPLOADING,
    SYNCED,
    FAILED,
}
