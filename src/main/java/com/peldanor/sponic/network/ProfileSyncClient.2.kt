package com.peldanor.sponic.network

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Open-web gather + profile get/save + gender guess. */
class ProfileSyncClient(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Used only by saveProfile; guessGender sends through the constructor's client instead.
     */
    private val saveClient: OkHttpClient
    /**
     * Used only by gatherFromPageLinks.
     */
    private val linkClient: OkHttpClient

    /** POST `gather-profile-info` with explicit profile page URLs (e.g. "My public profile" links). */
    suspend fun gatherFromPageLinks(
        token: String,
        urls: List<String>,
    ): Result<GatherResponse> = withContext(Dispatchers.IO) {
        // Every URL gets the same label, and all existing-profile fields are empty, so the server
        // receives no prior profile data; an empty urls list still sends a request, just with no
        // links.
        val body = gson.toJson(
            PageGatherRequest(
                urls.map { PageLink("My public profile", it) },
                GatherExisting(
                    bio = "",
                    location_base = "",
                    job_title = "",
                    nationality = "",
                    interest_areas = emptyList(),
                ),
            ),
        )
        val req = authedPost("gather-profile-info", token, body)
        try {
            // The use block closes the response on every path, including when parsing throws.
            linkClient.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A non-2xx reply is keyed by its JSON "error" field, falling back to
                    // "unknown" when the body is not JSON or lacks that field; the raw body is
                    // kept alongside, e.g. 400 with {"error":"bad_url"} gives Error(400,
                    // "bad_url", raw).
                    val errKey =
                        try {
                            gson.fromJson(raw, Map::class.java)?.get("error")?.toString() ?: "unknown"
                        } catch (_: Exception) {
                            "unknown"
                        }
                    Result.Error(resp.code, errKey, raw)
                } else {
                    Result.Ok(gson.fromJson(raw, GatherResponse::class.java))
                }
            }
        } catch (e: Exception) {
            // Any exception ends here as code -1 with "network_error", so a success body that
            // fails to parse is reported the same way as a transport failure.
            Result.Error(-1, "network_error", e.message)
        }
    }

    /** POST `profile-get` with an empty JSON body. */
    suspend fun getProfile(googleIdToken: String): Result<ProfileGetResponse> = withContext(Dispatchers.IO) {
        executeProfileGet(authedPost("profile-get", googleIdToken, "{}"))
    }

    /** POST `profile-save` with the given payload serialized as JSON. */
    suspend fun saveProfile(
        googleIdToken: String,
        payload: Map<String, Any>,
    ): Result<SaveResponse> = withContext(Dispatchers.IO) {
        // Gson serializes each map value according to its runtime type.
        val body = gson.toJson(payload)
        execute<SaveResponse>(authedPost("profile-save", googleIdToken, body), saveClient)
    }

    /** POST `profile-gender-guess` for the given name. */
    suspend fun guessGender(
        googleIdToken: String,
        name: String,
    ): Result<GenderGuessResponse> = withContext(Dispatchers.IO) {
        val body = gson.toJson(GenderGuessRequest(name))
        execute<GenderGuessResponse>(authedPost("profile-gender-guess", googleIdToken, body), client)
    }

    /**
     * Property names match the snake_case JSON keys directly, since Gson uses field names as they
     * are by default.
     */
    data class GatherExisting(
        val bio: String?,
        val location_base: String?,
        val job_title: String?,
        val nationality: String?,
        val interest_areas: List<String>?,
    )

    /**
     * Every field defaults to null, so a fill can carry any subset of the five values.
     */
    data class GatherFill(
        val bio: String? = null,
        val location_base: String? = null,
        val job_title: String? = null,
        val nationality: String? = null,
        val interest_areas: List<String>? = null,
    )
}
