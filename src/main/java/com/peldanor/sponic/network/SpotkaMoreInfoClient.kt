/*
 * Fetches "more info" card stacks and distance data for city events and activities from a Supabase
 * edge function, and measures distances on the device. A Subject names a row by table and id.
 * stacks() removes duplicate subjects, posts them in batches, merges each batch's map and stops at
 * the first failed batch. Every request goes through execute, which runs the blocking OkHttp call
 * on the IO dispatcher and turns each outcome into a Result instead of throwing; only cancellation
 * is rethrown. DistanceContext picks an origin from a live fix, the profile or home, then measures
 * the haversine distance to a venue stored under a string key.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SpotkaMoreInfoClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {

    data class Subject(val table: String, val id: String) {
        /**
         * Used as the identity when removing duplicates in stacks(); for example,
         * Subject("activities", "42") has the key "activities:42".
         */
        val key: String get() = "$table:$id"
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor and Gson keeps these
     * defaults for missing JSON fields; Gson matches JSON keys to the snake_case property names as
     * written.
     */
    data class Card(
        val kind: String? = null,
        val title: String? = null,
        val hook: String? = null,
        val chips: List<String> = emptyList(),
        val image_url: String? = null,
        val description: String? = null,
        val indoor_outdoor: String? = null,
        val conversation_load: String? = null,
        val physical_intensity: Int? = null,
        val approximate: Boolean = false,
        val price: Price? = null,
        val duration: Duration? = null,
        val district: String? = null,
        val location_mode: String? = null,
        val badges: List<String> = emptyList(),
        val journey: Journey? = null,
        val venue: Venue? = null,
        val language: String? = null,
        val group_size: String? = null,
        val links: List<PageLink> = emptyList(),
        val pro: String? = null,
        val con: String? = null,
        val sources: List<Source> = emptyList(),
    )

    data class Price(
        val model: String? = null,
        val amount_pln: Double? = null,
        val reduced_pln: Double? = null,
        val min_pln: Double? = null,
        val max_pln: Double? = null,
        val band: String? = null,
        val note: String? = null,
    )

    data class Duration(
        val min: Int? = null,
        val max: Int? = null,
        val approximate: Boolean = false,
    )

    data class Journey(
        val km: Double? = null,
        val minutes: Int? = null,
        val mode: String? = null,
    )

    data class Venue(
        val name: String? = null,
        val address: String? = null,
    )

    /**
     * The error field is also read from non-2xx bodies in execute, whatever type was requested.
     */
    data class StacksResponse(
        val ok: Boolean = false,
        val stacks: Map<String, List<Card>> = emptyMap(),
        val error: String? = null,
    )

    data class Source(
        val url: String? = null,
        val label: String? = null,
    )

    data class PageLink(
        val kind: String? = null,
        val url: String? = null,
        val label: String? = null,
    )

    data class DistanceResponse(
        val ok: Boolean = false,
        val distance_context: DistanceContext? = null,
    )

    data class DistanceContext(
        val profile: DistancePoint? = null,
        val home: DistancePoint? = null,
        val venues: Map<String, DistancePoint> = emptyMap(),
    ) {
        /** A live fix younger than 5 minutes wins, then a still valid profile point, then home. */
        fun origin(
            now: Long = System.currentTimeMillis(),
            live: DistancePoint? = null,
            liveAt: Long? = null,
        ): DistanceOrigin? {
            // A live fix counts only when it is valid and between 0 and 300,000 ms old; a
            // timestamp in the future gives a negative age and is rejected. For example,
            // now=1,000,000 and liveAt=800,000 give an age of 200,000, which is accepted.
            if (
                live != null &&
                live.valid() &&
                liveAt != null &&
                (now - liveAt) in 0..300_000
            ) {
                return DistanceOrigin(live, "you")
            }
            // A profile point with no valid_until is skipped; the Long now is compared against the
            // Double expiry, and both live and profile origins are labelled "you".
            profile?.takeIf { it.valid() && it.valid_until != null && now <= it.valid_until }?.let {
                return DistanceOrigin(it, "you")
            }
            // Home has no expiry and only needs valid coordinates; the result is null when no
            // source qualifies.
            return home?.takeIf { it.valid() }?.let { DistanceOrigin(it, "home") }
        }

        /** Great-circle (haversine) distance in meters from the origin to the venue under [key]. */
        fun meters(
            key: String,
            now: Long = System.currentTimeMillis(),
            live: DistancePoint? = null,
            liveAt: Long? = null,
        ): Double? {
            // Returns null when there is no origin or the venue is missing or invalid; the later
            // !! rely on valid() having confirmed that lat and lng are present.
            val origin = origin(now, live, liveAt)?.point ?: return null
            val venue = venues[key]?.takeIf { it.valid() } ?: return null
            val earthRadius = 6_371_000.0
            val dLat = Math.toRadians(venue.lat!! - origin.lat!!)
            val dLng = Math.toRadians(venue.lng!! - origin.lng!!)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(origin.lat)) * cos(Math.toRadians(venue.lat)) *
                sin(dLng / 2) * sin(dLng / 2)
            // Clamping keeps rounding from pushing a above 1, which would make asin return NaN.
            // Example: 1° of latitude apart gives dLat≈0.017453, a≈7.615e-5, and
            // 6,371,000·2·asin(0.0087265)≈111,195 m.
            return earthRadius * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        }
    }

    data class DistanceOrigin(val point: DistancePoint, val kind: String)

    data class DistancePoint(
        val lat: Double? = null,
        val lng: Double? = null,
        val valid_until: Double? = null,
    ) {
        /**
         * Rejects null, NaN or infinite values and out-of-range values; for example, lat 91 or lng
         * -180.5 fail, while lat 90 passes.
         */
        fun valid(): Boolean {
            val latitude = lat
            val longitude = lng
            return latitude != null &&
                longitude != null &&
                latitude.isFinite() &&
                longitude.isFinite() &&
                abs(latitude) <= 90 &&
                abs(longitude) <= 180
        }
    }

    /**
     * Lets callers branch on the outcome without catching exceptions; a statusCode of -1 in Error
     * marks a transport failure rather than an HTTP status.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class Error(val statusCode: Int, val errorCode: String, val message: String? = null) : Result<Nothing>()
    }

    companion object {
        /** Subjects sent per request; larger lists are split into batches. */
        const val MAX_SUBJECTS = 50

        const val MIN_CARDS = 2

        /** 10 minutes. */
        const val TTL_MS = 10 * 60 * 1000L

        /** City events win over activities; blank ids yield no subject. */
        fun subjectFor(cityEventId: String?, activityId: String?): Subject? = when {
            // A blank event id falls through to the activity; subjectFor("", "7") gives
            // Subject("activities", "7"), and subjectFor(" ", null) gives null.
            !cityEventId.isNullOrBlank() -> Subject("city_events", cityEventId)
            !activityId.isNullOrBlank() -> Subject("activities", activityId)
            else -> null
        }
    }

    /**
     * newBuilder shares the base client's connection pool and dispatcher while overriding only the
     * timeouts.
     */
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()

    /** Requests only the distance context for a single subject. */
    suspend fun distanceContext(
        authToken: String,
        subject: Subject,
    ): Result<DistanceResponse> = withContext(Dispatchers.IO) {
        // The distance_only flag with a single subject asks the function for the distance context
        // alone, not for card stacks.
        val body = gson.toJson(
            mapOf(
                "distance_only" to true,
                "subjects" to listOf(mapOf("table" to subject.table, "id" to subject.id)),
            )
        )
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-idea-more-info")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(body.toRequestBody(jsonMedia))
            .build()
        execute(request, DistanceResponse::class.java)
    }

    suspend fun stacks(
        authToken: String,
        subjects: List<Subject>,
    ): Result<StacksResponse> = withContext(Dispatchers.IO) {
        // An empty list returns an empty successful response without any network call.
        if (subjects.isEmpty()) return@withContext Result.Ok(StacksResponse(ok = true))

        val merged = mutableMapOf<String, List<Card>>()
        // Duplicates are removed before chunking, and batches are sent one after another; 120
        // unique subjects become requests of 50, 50 and 20.
        subjects.distinctBy { it.key }.chunked(MAX_SUBJECTS).forEach { chunk ->
            val body = gson.toJson(
                mapOf(
                    "subjects" to chunk.map { mapOf("table" to it.table, "id" to it.id) },
                )
            )
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-idea-more-info")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(body.toRequestBody(jsonMedia))
                .build()

            // The first failed batch is returned as is, and stacks merged from earlier batches are
            // discarded; with putAll, a key that appears again in a later batch replaces the
            // earlier one.
            when (val result = execute(request, StacksResponse::class.java)) {
                is Result.Ok -> merged.putAll(result.data.stacks)
                is Result.Error -> return@withContext result
            }
        }
        Result.Ok(StacksResponse(ok = true, stacks = merged))
    }

    private fun <T : Any> execute(request: Request, klass: Class<T>): Result<T> = try {
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Error bodies are always parsed as StacksResponse to read "error"; unparseable
                // JSON or a missing field yields "unknown", and the raw body becomes the message.
                val errCode = try {
                    gson.fromJson(raw, StacksResponse::class.java)?.error
                } catch (e: Exception) {
                    null
                } ?: "unknown"
                Result.Error(response.code, errCode, raw)
            } else {
                // Gson returns null for an empty body, which is reported as empty_response with
                // the HTTP code.
                val parsed = gson.fromJson(raw, klass)
                if (parsed == null)
                    Result.Error(response.code, "empty_response", raw)
                else
                    Result.Ok(parsed)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being turned into a
        // network_error.
        throw e
    } catch (e: Exception) {
        // Any other exception, such as I/O failures, timeouts or malformed JSON in a successful
        // body, becomes status -1 with the exception message.
        Result.Error(-1, "network_error", e.message)
    }
}
