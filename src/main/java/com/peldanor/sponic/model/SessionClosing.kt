/*
 * Names the closing packet type and turns a raw wire string into a session outcome, treating
 * anything unrecognised as failure.
 */
package com.peldanor.sponic.model

/**
 * Packaging of the session outcome into a closing output packet.
 */
object SessionClosing {

    /**
     * outcome() needs an exact, case-sensitive match on wire, so null, "Completed" or "done" all
     * give FAILED.
     */
    enum class Outcome(val wire: String) {
        COMPLETED("completed"),
        FAILED("failed");
    }

    const val PACKET_TYPE = "app.session_closing"

    /** Maps a wire value to its outcome; anything unknown counts as [Outcome.FAILED]. */
    fun outcome(raw: String?): Outcome =
        Outcome.entries.firstOrNull { it.wire == raw } ?: Outcome.FAILED
}
