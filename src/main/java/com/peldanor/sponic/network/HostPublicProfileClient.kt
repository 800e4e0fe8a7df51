/*
 * Fetches another user's public profile on behalf of a signed-in viewer from a backend function,
 * and returns either the parsed bundle or a structured error. getPublicProfile posts the user id
 * with the viewer's bearer token and the anon key, and runs the blocking call on the IO
 * dispatcher. The nested data classes take their field names straight from the JSON keys so that
 * Gson can fill them by reflection. PublicProfile also turns loosely typed language and interest
 * lists into display labels.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads a host's public profile bundle for the calling viewer.
 *
 * - Endpoint: POST /functions/v1/host-public-profile-get
 * - Request body: { "user_id": "<profile-owner-id>" }
 */
class HostPublicProfileClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    private val gson = Gson()
    private val json = "application/json".toMediaType()
    /**
     * Derived from the shared base client, so it keeps that client's other settings but waits at
     * most 10 seconds to connect and 15 seconds for reading.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Error extends Result<Nothing>, so one Error value can stand for a failed Result of any
     * payload type.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result<Nothing>()
    }

    /**
     * Snake_case response model mirrors the backend contract after Gson reflection.
     */
    data class Response(
        val in_common: InCommon? = null,
        val has_profile: Boolean = false,
        val profile: PublicProfile? = null,
    )

    data class PublicProfile(
        val id: String? = null,
        val display_name: String? = null,
        val avatar_url: String? = null,
        val bio: String? = null,
        val company: String? = null,
        val job_title: String? = null,
        val location_label: String? = null,
        val nationality: String? = null,
        val interest_areas: List<Any>? = null,
        val language_preferences: List<Any>? = null,
        val community_goals: String? = null,
        val current_focus: String? = null,
        val personal_url: String? = null,
        val instagram: String? = null,
        val telegram: String? = null,
        val facebook: String? = null,
        val linkedin: String? = null,
        val tiktok: String? = null,
        val links: List<PublicLink>? = null,
        val profile_photos: List<String>? = null,
        val district: String? = null,
        val day_to_day: List<DayToDay>? = null,
        val field: WorkField? = null,
        // Read by HostProfileSheet; absent from the current response, so they stay null.
        val disc_summary: List<DiscSummaryRow>? = null,
        val profile_visibility: String? = null,
        val public_email: String? = null,
        val public_phone: String? = null,
        val whatsapp: String? = null,
        val others: String? = null,
    ) {
        /** Accepts plain strings or objects with a language/display_name/name entry; blank entries are dropped. */
        private fun labels(raw: List<Any>?): List<String> {
            // Only a null key falls through to the next one. A map whose "language" is blank is
            // dropped rather than falling back to display_name. For example, ["  English ",
            // {"name":"Thai"}, 5, ""] yields ["English", "Thai"].
            return (raw ?: emptyList())
                .mapNotNull { entry ->
                    when (entry) {
                        is String -> entry.trim()
                        is Map<*, *> -> (entry["language"] ?: entry["display_name"] ?: entry["name"])?.toString()?.trim()
                        else -> null
                    }
                }
                .filter { it.isNotBlank() }
        }

        fun languageLabels(): List<String> = labels(language_preferences)

        fun interestLabels(): List<String> = labels(interest_areas)
    }

    data class PublicLink(
        val label: String? = null,
        val url: String? = null,
    )

    data class DayToDay(
        val code: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
    )

    data class WorkField(
        val code: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
    )

    data class InCommon(
        val interests: List<String>? = null,
        val languages: List<String>? = null,
        val goals: List<String>? = null,
        val same_area: Boolean = false,
        val sherpa_names: List<String>? = null,
        val pack_names: List<String>? = null,
    )

    /** One DISC summary row: the letter code, its public flag, and its first and second labels. */
    data class DiscSummaryRow(
        val code: String? = null,
        val showPublic: Boolean? = null,
        val first: String? = null,
        val second: String? = null,
    )

    suspend fun getPublicProfile(
        authToken: String,
        userId: String,
    ): Result<Response> = withContext(Dispatchers.IO) {
        /**
         * The body holds the single key user_id, e.g. {"user_id":"abc"}.
         */
        val body = gson.toJson(mapOf("user_id" to userId))
        val request = Request.Builder()
            .url("${supabaseUrl}/functions/v1/host-public-profile-get")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(body.toRequestBody(json))
            .build()

        /**
         * Any exception raised while sending, reading or parsing becomes statusCode -1 with
         * "network_error", so callers never see a thrown exception from this method.
         */
        return@withContext try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A non-2xx body such as {"error":"not_found"} gives the error code
                    // "not_found". A missing key, a null map or a body that is not JSON gives
                    // "unknown". The raw body is kept as the message either way.
                    val errorCode = try {
                        val map = gson.fromJson(raw, Map::class.java)
                        map?.get("error")?.toString() ?: "unknown"
                    } catch (_: Exception) {
                        "unknown"
                    }
                    Result.Error(
                        statusCode = response.code,
                        errorCode = errorCode,
                        message = raw,
                    )
                } else {
                    // Every Response field has a default, so Kotlin generates a no-arg
                    // constructor. As a result, keys absent from the JSON keep their declared
                    // defaults, such as has_profile = false.
                    Result.Ok(gson.fromJson(raw, Response::class.java))
                }
            }
        } catch (e: Exception) {
            Result.Error(
                statusCode = -1,
                errorCode = "network_error",
                message = e.message,
            )
        }
    }
}
