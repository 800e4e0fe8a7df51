/*
 * Turns a typed query into a Warsaw-scoped Mapbox forward-search URL and turns the returned
 * features into suggestion rows. The caller checks shouldSearch and waits DEBOUNCE_MS, then calls
 * searchUrl; a null URL means no request is sent. Each decoded Feature list goes through parse.
 * Parse checks for Warsaw, drops stay listings, trims the name and removes duplicates. It keeps
 * district and address text for display through district and secondaryLine. The object holds no
 * mutable state, so every call is independent.
 */
package com.peldanor.sponic.model

import java.net.URLEncoder
import java.util.Locale

/**
 * Place search scoped to Warsaw: builds the Mapbox Search Box forward-search URL,
 * then filters the returned features client-side so results stay usable on a map
 * (drop rows outside Warsaw, stay/rental listings, same-name/address dupes).
 *
 * Pure Kotlin (no Android deps).
 */
object PlaceSearch {
    /**
     * A request is only worth firing once the trimmed query carries at least this
     * many characters.
     */
    const val MIN_QUERY_CHARS = 2

    /** Debounce before firing a request after typing stops. */
    const val DEBOUNCE_MS = 300L

    /** Default number of suggestions requested. */
    const val RESULT_LIMIT = 6

    /** Warsaw proximity bias (longitude,latitude). */
    const val WARSAW_PROXIMITY_LONGITUDE = 21.0122
    /**
     * Sent as proximity in "longitude,latitude" order, so the parameter value is
     * "21.0122,52.2297".
     */
    const val WARSAW_PROXIMITY_LATITUDE = 52.2297

    /** Warsaw bounding box [west, south, east, north]. */
    val WARSAW_BBOX = listOf(20.85, 52.1, 21.27, 52.37)

    /**
     * The encoded parameter string is appended after a single "?".
     */
    private const val FORWARD_ENDPOINT = "https://api.mapbox.com/search/searchbox/v1/forward"

    /**
     * A place result from a Mapbox feature: `mapbox_id`, `name`, `full_address`,
     * `place_formatted`, `context` and coordinates.
     */
    data class Feature(
        val name: String = "",
        val mapboxId: String = "",
        val fullAddress: String = "",
        val placeFormatted: String = "",
        val context: Map<String, String>? = null,
        val longitude: Double? = null,
        val latitude: Double? = null
    )

    /**
     * One suggestion row. [district] is the neighbourhood read-out taken from the
     * feature context (neighborhood → locality → district → place, with
     * `Warszawa`/`Warsaw` treated as empty).
     */
    data class Result(
        val id: String,
        val name: String,
        val address: String,
        val district: String,
        val longitude: Double? = null,
        val latitude: Double? = null
    )

    /** True when [query] carries enough characters to be worth a request. */
    fun shouldSearch(query: String): Boolean = query.trim().length >= MIN_QUERY_CHARS

    /**
     * Builds the Warsaw-scoped Mapbox forward-search URL: `q`, `access_token`,
     * `limit` (1–10), poi-only types, lodging category exclusion, `country=pl`,
     * the Warsaw proximity point + bbox, and an optional two-letter `language`.
     *
     * Returns null when the query is below [MIN_QUERY_CHARS] or the token is blank —
     * callers treat null as "no request".
     */
    fun searchUrl(
        query: String,
        token: String,
        language: String? = null,
        limit: Int = RESULT_LIMIT
    ): String? {
        val cleanQuery = query.trim()
        val cleanToken = token.trim()
        // Both values are trimmed before the checks, so a query of "  a " becomes "a", which is
        // below MIN_QUERY_CHARS and gives null; a blank token gives null whatever the query.
        if (cleanToken.isEmpty() || !shouldSearch(cleanQuery)) return null
        // Out-of-range limits are clamped rather than rejected, so 0 becomes 1 and 25 becomes 10.
        val safeLimit = limit.coerceIn(1, 10)
        val params = buildList {
            add("q" to cleanQuery)
            add("access_token" to cleanToken)
            add("limit" to safeLimit.toString())
            add("types" to TYPES)
            add("poi_category_exclusions" to POI_CATEGORY_EXCLUSIONS)
            add("country" to "pl")
            add("proximity" to "$WARSAW_PROXIMITY_LONGITUDE,$WARSAW_PROXIMITY_LATITUDE")
            add("bbox" to WARSAW_BBOX.joinToString(","))
            // The code cuts the value to two characters before lowercasing it, so "EN-us" becomes
            // "en"; a null or blank language leaves the parameter out.
            val language2 = language?.trim()?.take(2)?.lowercase(Locale.ROOT).orEmpty()
            if (language2.isNotEmpty()) add("language" to language2)
        }
        // Only the values are encoded; the keys are literal. Commas become %2C, so the bbox is
        // sent as "20.85%2C52.1%2C21.27%2C52.37", and spaces in the query become "+".
        val query2 = params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        return "$FORWARD_ENDPOINT?$query2"
    }

    /**
     * The district/neighbourhood read-out for a feature's `context` block: a real
     * `neighborhood`/`locality`/`district` component wins; a `place` of
     * "Warszawa"/"Warsaw" is suppressed.
     */
    fun district(context: Map<String, String>?): String {
        if (context == null) return ""
        // The first non-blank entry in this order wins and is returned as-is, so {locality=" ",
        // district="Mokotów"} gives "Mokotów"; only the place fallback below filters out the city
        // name.
        for (key in listOf("neighborhood", "locality", "district")) {
            val value = context[key]?.trim().orEmpty()
            if (value.isNotEmpty()) return value
        }
        // A place of "Warsaw" or "Warszawa" (any case) gives "", because the city itself adds
        // nothing as a district.
        val place = context["place"]?.trim().orEmpty()
        return if (place.isNotEmpty() &&
            !place.equals("Warszawa", ignoreCase = true) &&
            !place.equals("Warsaw", ignoreCase = true)
        ) {
            place
        } else {
            ""
        }
    }

    /**
     * Client-side filter + dedupe. The request is already Warsaw/Poland-scoped, but
     * suggestions outside Warsaw are dropped again here:
     *  - drop features whose context `place` isn't Warsaw and whose full/place
     *    address doesn't mention Warszawa/Warsaw,
     *  - drop stay/rental listings,
     *  - dedupe by `name|address` (case-insensitive) so repeated venues collapse.
     */
    fun parse(features: List<Feature>): List<Result> {
        // Keys are lowercased "name|address" pairs; the first feature with a key is kept and later
        // ones are skipped, and results keep input order.
        val seen = LinkedHashSet<String>()
        val results = ArrayList<Result>()
        for (feature in features) {
            if (!isWarsawFeature(feature)) continue
            if (isPrivateStayListing(feature)) continue
            // The name is cut to NAME_MAX_CHARS before it forms the key, so two names that differ
            // only after that point count as duplicates.
            val name = feature.name.trim().take(NAME_MAX_CHARS)
            if (name.isEmpty()) continue
            // The same fullAddress-then-placeFormatted fallback is used in isWarsawFeature, so the
            // address that is filtered is the one that is shown.
            val address = feature.fullAddress.trim().ifEmpty { feature.placeFormatted.trim() }
            val key = name.lowercase(Locale.ROOT) + "|" + address.lowercase(Locale.ROOT)
            if (!seen.add(key)) continue
            // When the feature has no mapbox id, the id is built from the name and the current row
            // count, for example "Cafe|2", which keeps ids unique within one call.
            results += Result(
                id = feature.mapboxId.trim().ifEmpty { "$name|${results.size}" },
                name = name,
                address = address,
                district = district(feature.context),
                longitude = feature.longitude,
                latitude = feature.latitude
            )
        }
        // The result is empty when no feature passes every filter.
        return results
    }

    /**
     * The secondary line shown under the title: the address with the trailing
     * country segment ("Polska"/"Poland") and whitespace stripped.
     */
    fun secondaryLine(result: Result): String =
        result.address.replace(COUNTRY_TAIL_REGEX, "").trim()

    /**
     * A context place naming the city is accepted at once; otherwise the address must contain
     * Warszawa or Warsaw as a whole word.
     */
    private fun isWarsawFeature(feature: Feature): Boolean {
        val place = feature.context?.get("place")?.trim().orEmpty()
        if (place.equals("Warszawa", ignoreCase = true) || place.equals("Warsaw", ignoreCase = true)) {
            return true
        }
        val address = feature.fullAddress.trim().ifEmpty { feature.placeFormatted.trim() }
        return WARSAW_WORD_REGEX.containsMatchIn(address)
    }

    /** Excludes stay/rental rows (apartments, short-let listings) from suggestions. */
    private fun isPrivateStayListing(feature: Feature): Boolean {
        // Spaces keep the end of one field from joining the next field into a single word, which
        // would defeat the regex word boundaries.
        val combined = buildString {
            append(feature.name)
            append(' ')
            append(feature.fullAddress)
            append(' ')
            append(feature.placeFormatted)
        }
        // The match is case-insensitive and covers whole words such as "Apartamenty" or counts
        // such as "3br" and "45 m2" in any of the three fields.
        return PRIVATE_STAY_STYLE_REGEX.containsMatchIn(combined)
    }

    private val WARSAW_WORD_REGEX = Regex("\\b(warszawa|warsaw)\\b", RegexOption.IGNORE_CASE)

    // "Apartament", "Apartments", "Entire place", bedroom counts, common short-let brand host fronts.
    private val PRIVATE_STAY_STYLE_REGEX = Regex(
        "\\b(apartments?|apartamenty?|apart" +
            "|entire place|entire apartment|vacation rental|holiday rental" +
            "|booking\\.com|airbnb" +
            "|rentujemy" +
            "|\\d+\\s*(?:br|m2|m\u00B2)" +
            "|(?:daydream|comfort|stones)\\s+studio" +
            "|komfort\\s+podl[o\u00F3]gi" +
            ")\\b",
        RegexOption.IGNORE_CASE
    )
    // Max characters kept from a result name.
    const val NAME_MAX_CHARS = 160

    private const val TYPES = "poi"
    private const val POI_CATEGORY_EXCLUSIONS = "lodging"
    /**
     * Only a final country segment is removed, so "Marszałkowska 1, 00-001 Warszawa, Polska"
     * becomes "Marszałkowska 1, 00-001 Warszawa".
     */
    private val COUNTRY_TAIL_REGEX = Regex(",\\s*(Polska|Poland)\\s*$", RegexOption.IGNORE_CASE)
}
