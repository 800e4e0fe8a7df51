/*
 * Requests a mobile copy bundle from a Supabase edge function and reports the outcome as a sealed
 * result rather than by throwing. fetchMobileBundle runs on the IO dispatcher, sends a GET with
 * bearer token and anon key headers through a client derived from SponicHttp.base, and parses a
 * successful body with Gson into BundleResponse.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches the mobile copy bundle from the `copy-bundle` edge function.
 */
class CopyRegistryClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY
) {
    /**
     * Every field is nullable with a default, so keys absent from the JSON stay null; snake_case
     * names match the JSON keys because Gson maps by field name.
     */
    data class BundleResponse(
        val release_id: String? = null,
        val surface: String? = null,
        val locale: String? = null,
        val fallback_locale: String? = null,
        val version: Int? = null,
        val hash: String? = null,
        val updated_at: String? = null,
        val strings: Map<String, String>? = null,
        val source: String? = null
    )

    sealed class Result {
        data class Ok(val response: BundleResponse) : Result()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result()
    }

    private val gson = Gson()
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun fetchMobileBundle(authToken: String, locale: String): Result = withContext(Dispatchers.IO) {
        // Only forms like "de" or "pt-BR" pass; "pt_br" or "EN" fall back to "en".
        val safeLocale = locale.takeIf { it.matches(Regex("^[a-z]{2}(-[A-Z]{2})?$")) } ?: "en"
        val url = "$supabaseUrl/functions/v1/copy-bundle?surface=mobile&locale=$safeLocale"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val code = try {
                        // A non-JSON body or one without an "error" key yields "unknown".
                        gson.fromJson(raw, Map::class.java)?.get("error")?.toString()
                    } catch (e: Exception) {
                        null
                    } ?: "unknown"
                    return@withContext Result.Error(resp.code, code, raw)
                }
                val parsed: BundleResponse = gson.fromJson(raw, BundleResponse::class.java)
                Result.Ok(parsed)
            }
        } catch (e: Exception) {
            // Status -1 marks a failure with no usable HTTP status, including a success body that
            // Gson cannot parse.
            Result.Error(-1, "network_error", e.message)
        }
    }
}
