/*
 * Reachability of the subtitle server as last seen by the app; UNKNOWN until something has been
 * checked.
 */
package com.peldanor.sponic.model

enum class ServerStatus {
    UNKNOWN,
    ONLINE,
    OFFLINE,
}
