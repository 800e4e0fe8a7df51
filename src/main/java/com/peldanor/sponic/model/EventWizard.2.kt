/*
 * Holds the fixed data and pure rules behind a multi-step event-editing wizard. This covers the
 * ordered step list, preset time windows and a language catalog, plus functions that decide which
 * steps a viewer sees, which steps a Source already fills, where to start and how to move forward
 * past skipped steps. Time checks run effectiveTimeWindows, then normalizeTimeWindows, then
 * timeWindowsProblem. Functions that judge time take a now zone date-time that defaults to
 * warsawNow(), so callers can pass a fixed clock. Language lists are built once when the object
 * initializes.
 */
package com.peldanor.sponic.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max

object EventWizard {
    /**
     * Snapshot of the event being edited, with every field optional. A null source or a default
     * viewerIsOwner of true keeps the owner-only steps in stepsFor.
     */
    data class Source(
        val status: String? = null,
        val kind: String? = null,
        val locationName: String? = null,
        val locationAddress: String? = null,
        val locationLat: Double? = null,
        val locationLng: Double? = null,
        val locationGeoConfidence: String? = null,
        val locationNoFixedVenue: Boolean = false,
        val timeWindows: List<Window> = emptyList(),
        val eventStartsAt: String? = null,
        val eventEndsAt: String? = null,
        val audience: String? = null,
        val language: String? = null,
        val costMajor: Double? = null,
        val maxGuests: Int? = null,
        val activeGuestCount: Int? = null,
        val hasUpcomingEncounter: Boolean? = null,
        val viewerIsOwner: Boolean = true
    )

    /**
     * A time slot that is pinned to one day when date is non-blank and otherwise tied to dow.
     * Start and end are compared as HH:mm text.
     */
    data class Window(
        val date: String? = null,
        val dow: Int,
        val start: String,
        val end: String
    )

    /**
     * Only the first failure found is reported, because timeWindowsProblem returns at the first
     * bad window.
     */
    enum class TimeProblem { EMPTY, INVALID_RANGE, BAD_DATE, PAST, DUPLICATE }

    /**
     * The first normalized window plus a count of the windows after it, so three windows give more
     * = 2.
     */
    data class HeaderWindow(
        val first: Window,
        val more: Int
    )

    data class Step(
        val key: String,
        val short: String,
        val title: String
    )

    data class TimePick(
        val id: String,
        val emoji: String,
        val title: String,
        val windows: List<Window>
    )

    data class WizardLanguage(
        val code: String,
        val emoji: String
    )

    data class WizardLanguageSets(
        val common: List<String>,
        val more: List<String>
    )

    data class LanguageGroups(
        val common: List<WizardLanguage>,
        val more: List<WizardLanguage>
    )

    /**
     * Index helpers work on positions in this list or a filtered copy. The skip loop never moves
     * past the final entry.
     */
    val STEPS = listOf(
        Step("location", "Where", "Event location"),
        Step("time", "When", "Date and time"),
        Step("audience", "Who", "Audience"),
        Step("languages", "Languages", "Event languages"),
        Step("cost", "Cost", "Suggested donation"),
        Step("capacity", "Capacity", "Guest spaces"),
        Step("review", "Review", "Review event")
    )

    /**
     * Keys that stepsFor removes for a viewer who is not the owner.
     */
    private val OWNER_ONLY_STEP_KEYS = setOf("cost", "capacity")

    /**
     * Formats the current hour and minute as zero-padded 24-hour text, so it compares as text with
     * window starts.
     */
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * matchTimeQuickPick accepts only one-window input and one-window presets, so only the evening
     * preset can ever be recognised.
     */
    val TIME_QUICK_PICKS = listOf(
        TimePick("evening", "🌓", "Evening", listOf(Window(dow = 6, start = "18:00", end = "22:00"))),
        TimePick("weekday", "🧭", "Weekdays", (1..5).map { Window(dow = it, start = "18:00", end = "22:00") }),
        TimePick("weekend", "🎉", "Weekends", listOf(6, 7).map { Window(dow = it, start = "11:00", end = "21:00") })
    )

    /**
     * Strict 24-hour form with hours 00–23 and two-digit minutes, so 9:30 and 24:00 fail. Fixed
     * width makes text order equal time order.
     */
    private val TIME_HHMM = Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$")

    /**
     * Every code in LANGUAGE_SETS must be a key here, because languagesFor uses getValue and a
     * miss throws while the object initializes.
     */
    private val LANGUAGE_CATALOG = mapOf(
        "et" to WizardLanguage("et", "🇪🇪"),
        "bg" to WizardLanguage("bg", "🇧🇬"),
        "cs" to WizardLanguage("cs", "🇨🇿"),
        "hr" to WizardLanguage("hr", "🇭🇷"),
        "da" to WizardLanguage("da", "🇩🇰"),
        "nl" to WizardLanguage("nl", "🇳🇱"),
        "is" to WizardLanguage("is", "🇮🇸"),
        "no" to WizardLanguage("no", "🇳🇴"),
        "sv" to WizardLanguage("sv", "🇸🇪"),
        "de" to WizardLanguage("de", "🇩🇪"),
        "lv" to WizardLanguage("lv", "🇱🇻"),
        "lt" to WizardLanguage("lt", "🇱🇹"),
        "hu" to WizardLanguage("hu", "🇭🇺"),
        "el" to WizardLanguage("el", "🇬🇷"),
        "mt" to WizardLanguage("mt", "🇲🇹"),
        "es" to WizardLanguage("es", "🇪🇸"),
        "it" to WizardLanguage("it", "🇮🇹"),
        "fr" to WizardLanguage("fr", "🇫🇷"),
        "pt" to WizardLanguage("pt", "🇵🇹"),
        "ro" to WizardLanguage("ro", "🇷🇴"),
        "pl" to WizardLanguage("pl", "🇵🇱"),
        "sk" to WizardLanguage("sk", "🇸🇰"),
        "sl" to WizardLanguage("sl", "🇸🇮"),
        "mk" to WizardLanguage("mk", "🇲🇰"),
        "sq" to WizardLanguage("sq", "🇦🇱"),
        "sr" to WizardLanguage("sr", "🇷🇸"),
        "me" to WizardLanguage("me", "🇲🇪"),
        "bs" to WizardLanguage("bs", "🇧🇦"),
        "tr" to WizardLanguage("tr", "🇹🇷"),
        "uk" to WizardLanguage("uk", "🇺🇦"),
        "en" to WizardLanguage("en", "🇬🇧")
    )

    /**
     * The common codes are listed first. languageGroups moves any more code the user has used or
     * selected up into the common group.
     */
    val LANGUAGE_SETS = WizardLanguageSets(
        common = listOf("pl", "uk", "en", "es", "de", "it", "lt", "lv", "et"),
        more = listOf("sk", "cs", "hu", "ro", "bg", "hr", "sl", "fr", "sv", "da", "el", "pt", "sr", "tr", "nl", "is", "no", "sq", "bs", "mk", "me", "mt")
    )

    val LANGUAGES = languagesFor(LANGUAGE_SETS.common)
    val MORE_LANGUAGES = languagesFor(LANGUAGE_SETS.more)
    /**
     * en is already in common, so distinct drops the extra copy. normalizeLanguageCodes returns
     * codes in this common-then-more order.
     */
    val ALL_LANGUAGES = languagesFor((LANGUAGE_SETS.common + LANGUAGE_SETS.more + listOf("en")).distinct())

    private val LANGUAGE_CODES = ALL_LANGUAGES.map { it.code }.toSet()
    /**
     * Keys are matched after trim and lowercase, so UK-UA also maps to uk.
     */
    private val LANGUAGE_ALIASES = mapOf(
        "uk-ua" to "uk",
        "uk_ua" to "uk",
        "pl-pl" to "pl",
        "pl_pl" to "pl"
    )

    /** Parses an ISO instant or an ISO date-time with offset into the given zone. */
    private fun parseInstantToWarsaw(value: String?, warsaw: ZoneId): ZonedDateTime? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // The instant form is tried before the offset form. Each parse failure is caught and
        // becomes null, so malformed text returns null instead of throwing.
        runCatching { Instant.parse(raw) }.getOrNull()?.atZone(warsaw)?.let { return it }
        runCatching { OffsetDateTime.parse(raw).toInstant().atZone(warsaw) }.getOrNull()?.let { return it }
        return null
    }

    /**
     * Explicit windows win when non-empty. Otherwise the result holds the one window
     * windowFromEventTimes builds from the start and end, or is empty when that is null.
     */
    fun effectiveTimeWindows(source: Source?): List<Window> {
        source?.timeWindows?.takeIf { it.isNotEmpty() }?.let { return it }
        return listOfNotNull(
            windowFromEventTimes(source?.eventStartsAt, source?.eventEndsAt)
        )
    }

    /**
     * True only when windows exist, every normalized window has a date, and the set has no
     * TimeProblem. A valid weekday-only window still gives false.
     */
    fun hasConcreteDateTime(source: Source?, now: ZonedDateTime = warsawNow()): Boolean {
        val raw = effectiveTimeWindows(source)
        if (raw.isEmpty()) return false
        val windows = normalizeTimeWindows(raw, now)
        if (windows.any { it.date.isNullOrBlank() }) return false
        return validateTimeWindows(windows, now)
    }

    /**
     * A non-owner gets five steps without cost and capacity. An owner or a null source gets all
     * seven.
     */
    fun stepsFor(source: Source?, now: ZonedDateTime = warsawNow()): List<Step> {
        if (source != null && !source.viewerIsOwner) {
            return STEPS
                .filterNot { OWNER_ONLY_STEP_KEYS.contains(it.key) }
        }
        return STEPS
    }

    /**
     * Requires a non-blank name and a non-null exactPinCoords result for the latitude, longitude
     * and confidence.
     */
    fun hasFixedLocation(source: Source?): Boolean {
        if (source?.locationName.isNullOrBlank()) return false
        return exactPinCoords(
            source?.locationLat,
            source?.locationLng,
            source?.locationGeoConfidence
        ) != null
    }

    /** True for a published event that has a named, fixed venue. */
    fun hasPublishedSavedPlace(source: Source?): Boolean {
        // Status is trimmed and lowercased, so " Published " matches and a null status fails. Past
        // this check, source is non-null by smart cast.
        if (source?.status?.trim()?.lowercase() != "published") return false
        if (source.locationNoFixedVenue) return false
        return !source.locationName.isNullOrBlank()
    }

    /**
     * Any published event has its location locked, whether or not it has a fixed venue.
     */
    fun locationIsLocked(source: Source?): Boolean {
        return source?.status?.trim()?.lowercase() == "published"
    }

    fun costIsLocked(source: Source?): Boolean {
        // A null guest count counts as zero and a null encounter flag as false. Either one active
        // guest or an upcoming encounter locks cost.
        val guests = source?.activeGuestCount ?: 0
        return guests > 0 || source?.hasUpcomingEncounter == true
    }

    /**
     * The set keeps insertion order, with location before time. Only the time check uses now.
     */
    fun prefilledStepKeys(source: Source?, now: ZonedDateTime = warsawNow()): Set<String> {
        val set = LinkedHashSet<String>()
        if (hasFixedLocation(source)) set.add("location")
        if (hasConcreteDateTime(source, now)) set.add("time")
        return set
    }

    /**
     * Returns the first unfilled step among location and time, else audience. It passes no now, so
     * the default clock applies.
     */
    fun ideaPlanningStartStep(source: Source?): String {
        val prefilled = prefilledStepKeys(source)
        if (!prefilled.contains("location")) return "location"
        if (!prefilled.contains("time")) return "time"
        return "audience"
    }

    fun firstOpenStepIndex(steps: List<Step>, skipKeys: Set<String>): Int {
        return skipForward(0, steps, skipKeys)
    }

    /**
     * Skipping starts one index after the clamped current index.
     */
    fun nextStepIndexSkipping(index: Int, steps: List<Step>, skipKeys: Set<String>): Int {
        return skipForward(clampStepIndex(index, steps) + 1, steps, skipKeys)
    }

    private fun skipForward(start: Int, steps: List<Step>, skipKeys: Set<String>): Int {
        val last = steps.size - 1
        // A negative start is raised to 0. With an empty list last is -1, so neither the loop nor
        // the fallback runs and clampStepIndex decides.
        var i = max(0, start)
        // Stops before the last index. For example, skipping location and time from index 0 moves
        // 0 to 1 to 2 and ends on audience.
        while (i < last && skipKeys.contains(steps[i].key)) i += 1
        // Reaching the last step past a skipped one falls back to the step before it.
        if (i >= last && last > 0 && skipKeys.contains(steps[last - 1].key)) {
            i = last - 1
        }
        return clampStepIndex(i, steps)
    }

    fun headerWindow(source: Source?, now: ZonedDateTime = warsawNow()): HeaderWindow? {
        val raw = effectiveTimeWindows(source)
        if (raw.isEmpty()) return null
        val windows = normalizeTimeWindows(raw, now)
        // Normalization may leave no windows even when raw input existed, and then no header is
        // shown.
        if (windows.isEmpty()) return null
        return HeaderWindow(windows[0], windows.size - 1)
    }

    fun matchTimeQuickPick(windows: List<Window>): String? {
        if (windows.size != 1) return null
        val only = windows[0]
        if (!only.date.isNullOrBlank()) return null
        // Start and end are trimmed and dow is clamped before comparison. For example, dow 6 with
        // " 18:00 " to "22:00" returns "evening".
        return TIME_QUICK_PICKS.find { pick ->
            pick.windows.size == 1 &&
                pick.windows[0].dow == clampDow(only.dow) &&
                pick.windows[0].start == only.start.trim() &&
                pick.windows[0].end == only.end.trim()
        }?.id
    }

    /**
     * Pins weekdays into 1..7, so 0 becomes 1 and 9 becomes 7.
     */
    fun clampDow(value: Int): Int = value.coerceIn(1, 7)

    fun validateTimeWindows(windows: List<Window>, now: ZonedDateTime = warsawNow()): Boolean {
        return timeWindowsProblem(windows, now) == null
    }

    fun timeWindowsProblem(windows: List<Window>, now: ZonedDateTime = warsawNow()): TimeProblem? {
        if (windows.isEmpty()) return TimeProblem.EMPTY
        val today = now.toLocalDate()
        // Seconds are dropped, so at 18:00:59 the current time counts as 18:00.
        val nowTime = LocalTime.of(now.hour, now.minute)
        val seen = LinkedHashSet<String>()
        for (pick in windows) {
            val start = pick.start.trim()
            val end = pick.end.trim()
            val pinned = !pick.date.isNullOrBlank()
            // An undated window needs end after start. A dated window only needs end to differ, so
            // 22:00–02:00 passes only when a date is set.
            val validRange = end > start || (pinned && end != start)
            // Format and range share one test, so a malformed time such as 9:00 also reports
            // INVALID_RANGE.
            if (!TIME_HHMM.matches(start) || !TIME_HHMM.matches(end) || !validRange) {
                return TimeProblem.INVALID_RANGE
            }
            // Undated windows stop here after the range check. They are never checked for the past
            // or for duplicates.
            val datePart = pick.date?.trim().takeIf { !it.isNullOrEmpty() } ?: continue
            // Text that LocalDate cannot parse as ISO yyyy-MM-dd, such as an impossible day of the
            // month, gives BAD_DATE.
            val parsed = runCatching { LocalDate.parse(datePart) }.getOrNull()
                ?: return TimeProblem.BAD_DATE
            if (parsed.isAfter(today)) {
                // future date – fine
            } else if (parsed == today) {
                val nowHHMM = HHMM.format(nowTime)
                // On today's date the start must be later than the current minute: at 18:00, a
                // start of 18:00 is PAST and 18:01 passes.
                if (start <= nowHHMM) return TimeProblem.PAST
            } else {
                return TimeProblem.PAST
            }
            // The key uses the trimmed date and times, so the same slot written with extra spaces
            // still counts as a duplicate.
            val key = "$datePart:$start:$end"
            if (!seen.add(key)) return TimeProblem.DUPLICATE
        }
        return null
    }

    private fun languagesFor(codes: List<String>): List<WizardLanguage> {
        // Keeps the order of codes and throws for a code missing from LANGUAGE_CATALOG.
        return codes.map { LANGUAGE_CATALOG.getValue(it) }
    }

    fun languageGroups(used: List<String> = emptyList(), selected: List<String> = emptyList()): LanguageGroups {
        // Codes from used and selected are normalized and merged. Each sticky code from the more
        // list is appended after the common languages and removed from more. For example, used =
        // ["FR"] gives ten common entries ending in fr, and 21 in more.
        val sticky = (normalizeLanguageCodes(used) + normalizeLanguageCodes(selected)).toSet()
        val common = LANGUAGES + MORE_LANGUAGES.filter { sticky.contains(it.code) }
        val more = MORE_LANGUAGES.filterNot { sticky.contains(it.code) }
        return LanguageGroups(common, more)
    }

    /**
     * Entries are trimmed and lowercased, aliases are mapped, and blanks, unknown codes and
     * repeats are dropped. A null list gives an empty result.
     */
    fun normalizeLanguageCodes(languages: List<String>?): List<String> {
        val seen = LinkedHashSet<String>()
        for (entry in (languages ?: emptyList())) {
            val raw = entry.trim().lowercase()
            if (raw.isEmpty()) continue
            val code = when {
                LANGUAGE_CODES.contains(raw) -> raw
                LANGUAGE_ALIASES.containsKey(raw) -> LANGUAGE_ALIASES[raw]
                else -> null
            }
            code?.let { seen.add(it) }
        }
        // Output follows ALL_LANGUAGES order rather than input order, so ["en", "pl-PL"] returns
        // ["pl", "en"].
        return ALL_LANGUAGES.map { it.code }.filter { seen.contains(it) }
    }

}
