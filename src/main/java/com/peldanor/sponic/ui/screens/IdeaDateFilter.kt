/*
 * Turns loosely formatted date strings into validated `YYYY-MM-DD` day keys and uses those keys to
 * filter idea lists by an inclusive day range. Every other function depends on dateKey: presets,
 * custom-range validation and overlap checks all compare day keys as plain strings. The immutable
 * State and Range values are updated by returning copies, so the editor UI sends each event
 * (preset, picker bound, toggle, clear) through one of these helpers and keeps the returned State.
 * Separate helpers convert between day keys and UTC-midnight epoch millis for date pickers.
 */
package com.peldanor.sponic.ui.screens

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.text.Regex

/**
 * Date-range model and matcher for idea lists. All comparisons use a
 * `YYYY-MM-DD` string (Europe/Warsaw boundaries), so no device-timezone or
 * instant shifts can pull an unrelated idea across a boundary.
 */
object IdeaDateFilter {

    /**
     * Public because callers also need the same zone to define "today" and to convert instants.
     */
    val WARSAW: ZoneId = ZoneId.of("Europe/Warsaw")
    private val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * Anchored at both ends, so only a bare day matches; LEADING_DATE below is anchored only at
     * the start and accepts any trailing time part.
     */
    private val LITERAL_DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    private val LEADING_DATE = Regex("^(\\d{4})-(\\d{2})-(\\d{2})")
    /**
     * The default locale is read once, when the object is initialized, so later locale changes do
     * not affect chip labels.
     */
    private val DISPLAY_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault())

    /**
     * Normalize any accepted wire value to a Warsaw `YYYY-MM-DD` date key, or
     * "" when there is no valid day. Accepts `YYYY-MM-DD` exactly, instant
     * strings (Z or offset), and date-time strings with a leading day;
     * everything else (slash/dot dates, localized text) resolves to "".
     */
    fun dateKey(value: String?): String {
        // Null, empty and whitespace-only input all end up as "".
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        // A value that is exactly a literal YYYY-MM-DD IS the date key: keep
        // it without any timezone round-trip, and reject it when invalid
        // (2026-02-31 resolves "" rather than drifting to another day).
        if (LITERAL_DATE.matches(raw)) {
            return try {
                // The parsed value is thrown away; parsing only checks that the day exists in the
                // calendar.
                LocalDate.parse(raw, ISO_DATE)
                raw
            } catch (_: DateTimeParseException) {
                ""
            }
        }
        // Only used if the instant parse fails. For example, "2026-01-15T23:30:00Z" parses as an
        // instant and becomes Warsaw 00:30 on Jan 16, giving "2026-01-16" instead of the leading
        // "2026-01-15".
        val leading = LEADING_DATE.find(raw)
        val instant = parseInstant(raw)
        if (instant != null) {
            return instant.atZone(WARSAW).toLocalDate().format(ISO_DATE)
        }
        // Naive date-time with a leading YYYY-MM-DD: that day, validated
        // (2026-02-31T10:00:00 must not silently normalize to Mar 3).
        if (leading != null) {
            // Rebuilds just the day part, so "2026-07-14T10:00:00" gives "2026-07-14".
            val candidate = "${leading.groupValues[1]}-${leading.groupValues[2]}-${leading.groupValues[3]}"
            return try {
                LocalDate.parse(candidate, ISO_DATE)
                candidate
            } catch (_: DateTimeParseException) {
                ""
            }
        }
        return ""
    }

    /** Calendar-add whole days to a YYYY-MM-DD date key (DST-safe), or "". */
    fun addDays(value: String, days: Long): String = runCatching {
        // Any unparsable key, including "", gives "". For example, "2026-02-27" plus 2 days gives
        // "2026-03-01".
        LocalDate.parse(value, ISO_DATE).plusDays(days).format(ISO_DATE)
    }.getOrDefault("")

    /**
     * Resolve a quick preset to its Warsaw calendar-day range; "week" is
     * today plus the following six days.
     */
    fun presetRange(preset: String, now: Instant = Instant.now()): Range {
        // The formatted Warsaw date always takes the literal path of dateKey, so the result is
        // today's key.
        val today = dateKey(now.atZone(WARSAW).toLocalDate().format(ISO_DATE))
        if (today.isEmpty()) return Range()
        return when (preset) {
            "today" -> Range(today, today)
            "tomorrow" -> {
                val tomorrow = addDays(today, 1)
                Range(tomorrow, tomorrow)
            }
            "week" -> Range(today, addDays(today, 6))
            else -> Range()
        }
    }

    /** Build a range from arbitrary endpoints, ordering reversed input. */
    fun normalizedRange(from: String?, to: String?): Range {
        val start = dateKey(from)
        val end = dateKey(to)
        // Keys are fixed-width and zero-padded, so string order is the same as date order:
        // "2026-07-20" > "2026-07-05" means the endpoints are swapped.
        return if (start.isNotEmpty() && end.isNotEmpty() && start > end) {
            Range(from = end, to = start)
        } else {
            // An endpoint that cannot be parsed becomes "", which makes that side of the range
            // open.
            Range(from = start, to = end)
        }
    }

    data class CustomRangeValidation(val ready: Boolean, val reason: String, val range: Range)

    /**
     * Commit rule for a custom range: both endpoints present, valid and
     * ordered are ready; a missing endpoint waits (blank reason); an
     * unparsable endpoint is "invalid"; `to < from` is "reversed".
     */
    fun validateCustomRange(from: String?, to: String?): CustomRangeValidation {
        /**
         * Trimmed raw text is kept apart from the parsed key, so blank input (waiting) can be told
         * apart from text that fails to parse (invalid).
         */
        val start = from?.trim().orEmpty()
        val end = to?.trim().orEmpty()
        val from = dateKey(start)
        val to = dateKey(end)
        val range = Range(from = from, to = to)
        return when {
            start.isNotEmpty() && end.isNotEmpty() -> when {
                // For example, from "2026-02-31" parses to "", so a non-empty input with an empty
                // key is reported as "invalid".
                from.isEmpty() || to.isEmpty() -> CustomRangeValidation(false, reason = "invalid", range = range)
                from > to -> CustomRangeValidation(false, reason = "reversed", range = range)
                else -> CustomRangeValidation(true, reason = "", range = range)
            }
            else -> CustomRangeValidation(false, reason = "", range = range)
        }
    }

    /**
     * Inclusive interval overlap between an idea's (start, end) day span and
     * the filter range. An absent bound is open; a range with no active
     * bound matches everything. Ideas with an invalid/missing start never
     * match an active date filter.
     */
    fun overlaps(startsAt: String?, endsAt: String?, range: Range): Boolean {
        // An inactive range matches before any parsing happens, so ideas with bad dates still
        // show.
        if (!range.isActive) return true
        val start = dateKey(startsAt)
        if (start.isEmpty()) return false
        // A missing or invalid end makes the idea a single-day span on its start day.
        val endRaw = dateKey(endsAt).ifEmpty { start }
        // A reversed span is put back in order: start 2026-07-10 with end 2026-07-08 becomes
        // 07-08..07-10.
        val itemStart = if (endRaw < start) endRaw else start
        val itemEnd = if (endRaw < start) start else endRaw
        // With range 07-09..07-12, the span 07-08..07-10 passes both checks (07-10 is not before
        // 07-09, 07-08 is not after 07-12), so it overlaps.
        if (range.from.isNotEmpty() && itemEnd < range.from) return false
        if (range.to.isNotEmpty() && itemStart > range.to) return false
        return true
    }

    /**
     * Generic over the idea type; the accessors pull out raw start/end strings. A null list gives
     * an empty list, and an inactive range returns the input list itself.
     */
    fun <T> filter(
        ideas: List<T>?,
        range: Range,
        startsAt: (T) -> String?,
        endsAt: (T) -> String?,
    ): List<T> {
        val list = ideas ?: emptyList()
        if (!range.isActive) return list
        return list.filter { overlaps(startsAt(it), endsAt(it), range) }
    }

    /**
     * Whether to show the "Show more" affordance: more pages can exist AND
     * the user is not searching.
     */
    fun shouldShowMore(hasMore: Boolean, searching: Boolean): Boolean =
        hasMore && !searching

    /**
     * Classifies an empty result: "favorites" when the favorites filter had
     * matches but none are visible, "date" when the date filter hid every
     * match, else "generic".
     */
    fun emptyFilterKind(
        favoritesActive: Boolean = false,
        dateActive: Boolean = false,
        beforeDateCount: Int = 0,
        afterDateCount: Int = 0,
        visibleCount: Int = 0,
    ): String = when {
        // Checked first, so "favorites" wins when both conditions hold.
        favoritesActive && afterDateCount > 0 && visibleCount == 0 -> "favorites"
        dateActive && beforeDateCount > 0 && afterDateCount == 0 -> "date"
        else -> "generic"
    }

    /**
     * Apply one picker's committed value, keeping the editor open with no
     * preset. With both bounds present the range is normalized (reversed
     * input swapped); otherwise each bound is its date key, or its trimmed
     * raw text while it is not a valid day.
     */
    fun applyCustomBound(state: State, field: String, value: String?): State {
        // A field name other than "from" or "to" changes no bound, but the editor is still opened
        // and the preset still cleared.
        val nextFrom = if (field == "from") value ?: "" else state.from
        val nextTo = if (field == "to") value ?: "" else state.to
        val validated = if (nextFrom.isNotBlank() && nextTo.isNotBlank()) {
            // When both bounds are non-blank, an endpoint that fails to parse is dropped to "", so
            // its typed text is lost.
            normalizedRange(nextFrom, nextTo)
        } else {
            // With one side blank, partly typed text such as "2026-07" is kept as typed, so the
            // picker can show it.
            Range(
                from = dateKey(nextFrom).ifEmpty { nextFrom.trim() },
                to = dateKey(nextTo).ifEmpty { nextTo.trim() },
            )
        }
        return state.copy(
            open = true,
            preset = "",
            from = validated.from,
            to = validated.to,
        )
    }

    /** Apply one quick preset to a state, keeping the editor open. */
    fun applyPreset(preset: String, now: Instant = Instant.now()): State {
        val range = presetRange(preset, now)
        // An unknown preset name is still stored, but its range is empty and so inactive.
        return State(open = true, preset = preset, from = range.from, to = range.to)
    }

    /** Full reset to a closed state with no range. */
    fun cleared(): State = State()

    /** Toggles the editor open/closed without touching the range. */
    fun toggleOpen(state: State): State = state.copy(open = !state.open)

    /** A filter range: absent bound means open. Empty strings mean "no bound". */
    data class Range(val from: String = "", val to: String = "") {
        // Uses isBlank, so a whitespace-only bound does not activate the filter.
        val isActive: Boolean get() = from.isNotBlank() || to.isNotBlank()
    }

    /**
     * Date filter editor state. `preset` is "" for a custom (or cleared)
     * range, else the applied preset name. `open` drives only whether the
     * editor is showing, never whether the range applies.
     */
    data class State(
        val open: Boolean = false,
        val preset: String = "",
        val from: String = "",
        val to: String = "",
    ) {
        /**
         * Recomputed on every access from the current from/to, so it can never get out of step
         * with them.
         */
        val range: Range get() = Range(from, to)
        val isActive: Boolean get() = range.isActive
    }

    /** Human label for a day chip ("Jul 14"); falls back to the raw key. */
    fun formatDisplay(key: String): String {
        if (key.isBlank()) return ""
        return try {
            // The label follows DISPLAY_DATE's locale, for example "Jul 14" in English.
            LocalDate.parse(key, ISO_DATE).format(DISPLAY_DATE)
        } catch (_: Exception) {
            key
        }
    }

    /**
     * A date key is a day, not an instant, so key <-> millis goes through
     * UTC midnight, independent of the device timezone.
     */
    fun keyToUtcMillis(key: String): Long? = if (key.isBlank()) {
        null
    } else {
        try {
            // For example, "1970-01-02" gives 86400000.
            LocalDate.parse(key, ISO_DATE)
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Inverse of keyToUtcMillis: any millis within a UTC day map to that day, so 86400000 through
     * 172799999 all give "1970-01-02".
     */
    fun utcMillisToKey(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().format(ISO_DATE)

    /** Warsaw's current day as UTC-midnight millis. */
    fun warsawTodayUtcMillis(now: Instant = Instant.now()): Long =
        now.atZone(WARSAW)
            .toLocalDate()
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()

    /**
     * Returns null instead of throwing, so dateKey can go on to the leading-date fallback.
     */
    private fun parseInstant(raw: String): Instant? = try {
        Instant.parse(raw)
    } catch (_: Exception) {
        try {
            // Fallback for offset strings such as "2026-07-14T10:00:00+02:00", in case
            // Instant.parse rejects them.
            OffsetDateTime.parse(raw).toInstant()
        } catch (_: Exception) {
            null
        }
    }
}
