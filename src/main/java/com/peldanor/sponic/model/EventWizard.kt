/*
 * Holds the fixed setup and pure helpers for the event-creation wizard: the ordered step list,
 * language and cost choices, and checks that decide whether a description, map pin or place name
 * can be used. Derived lists such as STEP_KEYS, LANGUAGES and COST_PICKS are built once from the
 * base tables when the object initializes. Callers move between steps by index, and the clamping
 * helpers send out-of-range positions to the first or the Review step. Times are kept as HH:mm
 * strings in the Europe/Warsaw zone, and windowFromEventTimes turns stored ISO start and end
 * datetimes back into that form.
 */
package com.peldanor.sponic.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

object EventWizard {
    const val DEFAULT_TIMEZONE = "Europe/Warsaw"

    /** Group-size range an event can carry. */
    const val PARTY_SIZE_MIN = 2
    const val PARTY_SIZE_MAX = 8

    /** Starter text that does not count as a guest-facing description. */
    const val STARTER_DESCRIPTION_PLACEHOLDER = "Use the wizard to describe this event."
    /**
     * Compared against the trimmed text, so surrounding whitespace never counts toward the 20
     * characters.
     */
    private const val MINIMUM_PUBLISH_DESCRIPTION_LENGTH = 20
    /** Descriptions shorter than this need an activity or theme to be specific enough. */
    private const val ACTIVITY_THEME_SPECIFICITY_DESCRIPTION_LENGTH = 50

    /** The fixed step list. */
    val STEPS = listOf(
        Step("details", "mobile.wizard.details.title", "mobile.wizard.details.hint"),
        Step("location", "mobile.wizard.location.title", "mobile.wizard.location.hint"),
        Step("time", "mobile.wizard.time.title", "mobile.wizard.time.hint_fixed"),
        Step("audience", "mobile.wizard.audience.title", "mobile.wizard.audience.hint"),
        Step("language", "mobile.wizard.language.title", "mobile.wizard.language.hint"),
        Step("cost", "mobile.wizard.cost.title", "mobile.wizard.cost.hint"),
        Step("review", "mobile.wizard.review.title", "mobile.wizard.review.hint")
    )
    /**
     * Keeps the same order as STEPS, so an index that is valid for one list is valid for the
     * other.
     */
    val STEP_KEYS = STEPS.map { it.key }
    /** Steps only the owner can edit; currently none. */
    val OWNER_ONLY_STEP_KEYS: Set<String> = emptySet()
    /** Editable step count (excludes the final Review step). */
    val EDITABLE_STEP_COUNT = STEPS.size - 1
    const val DECIDE_TOGETHER_PLACEHOLDER = "to be chosen"
    const val SERVER_SEED_PLACE_NAME = "A public place near the host"
    /** Weekly repeat is disabled. */
    const val WEEKLY_REPEAT_ENABLED = false
    /** Sponsored costs are not host-selectable. */
    const val SPONSORED_COST_ENABLED = false

    // ---- Time helpers ----

    private val HHMM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

    /** Quick-pick recurring times the host can jump to. Weekday: 1..7, Mon=1. */
    private val TIME_QUICK_PICKS = listOf(
        TimePick("sat_morning", "mobile.wizard.time.sat_morning", listOf(Window(6, "10:30", "13:00"))),
        TimePick("sat_evening", "mobile.wizard.time.sat_evening", listOf(Window(6, "18:00", "21:00"))),
        TimePick("sun_afternoon", "mobile.wizard.time.sun_afternoon", listOf(Window(7, "14:00", "17:00"))),
        TimePick("weekday_evening", "mobile.wizard.time.weekday_evening", listOf(Window(3, "18:30", "21:00")))
    )

    /** A valid 24-hour "HH:mm" value. */
    private val TIME_HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    // ---- Languages ----

    private val LANGUAGE_CATALOG = mapOf(
        "pl" to WizardLanguage("pl", "Polski"),
        "en" to WizardLanguage("en", "English"),
        "de" to WizardLanguage("de", "Deutsch"),
        "ru" to WizardLanguage("ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"),
        "uk" to WizardLanguage("uk", "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430"),
        "be" to WizardLanguage("be", "\u0411\u0435\u043b\u0430\u0440\u0443\u0441\u043a\u0430\u044f"),
        "es" to WizardLanguage("es", "Espa\u00f1ol"),
        "fr" to WizardLanguage("fr", "Fran\u00e7ais"),
        "pt" to WizardLanguage("pt", "Portugu\u00eas"),
        "it" to WizardLanguage("it", "Italiano"),
        "vi" to WizardLanguage("vi", "Ti\u1ebfng Vi\u1ec7t")
    )

    val LANGUAGE_SETS = WizardLanguageSets(
        "PL",
        "warsaw",
        "PLN",
        listOf("pl", "en"),
        listOf("pl", "en", "uk", "be", "ru"),
        listOf("pl", "en", "de", "ru", "uk", "be"),
        listOf("pl", "en", "de", "ru", "uk", "be", "es", "fr", "pt", "it", "vi"),
        listOf("pl", "en", "de", "ru", "uk", "be", "es", "fr", "pt", "it", "vi")
    )

    /**
     * Object properties initialize from top to bottom, so LANGUAGE_SETS must stay declared above
     * these derived lists.
     */
    val LANGUAGES = languagesFor(LANGUAGE_SETS.event)
    /** Extended languages not already in the main event list. */
    val MORE_LANGUAGES = languagesFor(LANGUAGE_SETS.extendedEvent.filterNot { it in LANGUAGE_SETS.event })
    val ALL_LANGUAGES = LANGUAGES + MORE_LANGUAGES
    val LANGUAGE_CODES = ALL_LANGUAGES.map { it.code }.toSet()

    /** Free-text language names mapped to their codes. */
    private val LANGUAGE_ALIASES = mapOf(
        "polish" to "pl", "polski" to "pl",
        "english" to "en",
        "spanish" to "es", "espa\u00f1ol" to "es", "espanol" to "es",
        "french" to "fr", "fran\u00e7ais" to "fr", "francais" to "fr",
        "german" to "de", "deutsch" to "de",
        "portuguese" to "pt", "portugu\u00eas" to "pt",
        "italian" to "it", "italiano" to "it",
        "vietnamese" to "vi", "ti\u1ebfng vi\u1ec7t" to "vi", "tieng viet" to "vi",
        "hindi" to "hi",
        "arabic" to "ar",
        "russian" to "ru",
        "ukrainian" to "uk", "\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430" to "uk",
        "belarusian" to "be", "\u0431\u0435\u043b\u0430\u0440\u0443\u0441\u043a\u0430\u044f" to "be"
    )

    // ---- Costs ----

    val ALL_COST_PICKS = listOf(
        CostPick("free", "mobile.invitations.cost.free", "mobile.wizard.cost.free_hint"),
        CostPick("pay_own", "mobile.invitations.cost.pay_own", "mobile.wizard.cost.pay_own_hint"),
        CostPick("complimentary", "mobile.invitations.cost.complimentary", "mobile.wizard.cost.complimentary_hint"),
        CostPick("sponsored", "mobile.invitations.cost.sponsored", "mobile.wizard.cost.sponsored_hint"),
        CostPick("host_priced", "mobile.invitations.cost.host_priced", "mobile.wizard.cost.host_priced_hint")
    )
    private val HIDDEN_COST_VALUES = setOf("sponsored")
    /** Cost options the host can pick. */
    val COST_PICKS = ALL_COST_PICKS.filter { it.value !in HIDDEN_COST_VALUES }
    /** Values no longer offered but still accepted. */
    private val RETIRED_COST_VALUES = setOf("tbd_host")
    /**
     * This accepted set is wider than the picker: it also holds the hidden sponsored value and the
     * retired tbd_host value, so stored events that use them still validate.
     */
    val COST_VALUES = ALL_COST_PICKS.map { it.value }.toSet() + RETIRED_COST_VALUES

    /**
     * Same Saturday 10:30–13:00 window as the sat_morning quick pick, with weekday 6 meaning
     * Saturday when Monday is 1.
     */
    val DEFAULT_TIME_WINDOW = Window(6, "10:30", "13:00")

    /** User-facing descriptions have a guard against placeholder or throwaway copy. */
    fun hasGuestFacingDescription(description: String?): Boolean {
        // Null and whitespace-only input both become an empty string and fail the length check.
        // Trimming also means a padded copy of the starter text is still rejected.
        val text = (description ?: "").trim()
        return text.length >= MINIMUM_PUBLISH_DESCRIPTION_LENGTH &&
            text != STARTER_DESCRIPTION_PLACEHOLDER
    }

    /** A short description without an activity or theme is not specific enough. */
    fun descriptionNeedsActivityThemeSpecificity(
        description: String?,
        activityId: String? = null,
        theme: String? = null
    ): Boolean {
        val text = (description ?: "").trim()
        val activity = (activityId ?: "").trim()
        val themeId = (theme ?: "").trim()
        // Blank or whitespace-only ids count as absent, just like null.
        val hasNoActivityOrTheme = activity.isEmpty() && themeId.isEmpty()
        // Text that already fails the basic guard returns false here. This check only flags the
        // narrower case of otherwise acceptable copy that is too short to stand without an
        // activity or theme.
        if (!hasGuestFacingDescription(text)) {
            return false
        }
        if (!hasNoActivityOrTheme) {
            return false
        }
        // Example: a 35-character description with no activity and no theme returns true. The same
        // text with any non-blank activityId returns false.
        return text.length < ACTIVITY_THEME_SPECIFICITY_DESCRIPTION_LENGTH
    }

    /**
     * A description is publishable when it has at least 20 trimmed characters, is not the starter
     * text, and either has a non-blank activity or theme or reaches 50 characters. Example: 30
     * characters with no theme gives false, and the same 30 characters with a theme gives true.
     */
    fun hasPublishableDescription(
        description: String?,
        activityId: String? = null,
        theme: String? = null
    ): Boolean =
        hasGuestFacingDescription(description) &&
            !descriptionNeedsActivityThemeSpecificity(description, activityId, theme)

    /** Finite WGS84 coordinate pair, excluding empty and impossible pins. */
    fun finiteCoordPair(lat: Double?, lng: Double?): Pair<Double, Double>? {
        if (lat == null || lng == null) return null
        if (!lat.isFinite() || !lng.isFinite()) return null
        // The bounds are inclusive, so the poles and the ±180 meridian are still accepted.
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return null
        // An exact 0,0 pair is treated as a pin that was never set, not as a real location.
        if (lat == 0.0 && lng == 0.0) return null
        return lat to lng
    }

    /** Trust coordinates for posted pins and map focus only on exact geocode matches. */
    fun exactPinCoords(lat: Double?, lng: Double?, geoConfidence: String?): Pair<Double, Double>? {
        // The level is trimmed and lowercased, so " EXACT " passes. Null or any other level
        // returns null without looking at the coordinates.
        val confidence = (geoConfidence ?: "").trim().lowercase()
        if (confidence != "exact") return null
        return finiteCoordPair(lat, lng)
    }

    /**
     * Heuristic check whether a place name looks like a street address.
     */
    fun looksLikeStreetAddress(name: String?): Boolean {
        val text = (name ?: "").trim()
        if (text.isEmpty()) return false
        // These optional unit words let a trailing part such as "m. 4", "lok 2" or "apt 7b" follow
        // the house number.
        val unit = "m\\.?|lok\\.?|lokal|mieszk\\.?|mieszkanie|apt\\.?|apartment"
        val street = "ul\\.|al\\.|pl\\.|aleja|ulica|plac"
        val houseNo = "\\d+[a-zA-Z]?"
        // The street prefix is optional. A match needs two or more letters, spaces, dots,
        // apostrophes or hyphens, then whitespace, a house number with an optional letter, an
        // optional "/number" and an optional unit. Example: "ul. Polna 12a/3, m. 4" matches, and
        // so does "Studio 5".
        val streetRe = Regex(
            "^($street)?" +
            "\\s*[\\p{L}\\s.'-]{2,}" + "\\s+" + houseNo +
            "(/$houseNo)?" +
            "(\\s*,?\\s*($unit)\\s*\\d+[a-zA-Z]?)?$",
            RegexOption.IGNORE_CASE,
        )
        // matches must cover the whole trimmed string, so extra text before or after the address
        // makes it fail.
        return streetRe.matches(text)
    }

    /**
     * Returns -1 when no step has the key. Passing that to clampStepIndex gives 0.
     */
    fun stepIndex(key: String, steps: List<Step> = STEPS): Int =
        steps.indexOfFirst { it.key == key }

    /**
     * Needs a non-empty list, because with no steps the upper bound is -1 and coerceIn throws
     * IllegalArgumentException. Example with seven steps: 9 becomes 6 and -1 becomes 0.
     */
    fun clampStepIndex(index: Int, steps: List<Step> = STEPS): Int =
        index.coerceIn(0, steps.size - 1)

    fun stepAt(index: Int, steps: List<Step> = STEPS): Step =
        steps[clampStepIndex(index, steps)]

    /**
     * Because of clamping, any index at or past the last step counts as Review (for example 10
     * gives true), while negative indexes map to step 0.
     */
    fun isReviewStep(index: Int, steps: List<Step> = STEPS): Boolean =
        clampStepIndex(index, steps) == steps.size - 1

    /** Format a clock choice as the wizard's HH:mm. */
    fun formatPickedTime(hour: Int, minute: Int): String =
        HHMM.format(LocalTime.of(hour, minute))

    /**
     * Uses the same zone as windowFromEventTimes, so wall-clock fields taken from both can be
     * compared directly.
     */
    fun warsawNow(): ZonedDateTime = ZonedDateTime.now(ZoneId.of(DEFAULT_TIMEZONE))

    /** Derive a fixed occurrence's Warsaw wall-clock fields from ISO datetimes. */
    fun windowFromEventTimes(startsAt: String?, endsAt: String?): Window? {
        val zone = ZoneId.of(DEFAULT_TIMEZONE)
        // A missing or unparseable start gives no window at all, while a bad end only falls
        // through to the default end time.
        val start = parseInstantToWarsaw(startsAt, zone) ?: return null
        // Seconds and nanoseconds are dropped so the value matches its HH:mm form, and the end
        // comparison works at minute precision.
        val startTime = start.toLocalTime().withSecond(0).withNano(0)
        val end = parseInstantToWarsaw(endsAt, zone)
        // An end on a different Warsaw date, such as after midnight, is ignored.
        val sameDayEnd = end?.takeIf { it.toLocalDate() == start.toLocalDate() }
        // The real end is used only if it is later than the start. If not, the code tries start
        // plus two hours, but only when that does not wrap past midnight. Otherwise it uses 23:59.
        // Example: a start of 22:30 gives 00:30, which is not later than 22:30, so the end becomes
        // 23:59. A start of 19:00 with no end gives 21:00.
        val endTime = sameDayEnd?.toLocalTime()?.withSecond(0)?.withNano(0)
            ?.takeIf { it > startTime }
            ?: startTime.plusHours(2).takeIf { it > startTime }
            ?: LocalTime.of(23, 59)
        // DayOfWeek.value runs from Monday = 1 to Sunday = 7, matching the quick-pick weekdays.
        // date is the ISO yyyy-MM-dd form of the start date in Warsaw.
        return Window(
            dow = start.dayOfWeek.value,
            start = HHMM.format(startTime),
            end = HHMM.format(endTime),
            date = start.toLocalDate().toString(),
        )
    }

    /** Parses an ISO instant or an ISO date-time with offset into the given zone. */
    private fun parseInstantToWarsaw(value: String?, warsaw: ZoneId): ZonedDateTime? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        runCatching { Instant.parse(raw) }.getOrNull()?.atZone(warsaw)?.let { return it }
        runCatching { OffsetDateTime.parse(raw).toInstant().atZone(warsaw) }.getOrNull()?.let { return it }
        return null
    }

    fun effectiveTimeWindows(source: Source?): List<Window> {
        source?.timeWindows?.takeIf { it.isNotEmpty() }?.let { return it }
        return listOfNotNull(
            windowFromEventTimes(source?.eventStartsAt, source?.eventEndsAt)
        )
    }

    fun hasConcreteDateTime(source: Source?, now: ZonedDateTime = warsawNow()): Boolean {
        val raw = effectiveTimeWindows(source)
        if (raw.isEmpty()) return false
        val windows = normalizeTimeWindows(raw, now)
        if (windows.any { it.date.isNullOrBlank() }) return false
        return validateTimeWindows(windows, now)
    }

    fun stepsFor(source: Source?, now: ZonedDateTime = warsawNow()): List<Step> {
        if (source != null && !source.viewerIsOwner) {
            return STEPS
                .filterNot { OWNER_ONLY_STEP_KEYS.contains(it.key) }
        }
        return STEPS
    }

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
        if (source?.status?.trim()?.lowercase() != "published") return false
        if (source.locationNoFixedVenue) return false
        return !source.locationName.isNullOrBlank()
    }

    fun locationIsLocked(source: Source?): Boolean {
        return source?.status?.trim()?.lowercase() == "published"
    }

    fun costIsLocked(source: Source?): Boolean {
        val guests = source?.activeGuestCount ?: 0
        return guests > 0 || source?.hasUpcomingEncounter == true
    }

    fun prefilledStepKeys(source: Source?, now: ZonedDateTime = warsawNow()): Set<String> {
        val set = LinkedHashSet<String>()
        if (hasFixedLocation(source)) set.add("location")
        if (hasConcreteDateTime(source, now)) set.add("time")
        return set
    }

    fun ideaPlanningStartStep(source: Source?): String {
        val prefilled = prefilledStepKeys(source)
        if (!prefilled.contains("location")) return "location"
        if (!prefilled.contains("time")) return "time"
        return "audience"
    }

    fun firstOpenStepIndex(steps: List<Step>, skipKeys: Set<String>): Int {
        return skipForward(0, steps, skipKeys)
    }

    fun nextStepIndexSkipping(index: Int, steps: List<Step>, skipKeys: Set<String>): Int {
        return skipForward(clampStepIndex(index, steps) + 1, steps, skipKeys)
    }

    private fun skipForward(start: Int, steps: List<Step>, skipKeys: Set<String>): Int {
        val last = steps.size - 1
        var i = max(0, start)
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
        if (windows.isEmpty()) return null
        return HeaderWindow(windows[0], windows.size - 1)
    }

    fun matchTimeQuickPick(windows: List<Window>): String? {
        if (windows.size != 1) return null
        val only = windows[0]
        if (!only.date.isNullOrBlank()) return null
        return TIME_QUICK_PICKS.find { pick ->
            pick.windows.size == 1 &&
                pick.windows[0].dow == clampDow(only.dow) &&
                pick.windows[0].start == only.start.trim() &&
                pick.windows[0].end == only.end.trim()
        }?.id
    }

    fun clampDow(value: Int): Int = value.coerceIn(1, 7)

    fun validateTimeWindows(windows: List<Window>, now: ZonedDateTime = warsawNow()): Boolean {
        return timeWindowsProblem(windows, now) == null
    }

    fun timeWindowsProblem(windows: List<Window>, now: ZonedDateTime = warsawNow()): TimeProblem? {
        if (windows.isEmpty()) return TimeProblem.EMPTY
        val today = now.toLocalDate()
        val nowTime = LocalTime.of(now.hour, now.minute)
        val seen = LinkedHashSet<String>()
        for (pick in windows) {
            val start = pick.start.trim()
            val end = pick.end.trim()
            val pinned = !pick.date.isNullOrBlank()
            val validRange = end > start || (pinned && end != start)
            if (!TIME_HHMM.matches(start) || !TIME_HHMM.matches(end) || !validRange) {
                return TimeProblem.INVALID_RANGE
            }
            val datePart = pick.date?.trim().takeIf { !it.isNullOrEmpty() } ?: continue
            val parsed = runCatching { LocalDate.parse(datePart) }.getOrNull()
                ?: return TimeProblem.BAD_DATE
            if (parsed.isAfter(today)) {
                // future date – fine
            } else if (parsed == today) {
                val nowHHMM = HHMM.format(nowTime)
                if (start <= nowHHMM) return TimeProblem.PAST
            } else {
                return TimeProblem.PAST
            }
            val key = "$datePart:$start:$end"
            if (!seen.add(key)) return TimeProblem.DUPLICATE
        }
        return null
    }

    private fun languagesFor(codes: List<String>): List<WizardLanguage> {
        return codes.map { LANGUAGE_CATALOG.getValue(it) }
    }

    fun languageGroups(used: List<String> = emptyList(), selected: List<String> = emptyList()): LanguageGroups {
        val sticky = (normalizeLanguageCodes(used) + normalizeLanguageCodes(selected)).toSet()
        val common = LANGUAGES + MORE_LANGUAGES.filter { sticky.contains(it.code) }
        val more = MORE_LANGUAGES.filterNot { sticky.contains(it.code) }
        return LanguageGroups(common, more)
    }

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
        return ALL_LANGUAGES.map { it.code }.filter { seen.contains(it) }
    }

    /*
     * Holds the rules the event wizard applies to its draft: the language catalog and toggling, the
     * offered cost models, party size bounds, visibility and gender normalization, and the handling of
     * dated and weekly time windows. The draft is a value object, and every apply function returns an
     * edited copy of it. Time logic takes a `now` that defaults to `warsawNow()`, so callers and tests
     * can pin the clock. `seedDraft` ties the pieces together by normalizing the source's windows,
     * rolling lapsed ones forward and filling every draft field through these same helpers.
     */
    /**
     * The pure rules behind the event wizard: language and cost choices, party size, time windows
     * and the seeded draft.
     */
    /** Adds or removes one language code; an unknown code only normalizes the list. The result
     *  follows the order of [ALL_LANGUAGES]. */
    fun toggleLanguage(codes: List<String>, code: String): List<String> {
        // The input is trimmed and lowercased before lookup. A code absent from LANGUAGE_CODES
        // leaves the selection unchanged apart from normalization.
        val value = code.trim().lowercase()
        if (value !in LANGUAGE_CODES) return normalizeLanguageCodes(codes)
        val current = normalizeLanguageCodes(codes).toMutableSet()
        // `remove` returns false when the code was not selected, and only then is it added. This
        // makes one call a toggle.
        if (!current.remove(value)) current.add(value)
        // The list is rebuilt in catalog order from a set, so duplicates disappear. For example,
        // ["en"] toggled with "pl" gives ["pl", "en"].
        return ALL_LANGUAGES.map { it.code }.filter { it in current }
    }

    fun automaticLanguageManagementSelected(draft: Draft): Boolean =
        draft.automaticLanguageManagement

    /** Flips automatic language management and normalizes the chosen languages. */
    fun applyAutomaticLanguageManagement(draft: Draft): Draft {
        // The language list is kept in both directions, not cleared, so manual picks survive a
        // switch to automatic and back.
        val nextValue = !draft.automaticLanguageManagement
        return draft.copy(
            languages = normalizeLanguageCodes(draft.languages),
            automaticLanguageManagement = nextValue,
        )
    }

    /** A manual chip choice is the opposite state of automatic management. */
    fun applyLanguagePick(draft: Draft, code: String): Draft = draft.copy(
        languages = toggleLanguage(draft.languages, code), automaticLanguageManagement = false,
    )

    fun costNeedsNewChoice(draft: Draft): Boolean {
        // A locked cost is never asked for again, even if it holds a hidden value.
        if (draft.costLocked) return false
        val value = draft.costModel.trim().lowercase()
        // For example, " Sponsored " becomes "sponsored", which is hidden, so the user must pick again.
        return value in HIDDEN_COST_VALUES
    }
    /**
     * Returns the stored spelling of a matching accepted value, or "pay_own" for null, blank
     * or unknown input. For example, "SPONSORED " gives "sponsored" and "ask" gives "pay_own".
     */
    fun normalizeCostModel(value: String?): String = COST_VALUES.firstOrNull { it == value?.trim()?.lowercase() } ?: "pay_own"
    fun applyCostModelPick(draft: Draft, nextModel: String?): Draft = draft.copy(costModel = normalizeCostModel(nextModel))

    /** Only "private" survives; everything else is public. */
    fun normalizeVisibility(value: String?): String {
        // Null and blank values both fall through to "public".
        val trimmed = value?.trim()?.lowercase()
        return if (trimmed == "private") "private" else "public"
    }

    /** Only the two gender filters pass; anything else means no preference. */
    fun normalizeGenderPreference(value: String?): String? = when (value) {
        "women_only", "men_only" -> value
        else -> null
    }

    /** capacity 2…8; minCapacity 2…capacity. */
    fun clampPartySize(minCapacity: Int?, capacity: Int?): PartySize {
        // Capacity is clamped first because it bounds the minimum. For example, (5, 3) gives
        // capacity 3 and minimum 3, (1, 10) gives (2, 8), and (null, null) gives (2, 2).
        val nextCapacity = (capacity ?: PARTY_SIZE_MIN).coerceIn(PARTY_SIZE_MIN, PARTY_SIZE_MAX)
        val nextMin = (minCapacity ?: PARTY_SIZE_MIN).coerceIn(PARTY_SIZE_MIN, nextCapacity)
        return PartySize(nextMin, nextCapacity)
    }

    /** Toggles one window between one-time and weekly: a dated window drops its date and keeps it
     *  as `restoreDate`; an undated one gets its restore date back while that is still valid, else
     *  the next occurrence of its weekday that hasn't started yet. */
    fun toggleWindowWeekly(w: Window, now: ZonedDateTime = warsawNow()): Window {
        // A blank date counts as undated, the same as null.
        val datedDate = w.date?.trim()?.takeIf(String::isNotEmpty)
        if (datedDate != null) {
            // The original date text is kept verbatim so a later toggle can restore it.
            return w.copy(date = null, restoreDate = datedDate)
        }
        val targetDow = clampDow(w.dow)
        val restoredText = w.restoreDate?.trim().orEmpty()
        // An empty or unparsable restoreDate fails the parse and skips straight to the
        // next-weekday search.
        runCatching { LocalDate.parse(restoredText) }.getOrNull()?.let { restored ->
            val restoredWindow = w.copy(date = restoredText)
            if (timeWindowsProblem(listOf(restoredWindow), now) == null) {
                // The restored date decides the weekday, overriding whatever dow the weekly row
                // held.
                return restoredWindow.copy(dow = restored.dayOfWeek.value, restoreDate = null)
            }
        }
        var target = now.toLocalDate()
        // Walks forward from today, up to six days, to the first day whose ISO weekday (Monday 1 …
        // Sunday 7) matches.
        while (target.dayOfWeek.value != targetDow) target = target.plusDays(1)
        val startTime = w.start.trim()
        // When today matches but the start is at or before the current minute, the next week is
        // used. At 19:00, a window on today's weekday starting at "18:00" goes seven days ahead.
        // An empty start keeps today.
        if (target == now.toLocalDate() && startTime.isNotEmpty() && startTime <= HHMM.format(now.toLocalTime())) {
            target = target.plusDays(7)
        }
        return w.copy(dow = targetDow, date = target.toString(), restoreDate = null)
    }

    /** Moves every dated window whose start has passed to today (when its start time is still
     *  ahead) or to tomorrow; future windows stay as they are. */
    fun rollLapsedTimeWindows(windows: List<Window>, now: ZonedDateTime = warsawNow()): List<Window> {
        // The clock is read once, so every window in the list is judged against the same moment.
        val today = now.toLocalDate(); val currentTime = HHMM.format(now.toLocalTime())
        return windows.map { rawWindow ->
            var window = rawWindow
            // An unparsable date is treated as undated, and such a window is returned unchanged.
            val dated = window.date?.trim()?.takeIf(String::isNotEmpty)?.let { raw ->
                runCatching { LocalDate.parse(raw) }.getOrNull()
            }
            val startTime = window.start.trim()
            // Only dated windows with a start, dated today or earlier, are candidates. Future
            // dates pass through untouched.
            if (dated != null && startTime.isNotEmpty() && !dated.isAfter(today)) {
                if (dated == today && startTime > currentTime) return@map window
                // A past window lands today if its start time is still ahead, else tomorrow. At
                // 14:00, a "16:00" start moves to today and a "10:00" start moves to tomorrow. End
                // and timezone are kept.
                val landing = if (startTime > currentTime) today else today.plusDays(1)
                window = window.copy(dow = landing.dayOfWeek.value, date = landing.toString())
            }
            window
        }
    }

    /** The default window: [DEFAULT_TIME_WINDOW]'s times, dated today while its start is still
     *  ahead, else tomorrow. */
    fun defaultDateTimeWindow(now: ZonedDateTime = warsawNow()): Window {
        // At exactly 10:30 the comparison is false, so the window is dated tomorrow.
        val startsToday = HHMM.format(now.toLocalTime()) < DEFAULT_TIME_WINDOW.start
        val date = if (startsToday) now.toLocalDate() else now.toLocalDate().plusDays(1)
        return Window(
            date.dayOfWeek.value,
            DEFAULT_TIME_WINDOW.start,
            DEFAULT_TIME_WINDOW.end,
            date.toString(),
        )
    }

    /** Appends an empty window with the last window's weekday and timezone. */
    fun addTimeWindow(windows: List<Window>): List<Window> {
        // An empty list borrows DEFAULT_TIME_WINDOW's weekday and timezone. The new row has empty
        // times and is built without a date.
        val template = windows.lastOrNull() ?: DEFAULT_TIME_WINDOW
        return windows + Window(clampDow(template.dow), "", "", timezone = template.timezone)
    }

    /** Trims every window, takes the weekday from a valid date and falls back to Warsaw time;
     *  no windows at all give the default window. */
    fun normalizeTimeWindows(windows: List<Window>?, now: ZonedDateTime = warsawNow()): List<Window> {
        val list = windows ?: emptyList()
        // Both null and empty input yield one dated default window.
        if (list.isEmpty()) return listOf(defaultDateTimeWindow(now))
        return list.map { window ->
            val datedDate = window.date?.trim()?.takeIf(String::isNotEmpty)?.let { raw ->
                runCatching { LocalDate.parse(raw) }.getOrNull()
            }
            // A blank timezone falls back to "Europe/Warsaw".
            val timezone = window.timezone.trim().ifBlank { "Europe/Warsaw" }
            // A parsable date overrides dow and is re-emitted in ISO form. A window whose date
            // fails to parse is rebuilt without the date argument and gets a clamped weekday.
            if (datedDate != null) Window(datedDate.dayOfWeek.value, window.start.trim(), window.end.trim(),
                datedDate.toString(), timezone)
            else Window(clampDow(window.dow), window.start.trim(), window.end.trim(), timezone = timezone)
        }
    }

    /** Builds the wizard's draft from an existing event, or a blank one when there is none. */
    fun seedDraft(source: Source?, now: ZonedDateTime = warsawNow()): Draft {
        val size = clampPartySize(source?.minCapacity, source?.capacity)
        val seededWindows = normalizeTimeWindows(effectiveTimeWindows(source), now)
        // Only an existing source with no windows counts as blank. A null source takes the
        // normalized path.
        val blankWindows = source != null && effectiveTimeWindows(source).isEmpty()
        // A source without windows gets one dated row with empty times.
        val timeWindows = if (blankWindows) {
            listOf(defaultDateTimeWindow(now).copy(start = "", end = ""))
        } else {
            // Non-blank windows are rolled so the draft never opens on an already started slot.
            rollLapsedTimeWindows(seededWindows, now)
        }
        val rolled = rollLapsedTimeWindows(seededWindows, now)
        // Compares each date before and after rolling. `map` keeps the length, so zip pairs each
        // window with itself, and a null date compares as "".
        val datesRolled = rolled.zip(seededWindows).any { (a, b) -> (a.date ?: "") != (b.date ?: "") }
        val locationLocked = locationIsLocked(source)
        val costLocked = costIsLocked(source)
        val noFixedVenue = source?.locationNoFixedVenue == true
        // Hiding the place blanks the name and district, but the coordinates are dropped only when
        // there is no fixed venue.
        val hidePlace = isServerSeedPlace(source) || noFixedVenue
        val locationName = if (hidePlace) "" else source?.locationName?.trim().orEmpty()
        val locationDistrict = if (hidePlace) "" else source?.locationDistrict?.trim().orEmpty()
        val lat = if (noFixedVenue) null else source?.locationLat
        val lng = if (noFixedVenue) null else source?.locationLng
        // Whole prices are shown without a decimal part.
        val price = source?.pricePln?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }.orEmpty()
        // Arguments are positional, so their order must match the Draft constructor exactly. A
        // source without languages starts with automatic language management switched on.
        return Draft(
            timeWindows,
            now,
            locationName,
            locationDistrict,
            false,
            lat,
            lng,
            hasPublishedSavedPlace(source),
            locationLocked,
            costLocked,
            datesRolled,
            normalizeGenderPreference(source?.genderPreference),
            size.minCapacity,
            size.capacity,
            normalizeVisibility(source?.visibility),
            normalizeLanguageCodes(source?.languages),
            normalizeLanguageCodes(source?.languages).isEmpty(),
            normalizeCostModel(source?.costModel),
            price,
            source?.costNote.orEmpty(),
            source?.sponsorName.orEmpty(),
            source?.timeNote.orEmpty(),
            source?.locationNote.orEmpty(),
            source?.title?.trim().orEmpty(),
            source?.description?.trim().orEmpty(),
            source?.activityId,
            source?.theme,
        )
    }

    /*
     * Gates a multi-step event editing wizard. canAdvance judges whether a step's draft values are
     * complete enough to move on. stepIsDirty compares a draft with one reseeded from the source, and
     * stepMutations turns a dirty step into update mutations. pendingStepKeys walks the steps from
     * stepsFor, skips review and keeps the dirty ones; the dismiss and close-prompt checks build on
     * that list. Dirtiness always reseeds via seedDraft, so the same draft can change status if the
     * source or the clock moves.
     */
    // This part holds the checks that decide whether a wizard step can advance, whether a step has
    // unsaved changes, which steps are pending, and which mutations a step produces. The members below
    // are declared elsewhere in the object:
    //   fun finiteCoordPair(lat: Double?, lng: Double?): Pair<Double, Double>?
    //   fun warsawNow(): ZonedDateTime
    //   fun effectiveTimeWindows(source: Source?): List<Window>
    //   fun stepsFor(source: Source?, now: ZonedDateTime): List<Step>
    //   fun hasFixedLocation(source: Source): Boolean
    //   fun validateTimeWindows(windows: List<Window>, now: ZonedDateTime): Boolean
    //   fun normalizeLanguageCodes(languages: List<String>): List<String>
    //   fun costNeedsNewChoice(draft: Draft): Boolean
    //   fun normalizeCostModel(value: String): String
    //   fun normalizeVisibility(value: String): String
    //   fun normalizeGenderPreference(value: String): String
    //   fun clampPartySize(minCapacity: Int?, capacity: Int?): PartySize
    //   fun normalizeTimeWindows(list: List<Window>, now: ZonedDateTime = warsawNow()): List<Window>
    //   fun seedDraft(source: Source?, now: ZonedDateTime = warsawNow()): Draft
    //   fun hasPublishableDescription(description: String, activityId: String?, theme: String?): Boolean
    /**
     * Null gives false. The check is true only when the trimmed name equals the fixed placeholder
     * text, there is no venue id, the source is not flagged as having no fixed venue, and there is
     * no finite coordinate pair.
     */
    fun isServerSeedPlace(source: Source?): Boolean {
        if (source == null) return false
        val name = source.locationName.trim()
        return name == "A public place near the host" &&
            source.locationVenueId?.trim().isNullOrEmpty() &&
            !source.locationNoFixedVenue &&
            finiteCoordPair(source.locationLat, source.locationLng) == null
    }

    /**
     * Excludes the server placeholder first, so a placeholder place never counts as a name-only
     * place.
     */
    fun nameOnlyUnpinnedPlace(source: Source?): Boolean {
        if (source == null || isServerSeedPlace(source)) return false
        val name = source.locationName.trim()
        // A source counts as generated when it has a non-blank sourceCityEventId or a non-blank
        // eventStartsAt; only such sources can yield true.
        val fromGenerated = !source.sourceCityEventId?.trim().isNullOrEmpty() ||
            !source.eventStartsAt?.trim().isNullOrEmpty()
        return fromGenerated && name.isNotEmpty() && !source.locationNoFixedVenue && !hasFixedLocation(source)
    }

    /**
     * Zero is rejected along with unparsable input: "0.00" parses to 0.0 and fails, and "" parses
     * to null and fails.
     */
    fun isValidPrice(value: String): Boolean {
        val n = parseOptionalCostPrice(value)
        return n != null && n > 0
    }

    fun parseOptionalCostPrice(pricePln: String?): Double? {
        val trimmed = pricePln?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        // Accepts only unsigned digits with at most one dot and digits after it, so "12.", "-3",
        // "1e2" and "1,5" all give null while ".5" is allowed.
        if (!Regex("""^(?:\d+|\d+\.\d+|\.\d+)$""").matches(trimmed)) return null
        // Up to two decimals: parsed exactly as whole grosze, without going through a float.
        val fraction = if (Regex("""^(?:\d+|\d+\.\d{1,2}|\.\d{1,2})$""").matches(trimmed)) {
            val parts = trimmed.split('.', limit = 2)
            // An empty integer part, as in ".5", becomes "0". A digit string too long for a Long
            // makes the whole parse return null.
            val major = parts[0].ifEmpty { "0" }.toLongOrNull() ?: return null
            if (major !in 0L..100_000L) return null
            // The fraction is padded to two digits, so "12.5" becomes 12 and "50", giving 1250
            // grosze and a result of 12.5.
            val cents = (parts.getOrNull(1) ?: "").padEnd(2, '0').take(2).toLongOrNull() ?: return null
            val grosze = major * 100 + cents
            // Caps the amount at 100,000.00. "100000.01" passes the major check but reaches
            // 10,000,001 grosze and is rejected.
            if (grosze !in 0L..10_000_000L) return null
            grosze / 100.0
        } else {
            // More than two decimals: rounded to the nearest grosz.
            val value = trimmed.toDoubleOrNull() ?: return null
            // The range is checked before rounding: "1.239" gives 123.9, rounds to 124 and returns
            // 1.24, and "99999.999" passes and rounds up to exactly 100000.0.
            if (value < 0.0 || value > 100_000.0) return null
            val rounded = Math.round(value * 100)
            if (rounded !in 0L..10_000_000L) return null
            rounded / 100.0
        }
        return fraction
    }

    /**
     * Unknown step keys never advance. The time step is judged against the draft's seededAt when
     * set, else warsawNow(), so a draft opened earlier is checked against its opening moment.
     */
    fun canAdvance(stepKey: String, draft: Draft): Boolean {
        return when (stepKey) {
            "language" -> draft.automaticLanguageManagement || normalizeLanguageCodes(draft.languages).isNotEmpty()
            "review" ->
                draft.title.trim().isNotEmpty() &&
                    hasPublishableDescription(draft.description, draft.activityId, draft.theme)
            "cost" -> {
                // A locked cost always lets the step advance, whatever the model or price holds.
                if (draft.costLocked) {
                    true
                } else if (costNeedsNewChoice(draft)) {
                    false
                } else {
                    // Only the host_priced model demands a price, and that price must parse and be
                    // above zero.
                    normalizeCostModel(draft.costModel) != "host_priced" || isValidPrice(draft.pricePln)
                }
            }
            "time" -> validateTimeWindows(
                draft.windows,
                draft.seededAt ?: warsawNow(),
            )
            "audience" -> true
            "details" -> draft.title.trim().isNotEmpty()
            "location" -> {
                // A location marked TBD always blocks advancing, even when it is locked.
                if (draft.locationTbd) {
                    false
                } else {
                    // Otherwise, a locked location passes. An unlocked one needs a non-blank name
                    // plus a preserved location, a finite pin, or private visibility.
                    draft.locationLocked ||
                        (draft.locationName.trim().isNotEmpty() &&
                            (
                                draft.locationPreserved ||
                                    finiteCoordPair(draft.locationLat, draft.locationLng) != null ||
                                    normalizeVisibility(draft.visibility) == "private"
                            ))
                }
            }
            else -> false
        }
    }

    /** True exactly when only the map pin blocks advancing: a name is present and every
     * other Location gate passes. */
    fun placeNeedsPin(draft: Draft): Boolean =
        !draft.locationLocked &&
            !draft.locationTbd &&
            draft.locationName.trim().isNotEmpty() &&
            !canAdvance("location", draft)

    /**
     * True when the draft's values for one wizard step differ from the draft seeded
     * from [source]; stepMutations only maps dirty steps.
     */
    fun stepIsDirty(stepKey: String, draft: Draft, source: Source?, now: ZonedDateTime = warsawNow()): Boolean {
        // The comparison baseline is rebuilt from the source on every call with the given now, not
        // cached.
        val seeded = seedDraft(source, now)
        return when (stepKey) {
            "language" -> seeded.languages != normalizeLanguageCodes(draft.languages)

            "audience" -> {
                // A source lacking either capacity bound always makes the audience step dirty.
                if (source == null || source.capacity == null || source.minCapacity == null) {
                    true
                } else {
                    // The comparison runs after clamping, so draft sizes that clamp to the seeded
                    // values count as unchanged.
                    val size = clampPartySize(draft.minCapacity, draft.capacity)
                    !(
                        seeded.minCapacity == size.minCapacity &&
                            seeded.capacity == size.capacity &&
                            seeded.genderPreference == normalizeGenderPreference(draft.genderPreference) &&
                            seeded.visibility == normalizeVisibility(draft.visibility)
                    )
                }
            }

            "details" -> {
                // A seeded description equal to the default prompt text keeps this step dirty even
                // if nothing was edited. A null theme and a blank theme compare as equal.
                !(seeded.title == draft.title.trim() && seeded.description == draft.description.trim() &&
                    seeded.description != "Use the wizard to describe this event." &&
                    (seeded.theme ?: "").trim() == (draft.theme ?: "").trim())
            }

            "location" -> {
                // A locked location is never dirty, and a source with no fixed venue is always
                // dirty.
                if (draft.locationLocked) {
                    false
                } else if (source?.locationNoFixedVenue == true) {
                    true
                } else if (finiteCoordPair(source?.locationLat, source?.locationLng) != null &&
                    (source?.locationGeoConfidence ?: "").trim().lowercase() != "exact" &&
                    finiteCoordPair(draft.locationLat, draft.locationLng) != null &&
                    !draft.locationTbd
                ) {
                    // A stored pin that is not exact, with a draft pin set, always needs confirming.
                    true
                } else {
                    // Text fields are compared trimmed, while latitude and longitude are compared
                    // as exact nullable Double values.
                    !(
                        seeded.locationName == draft.locationName.trim() &&
                            seeded.locationDistrict == draft.locationDistrict.trim() &&
                            seeded.locationTbd == draft.locationTbd &&
                            seeded.locationLat == draft.locationLat &&
                            seeded.locationLng == draft.locationLng &&
                            seeded.locationNote == draft.locationNote.trim()
                        )
                }
            }

            "time" -> {
                // Only the time note is compared trimmed here; the windows are compared after
                // normalizing.
                val timeIsPristine = seeded.timeNote == draft.timeNote.trim()
                val windowsPresent = effectiveTimeWindows(source).isNotEmpty()
                val datesRolledForward = seeded.datesRolledForward
                if (!windowsPresent) {
                    // Without explicit windows on the source, the step always counts as dirty.
                    true
                } else if (datesRolledForward) {
                    true
                } else {
                    // Both sides go through normalizeTimeWindows with its default clock, so
                    // formatting differences alone do not mark the step dirty.
                    val normalized = normalizeTimeWindows(seeded.windows)
                    val windowsPristine = normalized == normalizeTimeWindows(draft.windows)
                    if (windowsPristine && timeIsPristine) {
                        false
                    } else {
                        true
                    }
                }
            }

            "cost" -> {
                // A locked cost is never dirty, so stepMutations emits nothing for it.
                if (draft.costLocked) {
                    false
                } else {
                    val storedRawModel = source?.costModel
                    // No stored, non-blank cost model to anchor a pristine
                    // comparison against: treat this as always-pending, never
                    // a vacuous "pristine".
                    if (storedRawModel == null || storedRawModel.isBlank()) {
                        true
                    } else {
                        val normalizedModel = normalizeCostModel(draft.costModel)
                        val modelChanged = seeded.costModel != normalizedModel
                        val noteChanged = seeded.costNote != draft.costNote.trim()
                        val sponsorChanged = seeded.sponsorName != draft.sponsorName.trim()
                        // A price edit only counts under host_priced; changing the price field
                        // under another model leaves the step clean.
                        val priceChanged = normalizedModel == "host_priced" &&
                            seeded.pricePln != draft.pricePln.trim()
                        modelChanged || noteChanged || sponsorChanged || priceChanged
                    }
                }
            }

            "review" -> false
            else -> false
        }
    }

    /** Every non-review step that is currently dirty (in-progress local state). */
    fun pendingStepKeys(draft: Draft, source: Source?, now: ZonedDateTime = warsawNow()): List<String> =
        stepsFor(source, now).map { it.key }.filter { it != "review" }.filter { stepIsDirty(it, draft, source, now) }

    /** The pending steps that can currently advance. */
    fun pendingStepKeysForDismiss(draft: Draft, source: Source?, now: ZonedDateTime = warsawNow()): List<String> =
        pendingStepKeys(draft, source, now).filter { key -> canAdvance(key, draft) }

    /** Close-decision rule: only a non-draft event with changes since opening and pending steps prompts. */
    fun closeNeedsUnsavedPrompt(status: String?, draft: Draft, opened: Draft?, source: Source?, now: ZonedDateTime = warsawNow()): Boolean {
        // The status is compared trimmed and lowercased. A null, blank or draft status never
        // prompts.
        val normalizedStatus = status?.trim()?.lowercase().orEmpty()
        if (normalizedStatus.isEmpty() || normalizedStatus == "draft") return false
        // A draft equal to the snapshot taken when the wizard opened never prompts. A null
        // snapshot skips this check and falls through to the pending-step test.
        if (opened != null && draft == opened) return false
        return pendingStepKeys(draft, source, now).isNotEmpty()
    }

    /** Maps one dirty step to the mutations it produces. */
    fun stepMutations(stepKey: String, draft: Draft, source: Source?): List<Mutation> {
        // Clean steps yield an empty list. The seed here uses the default clock, so it can differ
        // from a stepIsDirty call made with an explicit now.
        if (!stepIsDirty(stepKey, draft, source)) return emptyList()
        val seeded = seedDraft(source)
        return when (stepKey) {
            "language" -> listOf(Mutation.Languages(normalizeLanguageCodes(draft.languages)))
            "time" -> listOf(Mutation.Time(normalizeTimeWindows(draft.windows), draft.timeNote.trim()))
            "cost" -> {
                val model = normalizeCostModel(draft.costModel)
                val price = draft.pricePln.trim()
                listOf(
                    Mutation.Cost(
                        costModel = model,
                        pricePln = if (model == "host_priced") parseOptionalCostPrice(price) else null,
                        costNote = draft.costNote.trim(),
                        sponsorName = draft.sponsorName.trim(),
                    ),
                )
            }
            "audience" -> {
                // Yields zero, one or two mutations: size and gender go together in one mutation,
                // and visibility goes in another.
                val parties = mutableListOf<Mutation>()
                val size = clampPartySize(draft.minCapacity, draft.capacity)
                if (
                    seeded.minCapacity != size.minCapacity ||
                    seeded.capacity != size.capacity ||
                    seeded.genderPreference != normalizeGenderPreference(draft.genderPreference)
                ) {
                    parties += Mutation.Audience(
                        genderPreference = normalizeGenderPreference(draft.genderPreference),
                        minCapacity = size.minCapacity,
                        capacity = size.capacity,
                    )
                }
                // A visibility change is emitted only when there is no source or the viewer owns
                // it; otherwise the change is dropped.
                if ((source == null || source.viewerIsOwner) && seeded.visibility != normalizeVisibility(draft.visibility)) {
                    parties += Mutation.Visibility(normalizeVisibility(draft.visibility))
                }
                parties
            }
            "details" -> listOf(
                Mutation.Details(draft.title.trim(), draft.description.trim(), (draft.theme ?: "").trim()),
            )
            "location" -> listOf(
                Mutation.Location(
                    name = draft.locationName.trim(),
                    district = draft.locationDistrict.trim(),
                    lat = draft.locationLat,
                    lng = draft.locationLng,
                    locationNote = draft.locationNote.trim(),
                    noFixedVenue = false,
                ),
            )
            else -> emptyList()
        }
    }

    /*
     * Groups the immutable data shapes for the event wizard: a cost choice with its label and hint
     * keys, and the full draft of an event being built.
     */
    /**
     * As a data class, two picks are equal only when value, labelKey and hintKey all match.
     */
    data class CostPick(
        val value: String,
        val labelKey: String,
        val hintKey: String
    )

    /**
     * automaticLanguageManagement defaults from the languages argument, so an empty list gives
     * true; copy(languages = listOf("pl")) keeps the old flag rather than recomputing it.
     */
    data class Draft(
        val windows: List<Window>,
        val seededAt: ZonedDateTime? = null,
        val locationName: String,
        val locationDistrict: String,
        val locationTbd: Boolean = false,
        val locationLat: Double? = null,
        val locationLng: Double? = null,
        val locationPreserved: Boolean = false,
        val locationLocked: Boolean = false,
        val costLocked: Boolean = false,
        val datesRolledForward: Boolean = false,
        val genderPreference: String?,
        val minCapacity: Int,
        val capacity: Int,
        val visibility: String,
        val languages: List<String>,
        val automaticLanguageManagement: Boolean = languages.isEmpty(),
        val costModel: String,
        val pricePln: String,
        val costNote: String = "",
        val sponsorName: String = "",
        val timeNote: String = "",
        val locationNote: String = "",
        val title: String = "",
        val description: String = "",
        val activityId: String? = null,
        val theme: String? = null
    )

    /*
     * Plain immutable value types nested under EventWizard. They hold data only and have no behaviour
     * beyond the equality, hashCode and copy that Kotlin data classes generate.
     */
    // Nested value types for the event wizard: header windows, language groups, the Mutation
    // variants, and party size.
    data class PartySize(val minCapacity: Int, val capacity: Int)

    data class HeaderWindow(val window: Window, val extraCount: Int)

    /**
     * Being sealed, every subtype is declared here, so a when over a Mutation can be exhaustive
     * without an else branch, and adding a variant makes such whens handle it.
     */
    sealed class Mutation {
        /**
         * pricePln is nullable, so a Cost can state its model and note without any price.
         */
        data class Cost(
            val costModel: String,
            val pricePln: Double?,
            val costNote: String,
            val sponsorName: String,
        ) : Mutation()

        data class Details(val title: String, val description: String, val theme: String = "") : Mutation()

        data class Time(val windows: List<Window>, val timeNote: String = "") : Mutation()

        /**
         * Coordinates default to null and noFixedVenue to false, so a Location built from name and
         * district alone carries no position.
         */
        data class Location(
            val name: String,
            val district: String,
            val lat: Double? = null,
            val lng: Double? = null,
            val locationNote: String = "",
            val noFixedVenue: Boolean = false,
        ) : Mutation()

        data class Audience(
            val genderPreference: String?,
            // Party range [minCapacity, capacity].
            val minCapacity: Int,
            val capacity: Int,
        ) : Mutation()

        data class Visibility(val visibility: String) : Mutation()

        data class Languages(val codes: List<String>) : Mutation()
    }

    data class LanguageGroups(val primary: List<WizardLanguage>, val more: List<WizardLanguage>)

    /*
     * Holds one event's settings as an immutable value type, nested in an otherwise empty class and
     * referenced as EventWizard.Source.
     */
    /**
     * Has no members of its own, and Source is nested rather than inner, so building one needs no
     * EventWizard instance.
     */
    /**
     * Data class, so equality, hashCode and copy cover every property; the twelve parameters
     * without defaults, including nullable ones like capacity and pricePln, must always be passed,
     * even as explicit null, while viewerIsOwner alone defaults to true.
     */
    data class Source(
            val id: String,
            val version: Int,
            val timeWindows: List<Window>,
            val locationName: String,
            val locationDistrict: String,
            val locationNoFixedVenue: Boolean = false,
            val locationVenueId: String? = null,
            val locationLat: Double? = null,
            val locationLng: Double? = null,
            val locationGeoConfidence: String? = null,
            val genderPreference: String?,
            val minCapacity: Int?,
            val capacity: Int?,
            val visibility: String?,
            val languages: List<String>,
            val costModel: String?,
            val pricePln: Double?,
            val costNote: String = "",
            val sponsorName: String = "",
            val timeNote: String = "",
            val locationNote: String = "",
            val title: String = "",
            val description: String = "",
            val activityId: String? = null,
            val theme: String? = null,
            val eventStartsAt: String? = null,
            val eventEndsAt: String? = null,
            val sourceCityEventId: String? = null,
            val status: String? = null,
            val viewerIsOwner: Boolean = true,
            val activeGuestCount: Int? = null,
            val hasUpcomingEncounter: Boolean? = null,
    )

    /*
     * Holds behavior-free data: steps, time picks that group windows, kinds of time problems and
     * language sets, all nested in one singleton namespace.
     */
    data class Step(val key: String, val titleKey: String, val hintKey: String)

    data class TimePick(val id: String, val labelKey: String, val windows: List<Window>)

    enum class TimeProblem {
        EMPTY,
        INVALID_RANGE,
        BAD_DATE,
        PAST,
        DUPLICATE,
    }

    /**
     * Start and end are plain strings, so nothing here checks their format or order; omitted
     * arguments leave both dates null and the zone Europe/Warsaw.
     */
    data class Window(
        val dow: Int,
        val start: String,
        val end: String,
        val date: String? = null,
        val timezone: String = "Europe/Warsaw",
        val restoreDate: String? = null,
    )

    data class WizardLanguage(val code: String, val native: String)

    data class WizardLanguageSets(
        val country: String,
        val city: String,
        val currency: String,
        val primary: List<String>,
        val interfaceLanguages: List<String>,
        val event: List<String>,
        val extendedEvent: List<String>,
        val broadEvent: List<String>,
    )
}
