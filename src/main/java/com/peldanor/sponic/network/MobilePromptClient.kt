/*
 * Fetches the welcome message prompt from the mobile-prompt edge function for a locale's language
 * code. fetchWelcomeMessage builds the GET URL, sends the bearer token and anon key, and runs the
 * blocking call on the IO dispatcher. The reply becomes Ok with a PromptResponse, or Error
 * carrying the status, an error code and the raw body.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp client for the mobile-prompt edge function. Every request carries the
 * user JWT as a bearer token plus the project's anon key.
 *
 * [fetchWelcomeMessage] pulls the mobile_app_welcome_message prompt for the
 * language part of the given locale.
 */
class MobilePromptClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {

    data class PromptResponse(
        val name: String? = null,
        val display_name: String? = null,
        val prompt_code: String? = null,
        val version: Int? = null,
        val content: String? = null,
        val source: String? = null,
    )

    /**
     * Error uses statusCode -1 when no HTTP response was obtained.
     */
    sealed class Result {
        data class Ok(val response: PromptResponse) : Result()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result()
    }

    private val gson = Gson()
    /**
     * Derived from the shared base client, so it keeps that client's settings but overrides the
     * connect and read timeouts to 10 and 15 seconds.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun fetchWelcomeMessage(authToken: String, locale: String = "en"): Result =
        withContext(Dispatchers.IO) {
            // Keeps only the lowercased language part: "pt-BR" gives "pt", "en_US" gives "en", and
            // a blank locale falls back to "en".
            val lang = locale.substringBefore("-").substringBefore("_").lowercase()
                .ifBlank { "en" }
            val url = "$supabaseUrl/functions/v1/mobile-prompt" +
                "?name=mobile_app_welcome_message&locale=$lang"
            val req = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .get()
                .build()
            try {
                client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // On failure the raw body is kept as the message, and the error code falls
                    // back to "unknown" if the body is not JSON.
                    if (!resp.isSuccessful) {
                        val err = try {
                            gson.fromJson(raw, Map::class.java)?.get("error")?.toString() ?: "unknown"
                        } catch (_: Exception) { "unknown" }
                        Result.Error(resp.code, err, raw)
                    } else {
                        Result.Ok(gson.fromJson(raw, PromptResponse::class.java))
                    }
                }
            } catch (e: Exception) {
                Result.Error(-1, "network_error", e.message)
            }
        }
}
