package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The user's own Spotka automation API keys: list, create and revoke against the `key_list`,
 * `key_create` and `key_revoke` actions of the `spotka-api` edge function.
 *
 * Every call takes the caller's auth token and is sent as a Bearer token alongside the anon `apikey`.
 * A failed list returns `null` (not an empty list) so the caller can distinguish "could not load right
 * now" from "you genuinely have no keys".
 */
class SpotkaApiKeysClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {
    /**
     * One key as the list action returns it; property names match the JSON fields. Every property
     * has a default, so fields absent from the response keep those defaults.
     */
    data class ApiKey(
        val id: String = "",
        val key_prefix: String = "",
        val label: String = "",
        val read_only: Boolean = false,
        val allow_messaging: Boolean = false,
        val created_at: String? = null,
        val last_used_at: String? = null,
    )

    /** The raw key returned once at mint time, and its ready-to-copy counterpart. */
    data class CreatedKey(
        val key: String,
        val pasteText: String,
    )

    /**
     * What create reports. Created carries the minted key. Refused carries displayable text, or
     * null when there is none, so callers need a fallback line.
     */
    sealed interface CreateResult {
        data class Created(val key: CreatedKey) : CreateResult
        data class Refused(val message: String?) : CreateResult
    }

    /**
     * A single Gson instance encodes every request payload and decodes every response.
     */
    private val gson = Gson()

    /** Own client with this endpoint's connect/read timeouts. */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * All three actions go to this one URL. The body's "do" field picks the action.
     */
    private fun endpoint() = "$supabaseUrl/functions/v1/spotka-api"

    /**
     * The payload is a flat string map, so even booleans go out as strings, for example
     * {"do":"key_create","allow_messaging":"false"}.
     */
    private fun post(authToken: String, payload: Map<String, String>): Request =
        Request.Builder()
            .url(endpoint())
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
            .build()

    /**
     * The user's API keys. Returns `null` — not an empty list — when the call fails or is not
     * successful, so the caller can tell that apart from a genuine empty answer.
     */
    suspend fun list(authToken: String): List<ApiKey>? = withContext(Dispatchers.IO) {
        try {
            // use closes the response on every path, including the early null return.
            client.newCall(post(authToken, mapOf("do" to "key_list"))).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // Any non-2xx status has already returned null above, so only success bodies get
                // parsed here.
                val body = gson.fromJson(resp.body?.string().orEmpty(), ListResponse::class.java)
                body?.keys  // An empty or unparsable body yields null rather than an empty list.
            }
        } catch (e: Exception) {
            // Network failures and parse exceptions are logged and reported as null, the same as
            // an HTTP failure.
            SentryLogcatAdapter.e("SpotkaApiKeys", "list error", e)
            null
        }
    }

    /**
     * Mints one key. [allowMessaging] defaults false. [label] is trimmed and capped to 60 chars
     * client-side and only sent when non-empty; [purpose] is only sent when non-null.
     */
    suspend fun create(
        authToken: String,
        allowMessaging: Boolean = false,
        label: String = "",
        purpose: String? = null,
    ): CreateResult = withContext(Dispatchers.IO) {
        try {
            // For example, "  Home bot  " becomes "Home bot", and a 75-character label keeps only
            // its first 60.
            val safeLabel = label.trim().take(60)
            // Optional fields are added only when present, so an empty label or a null purpose is
            // left out of the body entirely.
            val payload = mapOf(
                "do" to "key_create",
                "allow_messaging" to (if (allowMessaging) "true" else "false"),
            )
                .plus(if (safeLabel.isEmpty()) emptyMap<String, String>() else mapOf("label" to safeLabel))
                .plus(if (purpose == null) emptyMap<String, String>() else mapOf("purpose" to purpose))
            // Unlike list, the HTTP status is not checked. The outcome depends only on whether the
            // body holds a key, so a refusal body sent with an error status still shows its
            // message.
            client.newCall(post(authToken, payload)).execute().use { resp ->
                val parsed = gson.fromJson(resp.body?.string().orEmpty(), CreateResponse::class.java)
                // The ok flag is not consulted; a missing key alone means refusal.
                if (parsed == null || parsed.key == null) {
                    CreateResult.Refused(refusalText(parsed?.message, parsed?.hint))
                } else {
                    // A missing paste_text becomes an empty string rather than null.
                    CreateResult.Created(CreatedKey(parsed.key, parsed.paste_text ?: ""))
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("SpotkaApiKeys", "create error", e)
            // Exceptions carry no server text, so the caller shows its own generic line.
            CreateResult.Refused(null)
        }
    }

    /**
     * Revokes the key with this Spotka-side [id]. Returns whether the call succeeded outright; an HTTP
     * error is not retried here.
     */
    suspend fun revoke(authToken: String, id: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The response body is never read; only the status decides the result.
            client.newCall(post(authToken, mapOf("do" to "key_revoke", "id" to id))).execute()
                .use { resp -> resp.isSuccessful }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("SpotkaApiKeys", "revoke error", e)
            false
        }
    }

    private data class ListResponse(
        val ok: Boolean = false,
        val keys: List<ApiKey> = emptyList(),
    )

    internal data class CreateResponse(
        val ok: Boolean = false,
        val key: String? = null,
        val paste_text: String? = null,
        val message: String? = null,
        val hint: String? = null,
    )

    /**
     * refusalText is public on the companion, so it can be called without an instance.
     */
    companion object {
        /**
         * Folds Spotka's refusal `message` + `hint` into one displayable string. `null` only when there
         * is no message to show — callers fall back to their own generic line rather than rendering a
         * blank one.
         */
        fun refusalText(message: String?, hint: String?): String? {
            // Both parts are trimmed. For example, message " Limit reached " and hint "Revoke one
            // first." give "Limit reached Revoke one first."
            val m = message?.trim().orEmpty()
            // A blank message yields null even when a hint exists; the hint is never shown alone.
            if (m.isEmpty()) return null
            val h = hint?.trim().orEmpty()
            return if (h.isEmpty()) m else "$m $h"
        }
    }
}
