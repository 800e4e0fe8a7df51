/*
 * Fetches the signed-in member's profile from a Supabase edge function and maps the JSON reply
 * into nested Kotlin data classes. fetchProfile builds a POST with an empty JSON body and sends it
 * through an OkHttp client on the IO dispatcher. Gson then fills Response and its nested blocks by
 * matching property names to JSON keys. Every outcome, including network and parse failures, comes
 * back as a Result value rather than an exception.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.peldanor.sponic.SponicaConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HostMvpProfileClient(
    internal val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    internal val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY
) {
    internal val gson = Gson()
    /**
     * newBuilder derives from the shared base client, so this client keeps the base's connection
     * pool and interceptors and changes only the timeouts: 10 s to connect, 15 s between reads.
     */
    internal val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class PayoffTag(
        val category_group: String? = null,
        val slug: String? = null,
        val label: String? = null,
        val copy_key: String? = null
    )

    /**
     * Property names must stay snake_case because Gson matches them to JSON keys literally. Every
     * constructor parameter has a default, so Kotlin emits a no-arg constructor, and Gson keeps
     * these defaults for keys the reply leaves out.
     */
    data class Response(
        val intro_one_liner: String? = null,
        val interests: List<String> = emptyList(),
        val what_im_into: String? = null,
        val whats_new: String? = null,
        val pronouns: String? = null,
        val character_sketch: String? = null,
        val generated_at: String? = null,
        val has_profile: Boolean = false,
        val profile_strength_pct: Int? = null,
        val completeness: Int? = null,
        val completeness_source: String? = null,
        val onboarding_payoff: OnboardingPayoff? = null,
        val missing: List<String> = emptyList(),
        val should_extend: Boolean = false,
        val profile_completion_user_prompt: String? = null,
        val profile_completion_segments: List<ProfileReflectionSegmentWire>? = null,
        val extend_suggestion: String? = null,
        val role: String? = null,
        val is_staff: Boolean = false,
        val analytics_context: AnalyticsContext? = null,
        val activities: ActivitiesBlock? = null,
        val onboarding_experience: String? = null,
        val home_events: List<HomeEvent> = emptyList(),
        val home_events_source: String? = null,
        val home_events_pending: Boolean = false
    )

    data class OnboardingPayoff(
        val interests: List<String> = emptyList(),
        val intents: List<String> = emptyList(),
        val location: String? = null,
        val count: Int = 0,
        val summary: String? = null,
        val interview_ready: Boolean = false,
        val known_tags: List<PayoffTag>? = null,
        val tag_groups: List<PayoffTagGroup>? = null,
        val tags_ready: Boolean? = null,
        val lines: PayoffLines? = null,
        val logistics: PayoffLogistics? = null
    )

    data class PayoffLines(
        val loves: List<String>? = null,
        val wants_to_try: List<String>? = null,
        val with: List<String>? = null
    )

    data class PayoffTagGroup(
        val group: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
        val tags: List<PayoffTag>? = null
    )

    data class PayoffLogistics(
        val show: Boolean? = null,
        val rows: List<PayoffLogisticsRow>? = null
    )

    data class PayoffLogisticsRow(
        val attribute_id: String? = null,
        val select: String? = null,
        val question_copy_key: String? = null,
        val question: String? = null,
        val options: List<PayoffLogisticsOption>? = null
    )

    data class PayoffLogisticsOption(
        val value: String? = null,
        val label: String? = null,
        val copy_key: String? = null
    )

    data class AnalyticsContext(
        val audience: String? = null,
        val role: String? = null,
        val is_internal: Boolean? = null,
        val is_active: Boolean? = null,
        val is_test: Boolean? = null,
        val test_account_kind: String? = null,
        val is_consim: Boolean? = null,
        val is_agent: Boolean? = null,
        val analytics_excluded: Boolean? = null,
        val is_genuine_member: Boolean? = null
    )

    data class ActivitiesBlock(
        val enabled: Boolean? = null,
        val ready: Boolean? = null,
        val state: String? = null,
        val missing: List<MissingItem>? = null,
        val member_invitation: MemberInvitation? = null
    )

    data class MissingItem(
        val key: String? = null,
        val label: String? = null
    )

    data class MemberInvitation(
        val id: String? = null,
        val title: String? = null,
        val status: String? = null,
        val pending_review: Boolean? = null
    )

    /**
     * time_windows reuses SpotkaInvitationsClient's TimeWindow type, so both clients deserialize
     * windows the same way.
     */
    data class HomeEvent(
        val cost_model: String? = null,
        val price_pln: Double? = null,
        val place: String? = null,
        val time_windows: List<SpotkaInvitationsClient.TimeWindow>? = null,
        val description: String? = null,
        val host_name: String? = null,
        val host_avatar_url: String? = null,
        val match_tag: String? = null,
        val invitation_id: String? = null,
        val title: String? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val capacity: Int? = null,
        val seats_taken: Int? = null,
        val source: String? = null,
        val is_favorite: Boolean? = null,
        val image_url: String? = null,
        val image_card_url: String? = null,
        val image_thumb_url: String? = null,
        val match_reason: String? = null
    )

    /**
     * A statusCode of 0 marks failures with no usable HTTP response. An empty errorCode means the
     * server's error body carried no readable code.
     */
    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String?
        ) : Result()
    }

    suspend fun fetchProfile(
        googleIdToken: String,
        uiLanguage: String? = null
    ): Result = withContext(Dispatchers.IO) {
        // A null or blank language adds no query parameter. Otherwise the value is form-encoded,
        // so "pl" stays "pl" and "en US" becomes "en+US".
        val baseBuilder = if (uiLanguage.isNullOrBlank()) {
            "$supabaseUrl/functions/v1/host-mvp-profile"
        } else {
            val encodedLanguage = URLEncoder.encode(uiLanguage, Charsets.UTF_8)
            "$supabaseUrl/functions/v1/host-mvp-profile?ui_language=$encodedLanguage"
        }

        // The anon key goes both as apikey and as the bearer token. The member is identified only
        // by the X-Google-Id-Token header, and the body is always an empty JSON object.
        val request = Request.Builder()
            .url(baseBuilder)
            .post("{}".toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("Prefer", "return=representation")
            .addHeader("apikey", supabaseAnonKey)
            .addHeader("Authorization", "Bearer $supabaseAnonKey")
            .addHeader("X-Google-Id-Token", googleIdToken)
            .build()

        try {
            // use closes the response on every path, including the early return@use, so
            // connections go back to the pool.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()

                // A blank body counts as an error even on a 2xx reply. An empty 200, for example,
                // yields Error(200, "", null).
                if (!response.isSuccessful || body.isBlank()) {
                    // Error bodies carry optional `code` / `message` fields.
                    val rpcError = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
                    // takeIf isJsonPrimitive skips nested objects or arrays, because asString
                    // would throw on them outside the runCatching.
                    val code = rpcError?.get("code")?.takeIf { it.isJsonPrimitive }?.asString
                    val message = rpcError?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                    return@use Result.Error(response.code, code.orEmpty(), message)
                }

                // The success body must be a JSON array, and only its first element is used. An
                // object or malformed body makes Gson throw, and that exception ends as
                // PARSE_ERROR below.
                val tokens = gson.fromJson(body, Array<Response>::class.java) ?: emptyArray()
                val mvp = tokens.firstOrNull()

                // An empty array "[]" reaches this branch with a 2xx status, so callers can tell
                // it apart from transport failures.
                if (mvp == null) {
                    Result.Error(response.code, "EMPTY_PROFILE", null)
                } else if (mvp.has_profile && mvp.intro_one_liner.isNullOrBlank() && mvp.character_sketch.isNullOrBlank()) {
                    Result.Error(response.code, "UNREADABLE_PROFILE_PAYLOAD", null)
                } else {
                    Result.Ok(mvp)
                }
            }
        } catch (error: IOException) {
            // IOException covers connect and read timeouts, DNS failures and errors while reading
            // the body.
            Result.Error(statusCode = 0, errorCode = "NETWORK_ERROR", message = error.message)
        } catch (error: RuntimeException) {
            // RuntimeException catches Gson's syntax and type-mismatch exceptions, so a malformed
            // success body becomes PARSE_ERROR instead of crashing the coroutine.
            Result.Error(statusCode = 0, errorCode = "PARSE_ERROR", message = error.message)
        }
    }

    companion object {
        const val ONBOARDING_LEGACY = "legacy"
        const val ONBOARDING_SEQUENCE = "sequence"
    }

}
