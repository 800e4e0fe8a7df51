/*
 * Turns an optional entry-cost payload into a View for display. view first screens the amounts
 * through usable, then picks FREE, RANGE or AMOUNT. It takes the headline summary from the
 * invitations copy and builds the detail lines from the wizard copy, both through copyText.
 * formatPln, weekdayName and checkedDate render the values that go into those texts, and
 * safeHttpUrl filters the source link. The object holds no mutable state; only the compiled URL
 * regex is shared.
 */
package com.peldanor.sponic.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.floor

/**
 * Venue entry-cost helpers: price formatting and the display summary for an entry-cost payload. The costs are always
 * "free" or "pay your own".
 */
object ExpectedCost {

    enum class Kind { FREE, AMOUNT, RANGE }

    data class View(
        val kind: Kind,
        val amountPln: Double,
        val maxPln: Double?,
        val summary: String,
        val lines: List<String>,
        val sourceUrl: String?,
    )

    /**
     * Null, infinite, NaN and negative values all come back as null, so callers treat them as
     * missing, while 0.0 passes through.
     */
    private fun usable(value: Double?): Double? =
        value?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }

    /** Format a PLN amount: whole numbers without decimals, anything else with two decimals. */
    fun formatPln(value: Double?): String {
        val n = usable(value) ?: return ""
        // For example, 12.0 gives "12" and 12.5 gives "12.50". Values of 1e15 or more skip the
        // Long conversion and take the two-decimal form, and Locale.US keeps the decimal separator
        // a dot.
        return if (n == floor(n) && n < 1e15) n.toLong().toString() else String.format(Locale.US, "%.2f", n)
    }

    /** Localised full weekday name for an ISO weekday (1 = Monday … 7 = Sunday). */
    fun weekdayName(isoDow: Int, locale: Locale): String {
        if (isoDow !in 1..7) return ""
        val name = DayOfWeek.of(isoDow).getDisplayName(TextStyle.FULL_STANDALONE, locale)
        // When the standalone form is blank or just echoes the number back, the FULL form is used
        // instead.
        return if (name.isNotBlank() && name != isoDow.toString()) name
        else DayOfWeek.of(isoDow).getDisplayName(TextStyle.FULL, locale)
    }

    /** A localised "d MMM yyyy" date for a YYYY-MM-DD stamp, or "" when it cannot be parsed. */
    fun checkedDate(ymd: String?, locale: Locale): String {
        val raw = ymd?.trim().orEmpty()
        // The regex has no end anchor, so a stamp followed by a time part still passes and only
        // its first ten characters are parsed. An impossible date such as month 13 passes the
        // regex but fails the parse and returns "".
        if (!Regex("""^\d{4}-\d{2}-\d{2}""").containsMatchIn(raw)) return ""
        val date = runCatching { LocalDate.parse(raw.substring(0, 10)) }.getOrNull() ?: return ""
        // If formatting with the locale pattern throws, the date falls back to a numeric
        // dd.MM.yyyy form.
        return runCatching {
            date.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale))
        }.getOrElse { "%02d.%02d.%04d".format(Locale.ROOT, date.dayOfMonth, date.monthValue, date.year) }
    }

    /**
     * The whole string must match, so any whitespace, quote or angle bracket rejects it; the
     * scheme may be in either case.
     */
    private val httpUrl = Regex("""^https?://[^\s"'<>]+$""", RegexOption.IGNORE_CASE)

    /** Returns the trimmed value when it is an http(s) URL, otherwise null. */
    fun safeHttpUrl(value: String?): String? {
        val candidate = value?.trim().orEmpty()
        return if (candidate.isNotEmpty() && httpUrl.matches(candidate)) candidate else null
    }

    /**
     * Build the display summary for an entry-cost payload. [strings] supply the localised copy
     * (mobile.invitations.cost.*, mobile.wizard.cost.*), with inline English fallbacks. Returns null when there is no
     * usable payload.
     */
    @Suppress("CyclomaticComplexMethod")
    fun view(payload: Payload?, strings: Map<String, String>, locale: Locale): View? {
        val ec = payload ?: return null
        // A payload without a usable amount_pln gives null even when is_free is true.
        val amount = usable(ec.amount_pln) ?: return null
        val maxPln = usable(ec.max_pln)
        val reducedPln = usable(ec.reduced_pln)

        // Amount 0 with max 20 is not free and goes on to become RANGE; amount 0 with max null or
        // 0 is free.
        val isFree = ec.is_free == true || (amount == 0.0 && (maxPln == null || maxPln == 0.0))
        val kind = when {
            isFree -> Kind.FREE
            // RANGE needs max strictly above amount, so amount 15 with max 10 gives AMOUNT 15.
            maxPln != null && maxPln > amount -> Kind.RANGE
            else -> Kind.AMOUNT
        }

        val lines = mutableListOf<String>()
        // Each branch adds its wizard sentence to lines, and its last expression, the invitations
        // text, becomes summary.
        val summary: String = when (kind) {
            Kind.FREE -> {
                lines += copyText(strings, "mobile.wizard.cost.expected_free", fallback = "Entry is free on this day.")
                copyText(strings, "mobile.invitations.cost.expected_free", fallback = "Pay your own · free entry on this day")
            }
            Kind.RANGE -> {
                val mn = formatPln(amount)
                val mx = formatPln(maxPln)
                lines += copyText(
                    strings,
                    "mobile.wizard.cost.expected_range",
                    mapOf("min" to mn, "max" to mx),
                    "Tickets: {min}–{max} PLN per person.",
                )
                copyText(
                    strings,
                    "mobile.invitations.cost.expected_range",
                    mapOf("min" to mn, "max" to mx),
                    "Pay your own · tickets {min}–{max} PLN per person",
                )
            }
            Kind.AMOUNT -> {
                val amt = formatPln(amount)
                lines += copyText(
                    strings,
                    "mobile.wizard.cost.expected_amount",
                    mapOf("amount" to amt),
                    "Entry here: {amount} PLN per person.",
                )
                // The reduced line appears only in AMOUNT and only when strictly below the full
                // price; equal prices add nothing.
                if (reducedPln != null && reducedPln < amount) {
                    lines += copyText(
                        strings,
                        "mobile.wizard.cost.expected_reduced",
                        mapOf("amount" to formatPln(reducedPln)),
                        "Reduced ticket: {amount} PLN.",
                    )
                }
                copyText(
                    strings,
                    "mobile.invitations.cost.expected_amount",
                    mapOf("amount" to amt),
                    "Pay your own · {amount} PLN entry per person",
                )
            }
        }

        // Null entries and numbers outside 1..7 are dropped, but duplicates are kept and will
        // repeat in the joined list.
        val freeDows = (ec.free_dows ?: emptyList()).filterNotNull().filter { it in 1..7 }
        // FREE views skip this line, since entry is already free on every day.
        if (kind != Kind.FREE && freeDows.isNotEmpty()) {
            val days = freeDows.map { weekdayName(it, locale) }.filter { it.isNotBlank() }.joinToString(", ")
            if (days.isNotEmpty()) {
                lines += copyText(strings, "mobile.wizard.cost.expected_free_on", mapOf("days" to days), "Free entry on {days}.")
            }
        }

        val note = ec.note?.trim().orEmpty()
        // The note is raw, untranslated text, so it is added only for English-language locales.
        if (note.isNotEmpty() && locale.language.equals("en", ignoreCase = true)) {
            lines += note
        }

        val verified = checkedDate(ec.verified_at, locale)
        if (verified.isNotEmpty()) {
            lines += copyText(strings, "mobile.wizard.cost.expected_checked", mapOf("date" to verified), "Price checked on {date}.")
        }

        // maxPln is cleared unless kind is RANGE, so a max left over in the payload never reaches
        // FREE or AMOUNT views.
        return View(
            kind = kind,
            amountPln = amount,
            maxPln = if (kind == Kind.RANGE) maxPln else null,
            summary = summary,
            lines = lines,
            sourceUrl = safeHttpUrl(ec.source_url),
        )
    }

    /**
     * view reads only amount_pln, reduced_pln, max_pln, is_free, note, source_url, verified_at and
     * free_dows; every field is optional.
     */
    data class Payload(
        val basis: String? = null,
        val venue_id: String? = null,
        val venue_name: String? = null,
        val label: String? = null,
        val amount_pln: Double? = null,
        val reduced_pln: Double? = null,
        val max_pln: Double? = null,
        val is_free: Boolean? = null,
        val day_specific: Boolean? = null,
        val note: String? = null,
        val source_url: String? = null,
        val verified_at: String? = null,
        val free_dows: List<Int>? = null,
        val day_dow: Int? = null,
        val day_date: String? = null,
    )
}
