/*
 * Wraps the profile-acquisition Edge Function: the public calls build an OkHttp request carrying
 * the bearer token and the anon key, then hand it to execute, which runs it blocking inside the
 * caller's Dispatchers.IO context and maps the status and body onto Result. The nested data
 * classes mirror the JSON that Gson fills by property name. fetch yields the whole GetResponse,
 * while submit yields a PostResponse that mergeSurfaces folds into the held GET state. reportShown
 * records impressions and returns only a ShownResponse.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the `profile-acquisition` Edge Function.
 *
 * Fetches the per-surface acquisition cards ([SurfaceBlock] / [AcquisitionCardModel]),
 * the overall profile strength ([OverallStrength]) and the profile slot surface,
 * submits card actions ([submit]) and reports shown cards ([reportShown]).
 *
 * Main-safe: everything runs on Dispatchers.IO behind a suspend + Result
 * boundary — HTTP and parse failures come back as [Result.Error] instead of
 * being thrown; only cancellation propagates.
 */
class ProfileAcquisitionClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    httpClient: OkHttpClient = SponicHttp.base
) {

    /** Backend card model (snake_case property names match the JSON contract). */
    data class AcquisitionCardModel(
        // The alternate key also accepts the older `question_id`.
        @SerializedName(value = "catalog_question_id", alternate = ["question_id"])
        val catalog_question_id: String? = null,
        val schema_version: Int? = null,
        val goal_id: String? = null,
        val attribute_id: String? = null,
        val surface: String? = null,
        val presentation: String? = null,
        val prompt: PromptBlock? = null,
        val options: List<OptionBlock>? = null,
        val visible_count: Int? = null,
        val selected: List<String>? = null,
        val constraints: Constraints? = null,
        // Defaults to true when the field is absent.
        val allow_skip: Boolean = true,
        val allow_reject: Boolean = false,
        val interview_handoff: InterviewHandoff? = null,
    )

    /**
     * Carries the card's item-count bounds as sent; both may be null, and nothing in this client
     * enforces them.
     */
    data class Constraints(
        val min_items: Int? = null,
        val max_items: Int? = null,
    )

    // The server's overall profile strength.
    data class OverallStrength(
        val display_pct: Int? = null,
        val readiness_pct: Int? = null,
        val missing: List<String>? = null,
        val raw_pct: Int? = null,
        val interview_pct: Int? = null,
        val registry_pct: Int? = null,
        val carry_pct: Int? = null,
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps
     * these defaults for keys missing from the body.
     */
    data class GetResponse(
        val enabled: Boolean = false,
        val surfaces: List<SurfaceBlock> = emptyList(),
        val overall: OverallStrength? = null,
        val profile_slot_surface: String? = null,
        val profile_slot_known: Boolean = false,
        val error: String? = null,
    )

    data class InterviewHandoff(
        val interview_type: String? = null,
        val goal_ids: List<String>? = null,
        val hints: List<String>? = null,
    )

    data class OptionBlock(
        val value: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
    )

    data class PromptBlock(
        val text: String? = null,
        val copy_key: String? = null,
    )

    /**
     * surface is the key mergeSurfaces matches on; entries whose key is null or blank in a POST
     * update never reach the merged state.
     */
    data class SurfaceBlock(
        val surface: String? = null,
        val display_pct: Int? = null,
        val readiness_pct: Int? = null,
        val missing: List<String>? = null,
        val card: AcquisitionCardModel? = null,
    )

    // Response to a POST action: same surface/overall block as GetResponse plus `ok`.
    data class PostResponse(
        val ok: Boolean = false,
        val enabled: Boolean = false,
        val surfaces: List<SurfaceBlock> = emptyList(),
        val overall: OverallStrength? = null,
        val profile_slot_surface: String? = null,
        val profile_slot_known: Boolean = false,
        val error: String? = null,
    )

    /**
     * statusCode is the HTTP status, or -1 when no response was obtained; errorCode is the
     * server's error field, "unknown", "malformed_response" or "network_error".
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class Error(val statusCode: Int, val errorCode: String, val message: String? = null) : Result<Nothing>()
    }

    /**
     * Shared by all calls to encode request maps and decode response bodies.
     */
    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()
    /**
     * newBuilder derives from the injected client, so both clients share its connection pool and
     * interceptors while overriding only the timeouts.
     */
    private val client = httpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    // Used by submit(): same settings with a longer read timeout.
    private val writeClient = client.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** GET the current surface cards and overall strength. */
    suspend fun fetch(authToken: String): Result<GetResponse> = withContext(Dispatchers.IO) {
        // impressions=client and chip_layout=more match the values submit puts in its POST body.
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/profile-acquisition?impressions=client&chip_layout=more")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        // No client is passed, so the 20-second read timeout applies.
        execute(request, GetResponse::class.java)
    }

    /**
     * POST an action for an attribute on a surface and return the refreshed
     * surface cards. Uses the client with the longer read timeout.
     */
    suspend fun submit(
        authToken: String,
        action: String,
        attributeId: String,
        values: List<String>? = null,
        surface: String,
        channel: String = "quick_pick",
        // When true, `replace: true` is sent; otherwise the field is omitted.
        replace: Boolean = false
    ): Result<PostResponse> = withContext(Dispatchers.IO) {
        // buildMap keeps insertion order, so replace leads the JSON when set; for replace=true and
        // values=["a"], the body starts {"replace":true,"action":… and ends "values":["a"]}.
        val body = buildMap {
            if (replace) put("replace", true)
            put("action", action)
            put("attribute_id", attributeId)

            put("surface", surface)
            put("channel", channel)
            put("impressions", "client")
            put("chip_layout", "more")
            // A null values list leaves the key out entirely rather than sending null.
            if (values != null) put("values", values)
        }
        // Goes to the bare function path; the flags that fetch sends in the query travel in the
        // body here.
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/profile-acquisition")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(gson.toJson(body).toRequestBody(jsonMedia))
            .build()
        execute(request, PostResponse::class.java, writeClient)
    }

    /**
     * POST the attribute ids whose cards were shown to the user
     * (`action = "shown"`).
     */
    suspend fun reportShown(
        authToken: String,
        attributeIds: List<String>
    ): Result<ShownResponse> = withContext(Dispatchers.IO) {
        // An empty attributeIds list is still posted as an empty array.
        val body = mapOf("action" to "shown", "attribute_ids" to attributeIds)
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/profile-acquisition")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(gson.toJson(body).toRequestBody(jsonMedia))
            .build()
        // Uses the default client and its 20-second read timeout.
        execute(request, ShownResponse::class.java)
    }

    /**
     * recorded holds the ids the server lists back; there is no check that it equals what was
     * sent.
     */
    data class ShownResponse(
        val ok: Boolean = false,
        val recorded: List<String>? = null,
        val error: String? = null,
    )

    // Malformed or unexpected JSON becomes Result.Error, never a crash.
    private fun <T : Any> execute(request: Request, klass: Class<T>, httpClient: OkHttpClient = client): Result<T> =
        try {
            /**
             * use closes the response on every branch, including when parsing throws.
             */
            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // Any non-2xx status lands here; the body is read as a PostResponse only to pull
                // out its error field, and the raw text is kept as the message.
                if (!response.isSuccessful) {
                    val code = try {
                        // A 401 with {"error":"x"} gives Error(401, "x", raw); an empty body makes
                        // Gson return null and a non-JSON body throws, and both give "unknown".
                        gson.fromJson(raw, PostResponse::class.java)?.error ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    Result.Error(response.code, code, raw)
                } else {
                    // A 2xx with an empty body parses to null, so a 200 can still come back as
                    // Error(200, "malformed_response", raw).
                    val parsed = try { gson.fromJson(raw, klass) } catch (_: Exception) { null }
                    if (parsed == null) Result.Error(response.code, "malformed_response", raw)
                    else Result.Ok(parsed)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate, not turn into a network error.
            throw e
        } catch (e: Exception) {
            // Timeouts, I/O failures and other non-cancellation exceptions end here, with no HTTP
            // status.
            Result.Error(-1, "network_error", e.message)
        }

    companion object {
        /**
         * Merges a POST response into held GET state: surfaces the update
         * carries (non-blank keys only) replace held surfaces with the same
         * key, other held surfaces stay, and new ones are appended. Without a
         * held state the update's own surfaces form the result. `enabled`
         * always takes the fresh value; the POST's `ok`/`error` are not merged.
         */
        fun mergeSurfaces(base: GetResponse?, update: PostResponse): GetResponse {
            // Dropping blank keys keeps unkeyed surfaces from matching or being appended.
            val incoming = update.surfaces.filter { !it.surface.isNullOrBlank() }
            // A POST without an overall block keeps the held strength.
            val overall = update.overall ?: base?.overall
            // The update's slot surface always wins, so a null in the POST clears a held value.
            val slotSurface = update.profile_slot_surface
            if (base == null)
                return GetResponse(update.enabled, incoming, overall, slotSurface, update.profile_slot_known)
            // Held order is preserved. With held [A, B] and incoming [B', C], this yields [A, B'].
            val replaced = base.surfaces.map { held ->
                incoming.firstOrNull { it.surface == held.surface } ?: held
            }
            // Keys not held before, C in that example, go at the end, giving [A, B', C].
            val appended = incoming.filter { response ->
                base.surfaces.none { it.surface == response.surface }
            }
            // copy carries base.error over unchanged; profile_slot_known stays true once either
            // side reports it.
            return base.copy(
                enabled = update.enabled,
                surfaces = replaced + appended,
                overall = overall,
                profile_slot_surface = slotSurface,
                profile_slot_known = update.profile_slot_known || base.profile_slot_known
            )
        }
    }
}
