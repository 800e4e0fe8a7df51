/*
 * Searches for places by fetching a geocoding URL over OkHttp on the IO dispatcher, decoding the
 * JSON body into PlaceSearch.Feature values and handing them to PlaceSearch.parse. The search
 * method builds the URL, runs the call and passes the raw text to decodeFeatures. Small private
 * extension helpers turn missing or wrongly typed fields into empty strings or nulls, so odd
 * fields do not throw.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.peldanor.sponic.model.PlaceSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Thin OkHttp client for Mapbox place search. Short 5s connect / 8s read
 * timeouts; failure collapses to an empty list so the caller keeps typing.
 */
object MapboxPlacesClient {
    /**
     * newBuilder keeps the shared base client's settings and overrides only the two timeouts.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    fun isConfigured(): Boolean = "YOUR_MAPBOX_ACCESS_TOKEN".isNotBlank()

    /** Forward-geocode `query`, optionally in the given `language`.
        Empty list on any failure — callers must treat this as best-effort. */
    suspend fun search(query: String, language: String? = null): List<PlaceSearch.Result> =
        withContext(Dispatchers.IO) {
            // If searchUrl returns null, the search returns an empty list and no request is sent.
            val url = PlaceSearch.searchUrl(query, "YOUR_MAPBOX_ACCESS_TOKEN", language)
                ?: return@withContext emptyList()
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                // The use block closes the response on every path, including the early return for
                // a non-2xx status.
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@use emptyList()
                    // A missing body becomes "", and Gson reads "" as null, so decodeFeatures
                    // returns an empty list.
                    val raw = resp.body?.string().orEmpty()
                    val feats = decodeFeatures(raw)
                    PlaceSearch.parse(feats)
                }
            } catch (_: Exception) {
                emptyList()
            }
        }

    /** Decode a response carrying either a `features` or a `suggestions`
        list into [PlaceSearch.Feature]s. Metadata is read from `properties`
        when present, otherwise from the entry itself. Only the fields the
        parser reads are extracted, so unknown fields are ignored. */
    internal fun decodeFeatures(raw: String): List<PlaceSearch.Feature> {
        // runCatching turns malformed JSON into null, which gives an empty list.
        val root = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
            ?: return emptyList()
        // When both keys exist, `features` wins over `suggestions`.
        val list = root.getAsJsonArray("features")
            ?: root.getAsJsonArray("suggestions")
            ?: return emptyList()
        // Entries that are not objects are dropped, so the result can be shorter than the array.
        return list.mapNotNull { el ->
            val obj = el?.asJsonObjectOrNull() ?: return@mapNotNull null
            // Entries without a `properties` object are read flat from the entry itself.
            val props = obj.get("properties")?.asJsonObjectOrNull() ?: obj
            val coordsObj = props.get("coordinates")?.asJsonObjectOrNull()
            // Coordinates are read from `properties.coordinates` first,
            // falling back to the `geometry.coordinates` [lon, lat] array.
            val geom = obj.get("geometry")?.asJsonObjectOrNull()
            val geomCoords = (geom?.get("coordinates") as? JsonArray)
                ?.iterator()
            // The same iterator is advanced twice, first for longitude and then for latitude:
            // [13.4, 52.5] gives lon 13.4 and lat 52.5, while a one-element array leaves lat null.
            val geomLon = geomCoords?.takeIf { it.hasNext() }?.next()?.asDoubleOrNull()
            val geomLat = geomCoords?.takeIf { it.hasNext() }?.next()?.asDoubleOrNull()
            // Each coordinate is chosen separately: the `properties.coordinates` value is used
            // first, and the geometry value only when that is null.
            PlaceSearch.Feature(
                name = props.string("name"),
                mapboxId = props.string("mapbox_id"),
                fullAddress = props.string("full_address").ifEmpty { props.string("address") },
                placeFormatted = props.string("place_formatted"),
                // `properties.context` is a nested object — flatten each
                // entry to its `name`.
                context = props.get("context")?.asJsonObjectOrNull()?.let { ctx ->
                    ctx.keySet().associateWith { key ->
                        ctx.get(key)?.asJsonObjectOrNull()?.string("name").orEmpty()
                    }
                },
                longitude = coordsObj?.double_("longitude") ?: geomLon,
                latitude = coordsObj?.double_("latitude") ?: geomLat,
            )
        }
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? =
        if (isJsonObject) asJsonObject else null

    /**
     * Gives the same result as double_, but for a bare array element.
     */
    private fun JsonElement.asDoubleOrNull(): Double? =
        if (isJsonPrimitive) runCatching { asDouble }.getOrNull() else null

    /**
     * Missing, null or non-primitive values give "", so fullAddress falls back to `address` when
     * `full_address` is absent.
     */
    private fun JsonObject.string(key: String): String {
        val v = get(key)?.takeIf { it.isJsonPrimitive }
        return v?.asString ?: ""
    }

    /**
     * A numeric string such as "1.5" parses to 1.5, while a non-numeric string gives null.
     */
    private fun JsonObject.double_(key: String): Double? {
        val v = get(key) ?: return null
        if (!v.isJsonPrimitive) return null
        return runCatching { v.asDouble }.getOrNull()
    }
}
