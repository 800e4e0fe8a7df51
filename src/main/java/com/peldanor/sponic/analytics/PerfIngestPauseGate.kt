/*
 * Decides from one observed HTTP status whether the performance-ingest drain should pause.
 */
package com.peldanor.sponic.analytics

/**
 * Pure — caller passes the HTTP status they observed. `true` → the ingest
 * endpoint is shedding load; pause the drain. Only 429 pauses.
 */
object PerfIngestPauseGate {
    fun shouldPause(httpStatusCode: Int): Boolean = httpStatusCode == 429
}
