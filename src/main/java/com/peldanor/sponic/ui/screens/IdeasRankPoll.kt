/*
 * Compares successive reads of an idea pool to detect when scores appear or change. Each idea is
 * keyed by its first non-blank id field. Fingerprints sort the encoded rows, so list order does
 * not matter, while landed compares the current rows with a baseline. Watch feeds every read
 * through fingerprint, takes a baseline from the first read that repeats, and then reports landed
 * on later reads that repeat.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

/**
 * Pure fingerprinting of an idea-pool snapshot, used to notice when a
 * server-assigned ranking lands while the pool is re-read repeatedly.
 */
object IdeasRankPoll {
    private const val FIELD_SEPARATOR = '#'
    private const val ROW_SEPARATOR = '|'

    /** First non-blank of id, city event id and activity id, trimmed; empty if none. */
    fun identity(idea: SpotkaIdeasClient.Idea): String =
        listOf(idea.id, idea.city_event_id, idea.activity_id)
            .firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }
            .orEmpty()

    /**
     * Stable digest of (identity, score) across the snapshot. Length-prefixed per
     * row so identities containing the separator characters cannot collide two
     * different snapshots onto the same digest.
     */
    fun fingerprint(ideas: List<SpotkaIdeasClient.Idea>?): String =
        (ideas ?: emptyList())
            .map { idea ->
                val score = idea.score?.takeIf { it.isFinite() }?.toString().orEmpty()
                // A missing or non-finite score encodes as empty; e.g. id "ab" with score 2.5
                // becomes "2:ab#2.5".
                val identity = identity(idea)
                "${identity.length}:$identity${FIELD_SEPARATOR}$score"
            }
            .sorted()
            .joinToString(ROW_SEPARATOR.toString())

    private fun rowsByIdentity(ideas: List<SpotkaIdeasClient.Idea>?): Map<String, Double?> {
        val rows = LinkedHashMap<String, Double?>()
        (ideas ?: emptyList()).forEach { idea ->
            val identity = identity(idea)
            // Ideas with no identity are skipped here, although they still contribute a "0:" row
            // to fingerprint.
            if (identity.isNotEmpty()) {
                // When an identity appears twice in one read, the later idea's score overwrites
                // the earlier one.
                rows[identity] = idea.score?.takeIf { it.isFinite() }
            }
        }
        return rows
    }

    /**
     * True if the *current* snapshot contains an idea identity, or a score for an
     * identity, that the baseline snapshot did not show.
     */
    fun landed(
        baselineIdeas: List<SpotkaIdeasClient.Idea>?,
        currentIdeas: List<SpotkaIdeasClient.Idea>?
    ): Boolean {
        val baseline = rowsByIdentity(baselineIdeas)
        // Only new identities or changed scores count, so an identity that disappears from the
        // current read never makes this true.
        return rowsByIdentity(currentIdeas).any { (identity, score) ->
            identity !in baseline || baseline[identity] != score
        }
    }

    /**
     * Stateful baseline-plus-stability tracker: a snapshot only counts once it has
     * settled (two consecutive identical reads). The first settled snapshot becomes
     * the baseline; later settled snapshots are compared against it.
     */
    class Watch {
        private var baselineIdeas: List<SpotkaIdeasClient.Idea>? = null
        private var previous: String? = null
        private var armed = false

        fun observe(ideas: List<SpotkaIdeasClient.Idea>?): Boolean {
            val fingerprint = fingerprint(ideas)
            // A changed digest is only recorded, so a read must repeat before it is acted on.
            if (fingerprint != previous) {
                previous = fingerprint
                return false
            }
            // armed is never reset, so the baseline stays fixed for the Watch's lifetime; e.g.
            // reads A, A, B, B return false, false, false, then landed(A, B).
            if (!armed) {
                armed = true
                baselineIdeas = ideas
                return false
            }
            return landed(baselineIdeas, ideas)
        }
    }
}
