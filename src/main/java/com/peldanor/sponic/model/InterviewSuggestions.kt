/*
 * Decodes suggestion packets into a tray of tappable chips and encodes the user's chosen chips as
 * an outbound JSON string. The caller keeps the returned Feed and passes its tray and lastSeq into
 * the next call to next, so the freshness cursor lives only in that caller-held value. read turns
 * raw bytes into a Chips or Clear packet, and next applies the sequence check and the clear rule
 * to it. toggle and selectionPacket then turn taps on the current tray into the reply.
 */
package com.peldanor.sponic.model

import org.json.JSONArray
import org.json.JSONObject

/** The `sponic.interview.suggestions` packet.
 *
 *  A pure, JVM-testable state machine: no Android, no async, no WebSocket.
 */
object InterviewSuggestions {
    /** Render at most this many chips. */
    const val MAX_ITEMS = 8

    /** The topic name. */
    const val TOPIC = "sponic.interview.suggestions"

    /** One tappable answer. [slug] is an optional stable id; items without
     *  one still sync by [label]. */
    data class Item(val label: String, val slug: String?)

    /** The active suggestion set: what to render next to the composer. */
    data class Tray(
        val turnId: String? = null,
        val select: String = "single",
        val items: List<Item> = emptyList(),
        val selectedLabels: List<String> = emptyList(),
    ) {
        val isMulti: Boolean get() = select == "multi"
        val isEmpty: Boolean get() = items.isEmpty()
    }

    /** The empty desired state: the identity feed and the neutral fallback. */
    val EMPTY = Tray()

    /** Result of folding one packet into the shown tray. */
    data class Feed(val tray: Tray = EMPTY, val lastSeq: Long? = null)

    /** Fold one `sponic.interview.suggestions` payload into the shown tray,
     *  enforcing the seq freshness rule. Never throws. */
    fun next(shown: Tray, lastSeq: Long?, data: ByteArray?): Feed {
        // Every rejection path returns this value, so an empty, malformed or stale packet leaves
        // both the tray and the cursor unchanged.
        val unchanged = Feed(shown, lastSeq)
        val packet = read(data) ?: return unchanged
        val seq = packet.seq
        // A packet is stale only when both sides carry a seq and the new one is not greater. For
        // example, with lastSeq 5, seq 5 or 4 is dropped and seq 6 is accepted; a packet without a
        // seq, or any packet while lastSeq is null, always passes.
        if (seq != null && lastSeq != null && seq <= lastSeq) {
            return unchanged
        }
        // A Chips tray replaces the shown one outright, and since read builds it with the default
        // empty selectedLabels, any prior selection is reset.
        val changed: Tray = when (packet) {
            is Packet.Chips -> packet.tray
            // A clear naming a turn other than the shown one leaves the shown
            // chips alone; a clear without a turn or for the shown turn empties it.
            is Packet.Clear -> if (packet.turnId != null && packet.turnId != shown.turnId) shown else EMPTY
        }
        // A committed clear still advances the freshness cursor.
        return Feed(changed, seq ?: lastSeq)
    }

    /** The toggle step of tap sync: the next selection after tapping [label]
     *  against [selectedLabels]. A selected label is removed, any other is
     *  appended. */
    fun toggle(selectedLabels: List<String>, label: String): List<String> {
        // Selection order follows tap order, and no duplicate can arise: ["a","b"] tapped with "a"
        // gives ["b"], and tapped with "c" gives ["a","b","c"].
        return if (label in selectedLabels) selectedLabels - label else selectedLabels + label
    }

    /** The outbound `interview.suggestion.selected` echo, or null when no
     *  valid selection may be sent.
     *
     *  [labels] are visible chip labels. Any label not present in the current
     *  shown tray is rejected. `slugs` are emitted only for displayed items
     *  that carry a slug. */
    fun selectionPacket(tray: Tray, labels: List<String>): String? {
        // A tray with no turn id, or an empty one, cannot be answered, so no packet is produced.
        val turnId = tray.turnId?.takeIf { it.isNotEmpty() } ?: return null
        // Mapping each label to a nullable slug lets containsKey test whether a label is shown,
        // separately from whether that item has a slug; read keeps labels unique, so associate
        // drops nothing.
        val bySlug = tray.items.associate { it.label to it.slug }
        // Labels are trimmed before matching, so " Yes " matches the item "Yes"; unknown labels
        // are dropped rather than voiding the whole selection.
        val accepted = labels
            .map { it.trim() }
            .filter { it.isNotEmpty() && bySlug.containsKey(it) }
        if (accepted.isEmpty()) return null
        // Items without a slug are skipped here, so the slugs array can be shorter than labels and
        // its positions need not line up with them.
        val slugs = accepted.mapNotNull { bySlug[it] }
        val obj = JSONObject()
        obj.put("type", "interview.suggestion.selected")
        obj.put("turn_id", turnId)
        obj.put("labels", JSONArray(accepted))
        if (slugs.isNotEmpty()) obj.put("slugs", JSONArray(slugs))
        return obj.toString()
    }

    // MARK: - Wire decode

    /** A parsed payload: either a content tray or a committed clear. */
    private sealed interface Packet {
        val seq: Long?

        data class Chips(val tray: Tray, override val seq: Long?) : Packet
        data class Clear(val turnId: String?, override val seq: Long?) : Packet
    }

    /** Lenient decode. Returns null when the payload is not a content or
     *  clear packet of this contract. */
    private fun read(data: ByteArray?): Packet? {
        // Null input and whitespace-only text both end up empty and are ignored.
        val raw = data?.toString(Charsets.UTF_8)?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Text that is not a JSON object is caught here and yields null instead of throwing.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val seq = wholeSeq(json.opt("seq"))
        // turn_id counts only when it is a JSON string; numbers are ignored and a blank string
        // becomes null.
        val turnId = (json.opt("turn_id") as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // A clear may lack a turn id, which next treats as clearing whatever is shown.
        when (json.optString("type")) {
            "interview.suggestions.clear" -> return Packet.Clear(turnId, seq)
            "interview.suggestions" -> {} // handled below
            else -> return null
        }
        // A content packet without a turn id is ignored.
        if (turnId == null) return null

        val rawItems = json.optJSONArray("items")
        val items = mutableListOf<Item>()
        val seen = mutableSetOf<String>()
        // The cap counts accepted items, so skipped entries do not use up slots. With ten entries
        // where the second repeats the first, entries 1 and 3 to 9 fill the eight slots and entry
        // 10 is never read.
        for (i in 0 until (rawItems?.length() ?: 0)) {
            if (items.size >= MAX_ITEMS) break
            val o = rawItems?.optJSONObject(i) ?: continue
            val label = (o.opt("label") as? String)?.trim() ?: ""
            // seen.add is false for a repeat, so the first occurrence of a label wins, together
            // with its slug.
            if (label.isEmpty() || !seen.add(label)) continue
            val slug = (o.opt("slug") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            items.add(Item(label, slug))
        }
        // This EMPTY tray has no turn id, so next shows it in place of any current tray regardless
        // of turn.
        if (items.isEmpty()) {
            // No usable items: fall back to the neutral composer.
            return Packet.Chips(EMPTY, seq)
        }
        // Any select value other than exactly "multi", including a missing one, becomes "single".
        val select = if (json.optString("select") == "multi") "multi" else "single"
        return Packet.Chips(Tray(turnId, select, items), seq)
    }

    /** A whole-number read. The guard prevents infinite or NaN values from
     *  reaching Long conversion and rejects any fractional or out-of-range
     *  value that is not a valid freshness sequence. */
    private const val MAX_EXACT_SEQ = 9_007_199_254_740_991.0

    /**
     * Only JSON numbers qualify: 5.0 gives 5, 5.5 gives null, and a string "5" gives null, so that
     * packet skips the freshness check.
     */
    private fun wholeSeq(raw: Any?): Long? {
        val number = (raw as? Number)?.toDouble() ?: return null
        if (number.isInfinite() || number.isNaN()) return null
        if (number % 1 != 0.0 || kotlin.math.abs(number) > MAX_EXACT_SEQ) return null
        return number.toLong()
    }
}
