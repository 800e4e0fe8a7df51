/*
 * Sends authenticated JSON POSTs to Supabase edge functions and turns each HTTP exchange into a
 * Result. Public suspend methods serialize a request object with Gson, build the request with
 * authedPost and run the blocking call on Dispatchers.IO. execute maps a non-2xx response to
 * Result.Error with the body's "error" field, and any thrown exception to code -1. The OkHttp
 * clients all derive from SponicHttp.base and differ only in read timeout.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ProfileSyncClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    private val gson = Gson()
    private val json = "application/json".toMediaType()

    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .build()

    // Same as [client] but with a longer read timeout.
    private val saveClient: OkHttpClient = client.newBuilder()
        .readTimeout(120L, TimeUnit.SECONDS)
        .build()

    // Used for social-profile-enrich; same longer read timeout as [saveClient].
    private val linkClient: OkHttpClient = client.newBuilder()
        .readTimeout(120L, TimeUnit.SECONDS)
        .build()

    /**
     * For example, path "gather-profile-info" targets
     * "$supabaseUrl/functions/v1/gather-profile-info", with the caller's token as Bearer and the
     * anon key as the apikey header.
     */
    private fun authedPost(path: String, token: String, bodyJson: String): Request =
        Request.Builder()
            .url("$supabaseUrl/functions/v1/$path")
            .header("Authorization", "Bearer $token")
            .header("apikey", supabaseAnonKey)
            .post(bodyJson.toRequestBody(json))
            .build()

    /**
     * Being inline with a reified T lets T::class.java reach Gson at runtime, so callers only name
     * the response type.
     */
    private inline fun <reified T> execute(request: Request, httpClient: OkHttpClient = client): Result<T> {
        return try {
            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The body is read as a generic map. If it is not JSON or has no "error" key,
                    // the code becomes "unknown". The raw body is still passed on for diagnosis.
                    val errCode = try {
                        gson.fromJson(raw, Map::class.java)?.get("error")?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    // This return leaves execute itself, not just the use block, and use still
                    // closes the response.
                    return Result.Error(response.code, errCode, raw)
                }
                Result.Ok(gson.fromJson(raw, T::class.java))
            }
        } catch (e: Exception) {
            // A failed Gson decode of a successful body also lands here, so code -1 does not
            // always mean the network failed.
            Result.Error(-1, "network_error", e.message)
        }
    }

    /**
     * Like [execute], but decodes the body with [decodeProfileGetResponse] so the
     * keys present in the server's `profile` object are recorded.
     */
    private fun executeProfileGet(request: Request): Result<ProfileGetResponse> {
        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val errCode = try {
                        gson.fromJson(raw, Map::class.java)?.get("error")?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    return Result.Error(response.code, errCode, raw)
                }
                Result.Ok(decodeProfileGetResponse(raw))
            }
        } catch (e: Exception) {
            Result.Error(-1, "network_error", e.message)
        }
    }

    /** Decode a [ProfileGetResponse] and record which `profile` keys were present. */
    internal fun decodeProfileGetResponse(raw: String): ProfileGetResponse {
        val response = gson.fromJson(raw, ProfileGetResponse::class.java)
        // The body is parsed a second time as a JsonObject to capture the profile key names. For
        // example, {"profile":{"name":"A","x":null}} gives {"name","x"}. A missing profile gives
        // an empty set, and a profile that is not an object throws here, which also gives an empty
        // set.
        val profileKeys = try {
            gson.fromJson(raw, JsonObject::class.java)
                ?.getAsJsonObject("profile")
                ?.keySet()
                ?.toSet()
                ?: emptySet()
        } catch (_: Exception) {
            emptySet()
        }
        // When the typed profile is null, it stays null and the key set is dropped.
        return response.copy(
            profile = response.profile?.copy(present_fields = profileKeys),
        )
    }

    suspend fun gather(googleIdToken: String, req: GatherRequest): Result<GatherResponse> =
        withContext(Dispatchers.IO) {
            execute(authedPost("gather-profile-info", googleIdToken, gson.toJson(req)))
        }

    suspend fun suggestFromSocialLinks(
        token: String,
        urls: List<String>,
    ): Result<SuggestResponse> = withContext(Dispatchers.IO) {
        val body = SuggestRequest(
            mode = "suggest",
            links = urls.map { LinkUrl(it) },
        )
        val req = authedPost("social-profile-enrich", token, gson.toJson(body))
        // linkClient allows a 120-second read, twice the default client's 60.
        execute<SuggestResponse>(req, httpClient = linkClient)
    }

    /** Open-web gather + profile get/save + gender guess. */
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

    /*
     * Holds the request and response shapes for profile gathering, guessing gender from a name, and
     * link suggestions, as nested data classes with no behavior. A GatherRequest pairs a GatherSocial
     * set of nullable handles with a GatherExisting value.
     */
    data class GatherRequest(
        val social: GatherSocial,
        val existing: GatherExisting,
    )

    data class GatherSocial(
        val instagram: String?,
        val linkedin: String?,
        val facebook: String?,
        val telegram: String?,
        val tiktok: String?,
    )

    data class GatherSource(
        val url: String = "",
        val read: Boolean = false,
    )

    /**
     * Every field has a default, so an instance can be built with no arguments. Property names
     * stay snake_case, so serialization that maps by name uses those exact keys.
     */
    data class GatherResponse(
        val fill: GatherFill? = null,
        val gathered_information: String? = null,
        val reviewable_information: String? = null,
        val sources: List<GatherSource> = emptyList(),
        val interest_slugs: List<String>? = null,
        val work_areas: List<String>? = null,
    )

    data class GenderGuessRequest(
        val name: String,
    )

    /**
     * Built with no arguments, this gives suggested false, confidence 0.0 and threshold 0.7.
     */
    data class GenderGuessResponse(
        val suggested: Boolean = false,
        val gender: String? = null,
        val confidence: Double = 0.0,
        val threshold: Double = 0.7,
        val model: String? = null,
        val reason: String? = null,
    )

    data class LinkUrl(
        val url: String,
    )

    data class LinkSuggestions(
        val interests: List<SuggestedInterest>? = null,
        val work_areas: List<String>? = null,
        val job_title: String? = null,
        val location_base: String? = null,
        val bio: String? = null,
        val summary: String? = null,
    )

    /*
     * Holds the data shapes for profile sync: member wishes, overview attributes with their quick
     * options, and the next question to ask. Every field has a default, so each class can be built
     * with no arguments, and absent JSON keys keep those defaults.
     */
    /**
     * A wish built without a status is "active"; id and text fall back to empty strings, not null.
     */
    data class MemberWish(
        val id: String = "",
        val text: String = "",
        val taxonomy_slug: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
        val status: String = "active",
        val source: String? = null,
    )

    /**
     * week keeps raw JSON values, and weekParts turns them into string lists, e.g. {"mon": ["am",
     * 3]} becomes {"mon": ["am"]}. The JSON key "public" maps to is_public.
     */
    data class OverviewAttribute(
        val weight: Double? = null,
        val question: String? = null,
        val id: String? = null,
        val surface: String? = null,
        val knownness: String? = null,
        val declined: Boolean? = null,
        val summary: String? = null,
        val summary_parts: List<OverviewQuickOption>? = null,
        val values: List<String>? = null,
        @SerializedName("public") val is_public: Boolean? = null,
        val quick_pick: OverviewQuickPick? = null,
        val week: Map<String, Any>? = null,
        // Optional short name of the attribute and a reference picture or week pattern shown with
        // the question; absent for most attributes.
        val label: String? = null,
        val media: ReferenceMedia? = null,
    ) {
        // Non-list values become empty lists; non-string entries are dropped.
        fun weekParts(): Map<String, List<String>>? =
            week?.mapValues { (_, v) -> (v as? List<*>)?.mapNotNull { it as? String } ?: emptyList() }

    }

    /**
     * A reference shown with a question: a picture at [url], or a week pattern as comma-separated
     * day_part [cells] (e.g. "mon_evening,sat_morning").
     */
    data class ReferenceMedia(
        val kind: String? = null,
        val url: String? = null,
        val caption: String? = null,
        val cells: String? = null,
    )

    data class OverviewNextUp(
        val attribute_id: String? = null,
        val surface: String? = null,
        val question: String? = null,
        val question_copy_key: String? = null,
    )

    /**
     * These options are the entries of an attribute's summary_parts list.
     */
    data class OverviewQuickOption(
        val value: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
        val category_group: String? = null,
    )

    /*
     * Holds the data types for profile exchange, plus a sealed result that is either a payload or an
     * error; none of them carries behavior.
     */
    /**
     * Covariant T lets Error, a Result<Nothing>, stand in for any Result<T>.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * Only message may be null.
         */
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result<Nothing>()
    }

    data class PageLink(val label: String, val url: String)

    data class PageGatherRequest(
        val links: List<PageLink>,
        val existing: GatherExisting,
    )

    /**
     * All fields default to null, so any subset may be set.
     */
    data class ProfileOverview(
        val strength: OverviewStrength? = null,
        val next_up: List<OverviewNextUp>? = null,
        val counts: Map<String, List<Int>>? = null,
        val attributes: List<OverviewAttribute>? = null,
    )

    data class OverviewStrength(
        val painted_pct: Int? = null,
        val interview_pct: Int? = null,
    )

    data class OverviewQuickPick(
        val allow_empty: Boolean? = null,
        val min_items: Int? = null,
        val max_items: Int? = null,
        val exclusive_values: List<String>? = null,
        val presentation: String? = null,
        val options: List<OverviewQuickOption>? = null,
        val prompt_copy_key: String? = null,
        val visible_count: Int? = null,
    )

    /**
     * Defaults make a bare instance mean no profile: has_profile false, profile null.
     */
    data class ProfileGetResponse(
        val has_profile: Boolean = false,
        val profile: ServerProfile? = null,
        val overview: ProfileOverview? = null,
        val personalized_only: Boolean? = null,
    )

    /*
     * Defines the data shapes for exchanging a member profile with the server: a ServerProfile record,
     * the SavedInterest lines it lists three times, a per-founder AI override block, and a
     * SaveResponse wrapping a save attempt. Every ServerProfile field is nullable with a null default,
     * so a record can be built from any subset of keys, but a field alone cannot tell an absent key
     * from an explicit null. present_fields keeps key names apart from the values and is marked
     * transient, so serializers honoring the JVM transient modifier skip it. SaveResponse defaults
     * saved to false, so an empty response reads as not saved.
     */
    /**
     * Sync of the member profile with the server.
     */
    /**
     * Holds class-level constants in one object shared by every ProfileSyncClient instance, so
     * they exist without creating a client and are not duplicated per instance.
     */
    companion object {
        /**
         * A compile-time constant inlined where it is used; being private, it is visible only
         * inside ProfileSyncClient and its nested declarations, so changing its text affects no
         * code outside this class.
         */
        private const val TAG = "ProfileSync"
    }

    /** Per-founder AI model override as returned by the server. */
    data class AiModelOverrideBlock(
        val enabled: Boolean,
        val model: String? = null,
        val temperature: Double? = null,
        val max_tokens: Int? = null, // Maximum generated tokens.
        val reasoning_effort: String? = null,
        val structured_outputs: Boolean? = null,
        val prompt_cache_key: String? = null,
    )

    /** One saved interest line. All fields optional. */
    data class SavedInterest(
        val taxonomy_slug: String? = null,
        val valence: Int? = null,
        val label: String? = null,
        val copy_key: String? = null,
    )

    /**
     * The member profile as stored on the server. All fields optional.
     */
    data class ServerProfile(
        val id: String? = null,
        val display_name: String? = null,
        val first_name: String? = null,
        val last_name: String? = null,
        val email: String? = null,
        val phone: String? = null,
        val phone2: String? = null,
        val whatsapp: String? = null,
        val gender: String? = null,
        val bio: String? = null,
        val personal_url: String? = null,
        val company: String? = null,
        val publish_public_invites: Boolean? = null,
        val job_title: String? = null,
        val nationality: String? = null,
        val location_base: String? = null,
        val birthday: String? = null,
        val location_lat: Double? = null,
        val location_lng: Double? = null,
        val location_label: String? = null,
        val location_captured_at: String? = null,
        val location_granted: Boolean? = null,
        val instagram: String? = null,
        val telegram: String? = null,
        val facebook: String? = null,
        val linkedin: String? = null,
        val tiktok: String? = null,
        val language_preferences: List<Any?>? = null,
        val language_level: String? = null,
        val dietary_preferences: List<String>? = null,
        val dietary_other: String? = null,
        val allergies: List<String>? = null,
        val allergies_other: String? = null,
        val musical_preferences: String? = null,
        val fitness_goals: String? = null,
        val fitness_preferences: String? = null,
        val fitness_notes: String? = null,
        val interest_areas: List<String>? = null,
        val community_goals: String? = null,
        val current_focus: String? = null,
        val signup_intents: List<String>? = null,
        val gathered_information: String? = null,
        val reviewable_information: String? = null,
        val avatar_url: String? = null,
        val interview_language: String? = null,
        val app_language: String? = null,
        val app_language_set_at: String? = null,
        val include_self_in_thumbnails: Boolean? = null,
        val debug_mode: Boolean? = null,
        val photos: List<ProfilePictureClient.Photo>? = null,
        val saved_interests: List<SavedInterest>? = null,
        val interview_interests: List<SavedInterest>? = null,
        val interview_not_for_me: List<SavedInterest>? = null,
        val wishes: List<MemberWish>? = null,
        val discoverable_by_contacts: Boolean? = null,
        val profile_visibility: Map<String, Boolean>? = null,
        val profile_visibility_supported: Boolean? = null,
        val show_district_to_members: Boolean? = null,
        val show_interests_to_members: Boolean? = null,
        val invite_appearance_description: String? = null,
        val invite_appearance_status: String? = null,
        val invite_appearance_updated_at: String? = null,
        val social_energy: String? = null,
        val life_stage: String? = null,
        val activity_style: Map<String, Any?>? = null,
        /** The set of profile keys this record actually carried; not serialized. */
        @Transient
        val present_fields: Set<String> = emptySet(),
    )

    /** Result of a profile save attempt. */
    data class SaveResponse(
        val saved: Boolean = false,
        val reason: String? = null,
        val profile: ServerProfile? = null,
    )

    /*
     * Groups the data shapes for profile sync and link suggestions as nested classes of one object,
     * with no behaviour of their own. ServerProfile holds a profile whose fields are all nullable
     * except present_fields, while the suggestion classes pair a request carrying a mode and links
     * with a response and per-interest results.
     */
    /**
     * Both fields are required and non-nullable, so a request always carries a mode and a list of
     * links, which may be empty.
     */
    data class SuggestRequest(val mode: String, val links: List<LinkUrl>)

    /**
     * suggestions defaults to null, so building it with no arguments gives a response with no
     * suggestions.
     */
    data class SuggestResponse(val suggestions: LinkSuggestions? = null)

    /**
     * Every field defaults to null, so an instance can be built with no arguments; confidence is a
     * Double with no range enforced here.
     */
    data class SuggestedInterest(
        val slug: String? = null,
        val mode: String? = null,
        val confidence: Double? = null,
    )
}
