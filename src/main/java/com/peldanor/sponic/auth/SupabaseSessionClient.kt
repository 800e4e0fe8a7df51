/*
 * Wraps the HTTP calls used to sign in, refresh tokens and manage the account, and turns every
 * outcome into a sealed result value instead of throwing. The edge-function sign-ins (Google ID
 * token, password, alias) each receive a token_hash and then call verifyMagicLinkTokenHash. That
 * method, verifyEmailOtp and refresh all parse a TokenResponse and build a Session through
 * toSession. Every public call moves to the IO dispatcher and shares one OkHttpClient per
 * instance. Failures carry either the HTTP status with a code from parseError, or status -1 with
 * "network_error" when the call throws.
 */
package com.peldanor.sponic.auth

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.network.SponicHttp
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Talks to Supabase Auth and the app's edge functions to obtain, refresh and manage sessions.
 */
class SupabaseSessionClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    /** Optional total deadline per request (connect+read+write). */
    callTimeoutMs: Long? = null,
) {
    /**
     * expiresAtMillis is an absolute epoch time in milliseconds, not a duration. When userEmail is
     * omitted, its default reads the email claim from the access token through jwtStringClaim.
     * toSession always passes userEmail explicitly, so this default only applies to Sessions built
     * elsewhere.
     */
    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val expiresAtMillis: Long,
        /** Normalized email. The server response email takes priority; the JWT claim is a fallback. */
        val userEmail: String? = jwtStringClaim(token = accessToken, claim = "email")?.lowercase(Locale.ROOT),
        /** Optional account creation timestamp, when returned by the auth response. */
        val userCreatedAt: String? = null,
    )

    /**
     * The flags come from UserResponse.toAuthUser. The three provider flags come from the identity
     * list, while hasPassword comes from app metadata, so an account can have hasPassword without
     * an email identity.
     */
    data class AuthUser(
        val email: String?,
        val displayName: String? = null,
        val avatarUrl: String? = null,
        val hasGoogle: Boolean,
        val hasApple: Boolean,
        val hasEmail: Boolean,
        val hasPassword: Boolean,
    ) {
        /**
         * This is a getter, so the list is rebuilt on every access. The order is always Google,
         * Apple, Email code, Password, and the list is empty when no flag is set.
         */
        val loginMethodLabels: List<String>
            get() = buildList {
                if (hasGoogle) add("Google")
                if (hasApple) add("Apple")
                if (hasEmail) add("Email code")
                if (hasPassword) add("Password")
            }
    }

    /**
     * statusCode -1 means the call threw before a usable response. errorCode comes from parseError
     * for non-2xx replies, or is a local code such as invalid_session_response when a 2xx body
     * lacks tokens. message holds the raw body or the exception class and text.
     */
    sealed class Result {
        data class Ok(val session: Session) : Result()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result()
    }

    sealed class ActionResult {
        data object Ok : ActionResult()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : ActionResult()
    }

    sealed class UserResult {
        data class Ok(val user: AuthUser) : UserResult()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : UserResult()
    }

    private val gson = Gson()
    private val json = "application/json".toMediaType()
    /**
     * Deriving from SponicHttp.base with newBuilder keeps the base client's shared OkHttp
     * resources while overriding the 10 s connect and 20 s read timeouts. A call timeout is set
     * only when callTimeoutMs is non-null; otherwise the base client's setting stays.
     */
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .apply {
            callTimeoutMs?.let { callTimeout(it, TimeUnit.MILLISECONDS) }
        }
        .build()

    /**
     * This is a two-step exchange: the edge function returns a token_hash, and the session itself
     * only comes from the verify call made afterwards.
     */
    suspend fun exchangeGoogleIdToken(googleIdToken: String, nonce: String? = null): Result = withContext(Dispatchers.IO) {
        val body = mutableMapOf(
            "provider" to "google",
            "google_id_token" to googleIdToken,
        )
        // The nonce key is left out entirely when it is null or blank, rather than being sent as
        // an empty value.
        if (!nonce.isNullOrBlank()) {
            body["nonce"] = nonce
        }
        val bodyJson = gson.toJson(body)
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/mobile-signup?action=exchange_google_id_token")
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $supabaseAnonKey")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        try {
            // execute blocks the IO thread. use closes the response on every path, including the
            // early returns inside the lambda.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.Error(response.code, parseError(raw), raw)
                }
                // A body that is not JSON yields a null payload rather than an exception. It then
                // falls through to invalid_session_response, carrying the 2xx status of the
                // exchange call.
                val payload = runCatching { JSONObject(raw) }.getOrNull()
                val tokenHash = payload?.optString("token_hash").orEmpty()
                if (tokenHash.isNotBlank()) {
                    // optString with a default gives "magiclink" when the type key is absent, so
                    // the verify call always receives a type.
                    val tokenType = payload?.optString("type", "magiclink") ?: "magiclink"
                    // The verify result is returned unchanged. A failure at this step therefore
                    // reports the verify call's status and code, not the exchange call's.
                    return@withContext verifyMagicLinkTokenHash(tokenHash = tokenHash, type = tokenType)
                }

                Result.Error(
                    statusCode = response.code,
                    errorCode = "invalid_session_response",
                    message = raw,
                )
            }
        } catch (e: Exception) {
            // Any exception here, including one thrown inside verifyMagicLinkTokenHash or while
            // parsing, becomes status -1 with the exception class name and message.
            Result.Error(
                statusCode = -1,
                errorCode = "network_error",
                message = "${e.javaClass.simpleName}: ${e.message}",
            )
        }
    }

    /**
     * The private helper does not switch dispatchers itself, so this withContext is what keeps its
     * blocking execute off the caller's thread.
     */
    suspend fun signInWithPassword(email: String, password: String): Result = withContext(Dispatchers.IO) {
        signInWithSimpleTestPassword(email = email, password = password)
    }

    /**
     * Direct password login:
     * mobile-signup?action=test_password_login -> token_hash -> /auth/v1/verify.
     */
    private suspend fun signInWithSimpleTestPassword(email: String, password: String): Result {
        // This follows the same edge-function-then-verify flow as the Google exchange, but with
        // plain email and password fields.
        val bodyJson = gson.toJson(mapOf("email" to email, "password" to password))
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/mobile-signup?action=test_password_login")
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $supabaseAnonKey")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // use is inline, so this return exits signInWithSimpleTestPassword directly with
                // the error.
                if (!response.isSuccessful) return Result.Error(response.code, parseError(raw), raw)
                val payload = runCatching { JSONObject(raw) }.getOrNull()
                val tokenHash = payload?.optString("token_hash").orEmpty()
                if (tokenHash.isBlank()) {
                    return Result.Error(response.code, "invalid_session_response", raw)
                }
                val tokenType = payload?.optString("type", "magiclink") ?: "magiclink"
                verifyMagicLinkTokenHash(tokenHash = tokenHash, type = tokenType)
            }
        } catch (e: Exception) {
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * This uses the same token_hash flow as password login. Only the alias is sent, and the action
     * is test_login.
     */
    suspend fun signInWithTestAlias(alias: String): Result = withContext(Dispatchers.IO) {
        val bodyJson = gson.toJson(mapOf("alias" to alias))
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/mobile-signup?action=test_login")
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $supabaseAnonKey")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@withContext Result.Error(response.code, parseError(raw), raw)
                val payload = runCatching { JSONObject(raw) }.getOrNull()
                val tokenHash = payload?.optString("token_hash").orEmpty()
                if (tokenHash.isBlank()) {
                    return@withContext Result.Error(response.code, "invalid_session_response", raw)
                }
                val tokenType = payload?.optString("type", "magiclink") ?: "magiclink"
                verifyMagicLinkTokenHash(tokenHash = tokenHash, type = tokenType)
            }
        } catch (e: Exception) {
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Sends an email OTP via /auth/v1/otp; the code can be verified with /auth/v1/verify.
     * create_user=true lets first-time emails create accounts.
     */
    suspend fun sendEmailOtp(email: String, uiLanguage: String): ActionResult = withContext(Dispatchers.IO) {
        // The top-level data map is sent as user data. lowercase() without a locale is
        // locale-invariant, so for example "EN" always becomes "en".
        val bodyJson = gson.toJson(
            mapOf(
                "email" to email,
                "create_user" to true,
                "data" to mapOf("ui_language" to uiLanguage.lowercase())
            )
        )
        // Unlike the edge-function calls, this request sends only the apikey header, with no
        // Authorization bearer.
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/otp")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext ActionResult.Error(response.code, parseError(raw), raw)
                }
                // The response body is read but ignored on success. Any 2xx reply counts as the
                // code having been sent.
                ActionResult.Ok
            }
        } catch (e: Exception) {
            ActionResult.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Verifies an email OTP code with /auth/v1/verify (type=email).
     * Returns an auth session on success (access_token + refresh_token).
     */
    suspend fun verifyEmailOtp(email: String, token: String): Result = withContext(Dispatchers.IO) {
        val bodyJson = gson.toJson(mapOf("type" to "email", "email" to email, "token" to token))
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/verify")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.Error(response.code, parseError(raw), raw)
                }
                // Gson fills TokenResponse fields by their serialized names. Any field missing
                // from the JSON stays null and is handled inside toSession.
                val tokenResponse = gson.fromJson(raw, TokenResponse::class.java)
                // No fallback refresh token is passed, so a verify reply without a refresh_token
                // yields invalid_session_response.
                val session = tokenResponse.toSession(fallbackRefreshToken = null)
                    ?: return@withContext Result.Error(response.code, "invalid_session_response", raw)
                Result.Ok(session)
            }
        } catch (e: Exception) {
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * This is the shared final step for every token_hash sign-in, and it is public so a hash
     * obtained elsewhere can be verified the same way. type is passed through as given.
     */
    suspend fun verifyMagicLinkTokenHash(tokenHash: String, type: String): Result = withContext(Dispatchers.IO) {
        val bodyJson = gson.toJson(mapOf("type" to type, "token_hash" to tokenHash))
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/verify")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.Error(response.code, parseError(raw), raw)
                }
                val tokenResponse = gson.fromJson(raw, TokenResponse::class.java)
                val session = tokenResponse.toSession(fallbackRefreshToken = null)
                    ?: return@withContext Result.Error(response.code, "invalid_session_response", raw)
                Result.Ok(session)
            }
        } catch (e: Exception) {
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    suspend fun setPassword(newPassword: String, accessToken: String): ActionResult = withContext(Dispatchers.IO) {
        val bodyJson = gson.toJson(mapOf("password" to newPassword))
        // This call is authenticated as the user: the anon key goes in apikey and the caller's
        // access token in Authorization. An expired token therefore surfaces as an
        // ActionResult.Error carrying the server's status.
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/account-password")
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext ActionResult.Error(response.code, parseError(raw), raw)
                }
                ActionResult.Ok
            }
        } catch (e: Exception) {
            ActionResult.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Deletes the signed-in account via `delete-my-account`. */
    suspend fun deleteMyAccount(confirmation: String, accessToken: String): ActionResult = withContext(Dispatchers.IO) {
        // The confirmation string is sent as is. Only the server's status decides success, and the
        // body of a 2xx reply is ignored.
        val bodyJson = gson.toJson(mapOf("confirmation" to confirmation))
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/delete-my-account")
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext ActionResult.Error(response.code, parseError(raw), raw)
                }
                ActionResult.Ok
            }
        } catch (e: Exception) {
            ActionResult.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    suspend fun fetchUser(accessToken: String): UserResult = withContext(Dispatchers.IO) {
        // This is a GET with the user's bearer token and no body. It returns identities and
        // metadata that toAuthUser reduces to flags.
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/user")
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext UserResult.Error(response.code, parseError(raw), raw)
                }
                // An empty body makes Gson return null, which maps to invalid_user_response
                // instead of an exception.
                val parsed = gson.fromJson(raw, UserResponse::class.java)
                    ?: return@withContext UserResult.Error(response.code, "invalid_user_response", raw)
                UserResult.Ok(parsed.toAuthUser())
            }
        } catch (e: Exception) {
            UserResult.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * The current refresh token is passed as the fallback, so a reply without a new refresh_token
     * still produces a Session that keeps the old one.
     */
    suspend fun refresh(refreshToken: String): Result = withContext(Dispatchers.IO) {
        val bodyJson = gson.toJson(mapOf("refresh_token" to refreshToken))
        requestSession(grantType = "refresh_token", bodyJson = bodyJson, fallbackRefreshToken = refreshToken)
    }

    /**
     * This is not a suspend function. It relies on its caller, refresh, already running on the IO
     * dispatcher. grantType goes into the query string while the credentials go in the JSON body.
     */
    private fun requestSession(
        grantType: String,
        bodyJson: String,
        fallbackRefreshToken: String? = null,
    ): Result {
        val request = Request.Builder()
            .url("$supabaseUrl/auth/v1/token?grant_type=$grantType")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(json))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return Result.Error(response.code, parseError(raw), raw)
                }
                val tokenResponse = gson.fromJson(raw, TokenResponse::class.java)
                val session = tokenResponse.toSession(fallbackRefreshToken)
                    ?: return Result.Error(response.code, "invalid_session_response", raw)
                Result.Ok(session)
            }
        } catch (e: Exception) {
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * parseError tries the keys error_code, error, code and msg in that order, and the first
     * present key wins. For example, {"error":"invalid_grant","msg":"x"} gives "invalid_grant".
     * Gson reads JSON numbers as Double, so {"code":400} gives "400.0". An empty body parses to
     * null and returns "unknown", and malformed or non-object JSON throws and also returns
     * "unknown".
     */
    private fun parseError(raw: String): String {
        return try {
            val body = gson.fromJson(raw, Map::class.java) as? Map<String, Any?>
            body?.get("error_code")?.toString()
                ?: body?.get("error")?.toString()
                ?: body?.get("code")?.toString()
                ?: body?.get("msg")?.toString()
                ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * This holds the token reply from both /token and /verify. Every field is nullable, so a
     * partial reply is rejected in toSession rather than by Gson.
     */
    private data class TokenResponse(
        @SerializedName("access_token") val accessToken: String? = null,
        @SerializedName("refresh_token") val refreshToken: String? = null,
        @SerializedName("expires_in") val expiresIn: Long? = null,
        @SerializedName("expires_at") val expiresAt: Long? = null,
        val user: UserResponse? = null,
    ) {
        /**
         * toSession returns null when the access token is missing or blank, or when both the
         * response refresh token and the fallback are blank. Callers map that null to
         * invalid_session_response.
         */
        fun toSession(fallbackRefreshToken: String?): Session? {
            val access = accessToken?.takeIf { it.isNotBlank() } ?: return null
            val refresh = refreshToken?.takeIf { it.isNotBlank() }
                ?: fallbackRefreshToken?.takeIf { it.isNotBlank() }
                ?: return null
            val nowMillis = System.currentTimeMillis()
            // expires_at may arrive in milliseconds or in seconds
            val expiryMillis = when {
                // expires_at takes priority over expires_in. A value above 1,000,000,000,000 is
                // treated as milliseconds and kept; any other positive value is treated as
                // seconds, so 1700000000 becomes 1700000000000. With only expires_in=3600 the
                // expiry is now plus 3,600,000 ms. With neither field, it defaults to one hour
                // from now.
                expiresAt != null && expiresAt > 1_000_000_000_000L -> expiresAt
                expiresAt != null && expiresAt > 0L -> expiresAt * 1000L
                expiresIn != null && expiresIn > 0L -> nowMillis + expiresIn * 1000L
                else -> nowMillis + TimeUnit.HOURS.toMillis(1)
            }
            // The email from the response user object wins. When that email is absent or blank,
            // the email claim inside the access token is used instead, also lowercased with
            // Locale.ROOT.
            val normalizedResponseEmail = user?.email
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.takeIf { it.isNotBlank() }
            // created_at is declared as Any?, so only a String value is kept. A number or object
            // is dropped, and userCreatedAt is then null.
            val accountCreatedAt = (user?.createdAt as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            return Session(
                accessToken = access,
                refreshToken = refresh,
                expiresAtMillis = expiryMillis,
                userEmail = normalizedResponseEmail ?: jwtStringClaim(access, "email")?.lowercase(Locale.ROOT),
                userCreatedAt = accountCreatedAt,
            )
        }
    }

    /**
     * Only the fields read by toAuthUser and toSession are declared here. Both metadata maps keep
     * Gson's raw value types, such as Double for numbers.
     */
    private data class UserResponse(
        val email: String? = null,
        @SerializedName("created_at") val createdAt: Any? = null,
        val identities: List<IdentityResponse>? = null,
        @SerializedName("app_metadata") val appMetadata: Map<String, Any?>? = null,
        @SerializedName("user_metadata") val userMetadata: Map<String, Any?>? = null,
    ) {
        /**
         * metadataString returns the first key whose user_metadata value is a non-blank string
         * after trimming. For example, full_name is preferred over name, and picture over
         * avatar_url.
         */
        private fun metadataString(vararg keys: String): String? =
            keys.firstNotNullOfOrNull { key ->
                (userMetadata?.get(key) as? String)?.trim()?.takeIf { it.isNotBlank() }
            }

        fun toAuthUser(): AuthUser {
            // Provider names are lowercased and collected into a set, so "Google" and a repeated
            // "google" identity collapse into a single entry.
            val providers = identities.orEmpty()
                .mapNotNull { it.provider?.lowercase(Locale.ROOT)?.takeIf { p -> p.isNotBlank() } }
                .toSet()
            // has_password accepts a Boolean, the string "true" in any case, or a number that
            // truncates to a non-zero value. With Gson doubles, 1.0 gives true but 0.5 truncates
            // to 0 and gives false. Any other value, or a missing key, gives false.
            val hasPassword = when (val value = appMetadata?.get("has_password")) {
                is Boolean -> value
                is String -> value.equals("true", ignoreCase = true)
                is Number -> value.toInt() != 0
                else -> false
            }
            // A blank email becomes null, so AuthUser.email is either null or a non-blank string.
            // Unlike the Session email, it is not lowercased here.
            return AuthUser(
                email = email?.takeIf { it.isNotBlank() },
                displayName = metadataString("full_name", "name"),
                avatarUrl = metadataString("picture", "avatar_url"),
                hasGoogle = providers.contains("google"),
                hasApple = providers.contains("apple"),
                hasEmail = providers.contains("email"),
                hasPassword = hasPassword,
            )
        }
    }

    /**
     * Only the provider name is read from each identity entry. Other fields in the identity JSON
     * are ignored by Gson.
     */
    private data class IdentityResponse(
        val provider: String? = null,
    )
}
