/*
 * Holds the rules the event wizard applies to its draft: the language catalog and toggling, the
 * offered cost models, party size bounds, visibility and gender normalization, and the handling of
 * dated and weekly time windows. The draft is a value object, and every apply function returns an
 * edited copy of it. Time logic takes a `now` that defaults to `warsawNow()`, so callers and tests
 * can pin the clock. `seedDraft` ties the pieces together by normalizing the source's windows,
 * rolling lapsed ones forward and filling every draft field through these same helpers.
 */
package com.peldanor.sponic.model

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * The pure rules behind the event wizard: language and cost choices, party size, time windows
 * and the seeded draft.
 */
object EventWizard {

    /**
     * Times are compared as zero-padded 24-hour strings, so "09:30" < "18:00" orders correctly.
     * This holds only while stored starts use the same HH:mm form.
     */
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

    /** Every language the wizard offers: code, flag, Slovak name and short tag. */
    private val ALL_LANGUAGES = listOf(
        "sk" to ("🇸🇰" to "Slovenčina" to "SK"), "cs" to ("🇨🇿" to "Čeština" to "CZ"), "en" to ("🇬🇧" to "Angličtina" to "UK"),
        "de" to ("🇩🇪" to "Nemčina" to "DE"), "fr" to ("🇫🇷" to "Francúzština" to "FR"), "es" to ("🇪🇸" to "Španielčina" to "ES"),
        "pt" to ("🇵🇹" to "Portugalčina" to "PT"), "pt-BR" to ("🇧🇷" to "Brazílska portugalčina" to "BR"), "it" to ("🇮🇹" to "Taliančina" to "IT"), "nl" to ("🇳🇱" to "Holandčina" to "NL"),
        "el" to ("🇬🇷" to "Gréčtina" to "GR"), "zh" to ("🇨🇳" to "Čínština" to "中文"), "zh-TW" to ("🇹🇼" to "Tradičná čínština" to "繁體"),
        "hi" to ("🇮🇳" to "Hindčina" to "HI"), "ur" to ("🇵🇰" to "Urdčina" to "ΑΒ"), "fa" to ("🇮🇷" to "Perzština" to "فا"),
        "he" to ("🇮🇱" to "Hebrejčina" to "HE"), "ar" to ("🇸🇦" to "Arabčina" to "AR"), "uk" to ("🇺🇦" to "Ukrajinčina" to "УК"),
        "ru" to ("🇷🇺" to "Ruština" to "RU"), "pl" to ("🇵🇱" to "Poľština" to "PL"), "ne" to ("🇳🇵" to "Nepálčina" to "NE"),
        "si" to ("🇱🇰" to "Sinhaléza" to "සිං"), "ta" to ("🇮🇳" to "Tamilčina" to "TL"), "te" to ("🇮🇳" to "Telugčina" to "TE"),
        "bn" to ("🇧🇩" to "Bengálčina" to "বাং"), "th" to ("🇹🇭" to "Thajčina" to "TH"), "tl" to ("🇵🇭" to "Filipínčina" to "PH"),
        "id" to ("🇮🇩" to "Indonézčina" to "ID"), "ms" to ("🇲🇾" to "Malajčina" to "MY"), "vi" to ("🇻🇳" to "Vietnamčina" to "VI"),
        "my" to ("🇲🇲" to "Barmčina" to "MY"), "km" to ("🇰🇭" to "Khmérčina" to "KH"), "lo" to ("🇱🇦" to "Laoština" to "LO"),
        "mn" to ("🇲🇳" to "Mongolčina" to "MO"), "tr" to ("🇹🇷" to "Turečtina" to "TR"), "sv" to ("🇸🇪" to "Švédčina" to "SV"),
        "no" to ("🇳🇴" to "Nórčina" to "NO"), "da" to ("🇩🇰" to "Dánčina" to "DA"), "fi" to ("🇫🇮" to "Fínčina" to "FI"),
        "is" to ("🇮🇸" to "Islandčina" to "IS"), "bg" to ("🇧🇬" to "Bulharčina" to "BG"), "..." to ("..." to "Hrvatčina" to "HR"),
        "ca" to ("🏴" to "Katalánčina" to "CA"), "eu" to ("🏴" to "Baskičtina" to "EU"), "gl" to ("🏴" to "Galícijčina" to "GA"),
        "gd" to ("🏴" to "Škótska gaelčina" to "GD"), "ik" to ("🏴" to "Írska gaelčina" to "IR"),
        "cy" to ("🏴" to "Waleština" to "CY"), "br" to ("🏴" to "Bretónčina" to "BR"), "sw" to ("🇰🇪" to "Swahilčina" to "KE"),
        "am" to ("🇪🇹" to "Amharčina" to "አማ"), "yo" to ("🇳🇬" to "Yoruba" to "YO"), "ha" to ("🇳🇬" to "Hausa" to "HA"),
        "ig" to ("🇳🇬" to "Igbo" to "IG"), "zu" to ("🇿🇦" to "Zulu" to "ZU"), "af" to ("🇿🇦" to "Afrikánčina" to "AF"),
        "eo" to ("🌍" to "Esperanto" to "EO"),
    ).map { (res, tail) ->
        val flagName = tail.first.first
        // `to` is left-associative, so "🇸🇰" to "Slovenčina" to "SK" is Pair(Pair(flag, name),
        // tag). That is why the flag is tail.first.first, the name is tail.first.second and the
        // tag is tail.second.
        val name = tail.first.second
        WizardLanguage(res, flagName, name, tail.second)
    }
    /**
     * Used for fast membership checks against the exact code spellings in the catalog.
     */
    private val LANGUAGE_CODES = ALL_LANGUAGES.map { it.code }.toHashSet()

    /**
     * None of these values is in HIDDEN_COST_VALUES, so COST_PICKS below currently keeps all
     * three.
     */
    val ALL_COST_PICKS = listOf(
        CostPick("pay_own", "uhradí si každý svoje, vhodné zadarmo"),
        CostPick("sponsor", "hradí firma, hotovosť k dispozícii"),
        CostPick("donation", "vstupné na mieru, pripíšeme rozdiel"),
    )

    /** Cost models that are not offered; a draft still holding one must pick again. */
    private val HIDDEN_COST_VALUES = setOf(
        "ask", "free", "external",
    )

    /** The cost picks offered: everything but the hidden values. */
    val COST_PICKS: List<CostPick> = ALL_COST_PICKS.filter { it.value !in HIDDEN_COST_VALUES }
    /**
     * Lookup set for normalizeCostModel. Any value outside it collapses to "pay_own".
     */
    private val COST_VALUES = COST_PICKS.map { it.value }.toHashSet()

    /** Default times of a new window. */
    val DEFAULT_TIME_WINDOW = Window(1, "18:00", "21:00")

    /** Adds or removes one language code; an unknown code only normalizes the list. The result
     *  follows the order of [ALL_LANGUAGES]. */
    fun toggleLanguage(codes: List<String>, code: String): List<String> {
        // The input is trimmed and looked up in LANGUAGE_CODES ignoring case, so "SK" finds "sk"
        // and "pt-br" finds "pt-BR". A code absent from LANGUAGE_CODES leaves the selection
        // unchanged apart from normalization.
        val value = code.trim().let { c -> LANGUAGE_CODES.firstOrNull { it.equals(c, ignoreCase = true) } ?: c }
        if (value !in LANGUAGE_CODES) return normalizeLanguageCodes(codes)
        val current = normalizeLanguageCodes(codes).toMutableSet()
        // `remove` returns false when the code was not selected, and only then is it added. This
        // makes one call a toggle.
        if (!current.remove(value)) current.add(value)
        // The list is rebuilt in catalog order from a set, so duplicates disappear. For example,
        // ["en"] toggled with "sk" gives ["sk", "en"].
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
        // For example, " Free " becomes "free", which is hidden, so the user must pick again.
        return value in HIDDEN_COST_VALUES
    }
    /**
     * Returns the stored spelling of a matching offered value, or "pay_own" for null, blank,
     * hidden or unknown input. For example, "SPONSOR " gives "sponsor" and "ask" gives "pay_own".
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
        val nextCapacity = (capacity ?: 2).coerceIn(2, 8)
        val nextMin = (minCapacity ?: 2).coerceIn(2, nextCapacity)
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
        // At exactly 18:00 the comparison is false, so the window is dated tomorrow.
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
        // source without languages starts with automatic language management switched on, and a
        // hidden cost model from the source arrives as "pay_own".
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
}
