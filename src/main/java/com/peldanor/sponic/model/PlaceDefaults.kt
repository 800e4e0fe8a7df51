/*
 * Builds place suggestions from catalogue rows and paid search results, and formats their display
 * lines. parse filters and normalizes raw rows into Suggestion values. merge tops that list up
 * with search results to a fixed cap. reasonLine and addressLine then render each merged
 * suggestion. Nothing is stored between calls; the only shared data are the fixed vocabularies and
 * fallback labels.
 */
package com.peldanor.sponic.model

// Pure suggestion logic shared between the free place catalogue and the paid Mapbox name search.
object PlaceDefaults {
    const val TIMEOUT_MS = 4000L
    /**
     * Default cap used by both parse and merge.
     */
    const val LIMIT = 3

    // Closed kind/reason vocabularies. Kinds each have a capitalized fallback label; reasons are short
    // tags. An unknown kind becomes "place" and unknown reasons are dropped.
    private val KINDS = setOf("cafe", "park", "garden", "museum", "place")
    private val REASONS = listOf("open_at_time", "near_you", "free_entry")
    private val KIND_FALLBACK = mapOf("cafe" to "Cafe", "park" to "Park", "garden" to "Garden", "museum" to "Museum", "place" to "Place")
    private val REASON_FALLBACK = mapOf("open_at_time" to "open at that time", "near_you" to "near you", "free_entry" to "free entry")

    /**
     * A null kind marks a paid-search suggestion, which reasonLine renders as an empty string.
     */
    data class Suggestion(val place: PlaceSearch.Result, val kind: String?, val reasons: List<String>)
    data class Parsed(val suggestions: List<Suggestion>, val fallbackQuery: String)

    // Raw fields of one catalogue response row, kept free of any transport type.
    data class RawRow(
        val venueId: String?, val name: String?, val address: String?, val district: String?,
        val latitude: Double?, val longitude: Double?, val kind: String?, val reasons: List<String>?,
    )

    // Request body built from the draft: trimmed and capped title/description, the first three
    // windows with a start time, cost model and capacity.
    fun requestDraft(draft: EventWizard.Draft): Map<String, Any?> = mapOf(
        "title" to draft.title.trim().take(200),
        "description" to draft.description.trim().take(1000),
        "windows" to draft.windows.take(3).filter { it.start.isNotBlank() }
            .map { mapOf("dow" to it.dow, "start" to it.start, "end" to it.end) },
        "cost_model" to draft.costModel,
        "capacity" to draft.capacity,
    )

    // Parses catalogue rows into at most LIMIT suggestions. Rows without a name or a finite coordinate
    // pair are dropped; the id falls back to the name, and only the closed REASONS vocabulary survives
    // into `reasons`, in REASONS order.
    fun parse(rows: List<RawRow>?, fallbackQuery: String?): Parsed {
        // Null rows are treated as an empty list, giving a Parsed with no suggestions.
        val suggestions = (rows ?: emptyList()).mapNotNull { row ->
            val name = row.name?.trim().orEmpty().take(PlaceSearch.NAME_MAX_CHARS)
            val pair = EventWizard.finiteCoordPair(row.latitude, row.longitude)
            if (name.isEmpty() || pair == null) return@mapNotNull null
            val rowReasons = row.reasons ?: emptyList()
            Suggestion(
                place = PlaceSearch.Result(
                    "venue:" + (row.venueId?.takeIf { it.isNotBlank() } ?: name),
                    name,
                    row.address?.trim().orEmpty(),
                    row.district?.trim().orEmpty(),
                    pair.second,
                    pair.first,
                ),
                kind = row.kind?.takeIf { it in KINDS } ?: "place",
                reasons = REASONS.filter { it in rowReasons },
            )
        }.take(LIMIT)
        return Parsed(suggestions, fallbackQuery?.trim().orEmpty())
    }

    // Catalogue first, then paid search. Never more than `limit` suggestions; a Mapbox result is dropped
    // if an earlier suggestion already carries its name (case-insensitive) or it has no finite coordinates.
    fun merge(catalog: List<Suggestion>, mapbox: List<PlaceSearch.Result>, limit: Int = LIMIT): List<Suggestion> {
        // Catalogue rows are kept first and capped, so search results only fill the remaining
        // slots and never displace them.
        val merged = catalog.take(limit).toMutableList()
        val names = merged.map { it.place.name.lowercase() }.toMutableSet()
        for (row in mapbox) {
            if (merged.size >= limit) break
            val name = row.name.lowercase()
            // The name set starts with catalogue names and grows with each accepted result, so two
            // search results with the same name also collapse to one.
            if (name.isEmpty() || name in names) continue
            EventWizard.finiteCoordPair(row.latitude, row.longitude) ?: continue
            names += name
            merged += Suggestion(place = row, kind = null, reasons = emptyList())
        }
        return merged
    }

    // "Cafe · open at that time · near you" for a catalogue row; empty when there is no kind
    // (paid suggestions) so the view simply omits the line.
    fun reasonLine(row: Suggestion, text: (key: String, fallback: String) -> String): String {
        val kind = row.kind ?: return ""
        // Every KINDS entry has a label, and "Place" covers any other kind string.
        val parts = mutableListOf(text("mobile.wizard.location.kind.$kind", KIND_FALLBACK[kind] ?: "Place"))
        for (reason in REASONS) {
            if (reason in row.reasons) {
                // getValue cannot throw here because every REASONS entry is a key of
                // REASON_FALLBACK.
                parts += text("mobile.wizard.location.reason.$reason", REASON_FALLBACK.getValue(reason))
            }
        }
        return parts.joinToString(" \u00b7 ")
    }

    // Suggestion address cleanup: a trailing ", Polska"/", Poland" is dropped; the district is the
    // fallback when the address is empty.
    fun addressLine(row: Suggestion): String {
        // Only a trailing country is removed, case-insensitively, e.g. "Long 1, Warsaw, POLSKA "
        // becomes "Long 1, Warsaw".
        val address = row.place.address.replace(Regex(",\\s*(Polska|Poland)\\s*$", RegexOption.IGNORE_CASE), "").trim()
        return address.ifEmpty { row.place.district.trim() }
    }
}
