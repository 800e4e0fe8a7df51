/*
 * Sends an email signup to the spotka-waitlist edge function and maps the outcome to a Result.
 * join builds the body with payload and runs the blocking call on the IO dispatcher. It returns
 * Joined only when the HTTP status is a success and the JSON envelope reports success. Anything
 * else becomes Failed with the status code, or -1 for exceptions. The client derives from
 * SponicHttp.base with shorter timeouts, so it keeps the Sentry interceptor and gets the region
 * header.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SpotkaWaitlistClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    private val gson = Gson()

    sealed class Result {
        object Joined : Result()
        data class Failed(val statusCode: Int, val message: String?) : Result()
    }

    /**
     * Missing JSON fields fall back to success = false and error = null.
     */
    private data class Envelope(
        val success: Boolean = false,
        val error: String? = null,
    )

    suspend fun join(email: String, uiLanguageCode: String, consentText: String): Result = withContext(Dispatchers.IO) {
        val body = gson.toJson(payload(email, uiLanguageCode, consentText)).toRequestBody(JSON)

        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-waitlist")
            .header("apikey", supabaseAnonKey)
            .post(body)
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A non-2xx status reports its code with at most the first 200 characters of
                    // the body.
                    return@withContext Result.Failed(response.code, raw.take(200))
                }
                val parsed = runCatching { gson.fromJson(raw, Envelope::class.java) }.getOrNull()
                if (parsed?.success == true) return@withContext Result.Joined
                // A 2xx response whose envelope is missing, unparseable or unsuccessful prefers
                // the server's error, and otherwise falls back to the truncated body.
                return@withContext Result.Failed(response.code, parsed?.error ?: raw.take(200))
            }
        } catch (e: Exception) {
            // Network and I/O exceptions report -1 as the status code.
            Result.Failed(-1, e.message)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val UI_LANGUAGES = setOf("pl", "en", "uk", "be", "ru")
        const val SOURCE = "spotka-app-beta"

        fun normalizeUiLanguage(value: String?): String {
            // For example, "en-US" gives "en", "pt_BR" gives "pt", which is not in the set and so
            // becomes "en", and null gives "" and then "en".
            val base = (value ?: "").trim().lowercase(Locale.ROOT).split('-', '_').firstOrNull().orEmpty()
            return if (UI_LANGUAGES.contains(base)) base else "en"
        }

        /**
         * The email is trimmed and lowercased. The consent text is trimmed and capped at 300
         * characters. analytics_consent is always false and website is always empty.
         */
        fun payload(email: String, uiLanguageCode: String, consentText: String): Map<String, Any> {
            return mapOf(
                "email" to email.trim().lowercase(Locale.ROOT),
                "source" to SOURCE,
                "lang" to normalizeUiLanguage(uiLanguageCode),
                "consent_text" to consentText.trim().take(300),
                "analytics_consent" to false,
                "website" to "",
            )
        }
    }
}
