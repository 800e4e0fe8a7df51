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

import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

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
        // dateKey is the ISO yyyy-MM-dd form of the start date in Warsaw.
        return Window(
            weekday = start.dayOfWeek.value,
            startTime = HHMM.format(startTime),
            endTime = HHMM.format(endTime),
            dateKey = start.toLocalDate().toString(),
        )
    }
}
