/*
 * Calls the Supabase auth REST endpoints through OkHttp, and every public method switches to
 * Dispatchers.IO before doing blocking network work. The Google ID-token and password sign-ins
 * only build a JSON body and pass it to requestSession. The email OTP and magic-link verify calls
 * build their own POST with the anon key in the apikey header. Failures come back as Error values
 * instead of exceptions: HTTP errors keep the status code, the parsed message and the raw body,
 * and any thrown exception becomes status -1 with network_error. The class holds no mutable state,
 * so its methods can be called in any order.
 */
package com.peldanor.sponic.auth

import com.google.gson.Gson
import com.peldanor.sponic.SponicaEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class SupabaseSessionClient(
    private val supabaseUrl: String,
    private val supabaseAnonKey: String,
    private val gson: Gson,
    private val json: MediaType,
    private val client: OkHttpClient
) {
    suspend fun exchangeGoogleIdToken(
        googleIdToken: String,
        nonce: String?
    ): Result = withContext(Dispatchers.IO) {
        // A mutable map lets the nonce key be added only when present, so a null or blank nonce
        // leaves just provider and id_token.
        val body = mutableMapOf<String, String>(
            "provider" to "google",
            "id_token" to googleIdToken
        )
        if (!nonce.isNullOrBlank()) body["nonce"] = nonce
        val payload = gson.toJson(body)
        requestSession("id_token", payload)
    }

    suspend fun sendEmailOtp(email: String, uiLanguage: String): ActionResult = withContext(Dispatchers.IO) {
        // create_user is always sent as true, and the nested data map carries the signup source,
        // the service and the caller's UI language.
        val payload = gson.toJson(
            mapOf(
                "email" to email,
                "create_user" to true,
                "data" to mapOf(
                    "signup_source" to "android-email-otp",
                    "service" to "spotka",
                    "ui_language" to uiLanguage
                )
            )
        )
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/otp")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(json))
            .build()
        try {
            // use closes the response even on the early return, and the body is read once into raw
            // because an OkHttp body can be consumed only once.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // return@withContext leaves the whole IO block, not just the use lambda, so a
                // non-2xx status never reaches Ok.
                if (!response.isSuccessful) return@withContext ActionResult.Error(
                    statusCode = response.code,
                    message = parseError(raw),
                    rawResponse = raw
                )
                ActionResult.Ok
            }
        } catch (e: Exception) {
            ActionResult.Error(
                statusCode = -1,
                message = "network_error",
                rawResponse = "${e::class.java.simpleName}: ${e.message}"
            )
        }
    }

    suspend fun signInWithPassword(email: String, password: String): Result = withContext(Dispatchers.IO) {
        // The normalized form is used only for the test-address check and the simple test call,
        // while the standard payload below sends email exactly as given.
        val normalizedEmail = email.trim().lowercase()
        // Testiniams el. paštams pirmiausia bandomas supaprastintas slaptažodžio prisijungimas;
        // tik gavus HTTP 404 grįžtama į įprastą slaptažodžio kelią.
        if (isSimpleTestLoginEmail(normalizedEmail, isStaging = supabaseUrl == SponicaEnvironment.STAGING.supabaseUrl)) {
            val testResult = signInWithSimpleTestPassword(normalizedEmail, password)
            // Every outcome except a 404 error is returned as-is: a success, or for example a 401,
            // ends here, and only a 404 falls through to the standard password path.
            if (testResult !is Result.Error || testResult.statusCode != 404) {
                return@withContext testResult
            }
        }
        val payload = gson.toJson(mapOf("email" to email, "password" to password))
        requestSession("password", payload)
    }

    suspend fun verifyMagicLinkTokenHash(
        type: String,
        tokenHash: String
    ): Result = withContext(Dispatchers.IO) {
        // Any type other than magiclink or signup is rejected locally with a 400 and no network
        // call.
        if (type != "magiclink" && type != "signup") {
            return@withContext Result.Error(
                statusCode = 400,
                message = "invalid_auth_link_type",
                rawResponse = null
            )
        }
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/verify")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(
                gson.toJson(
                    mapOf(
                        "type" to type,
                        "token_hash" to tokenHash
                    )
                ).toRequestBody(json)
            )
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.Error(
                        statusCode = response.code,
                        message = parseError(raw),
                        rawResponse = raw
                    )
                }
                // If toSession returns null, the result becomes invalid_session_response, which
                // carries the successful HTTP code together with the raw body.
                val parsed = gson.fromJson(raw, TokenResponse::class.java)
                val session = parsed.toSession(rawPayload = null)
                    ?: return@withContext Result.Error(
                        statusCode = response.code,
                        message = "invalid_session_response",
                        rawResponse = raw
                    )
                Result.Ok(session)
            }
        } catch (e: Exception) {
            Result.Error(
                statusCode = -1,
                message = "network_error",
                rawResponse = "${e::class.java.simpleName}: ${e.message}"
            )
        }
    }
}
