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
            profile = response.profile?.copy(socialsKeys = profileKeys),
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
            action = "suggest",
            urls = urls.map { LinkUrl(it) },
        )
        val req = authedPost("social-profile-enrich", token, gson.toJson(body))
        // linkClient allows a 120-second read, twice the default client's 60.
        execute<SuggestResponse>(req, httpClient = linkClient)
    }

}
