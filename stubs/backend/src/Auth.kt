/*
 * Stand-in replacement backend for local runs and tests: sign-in and accounts. It answers the
 * GoTrue calls (/auth/v1/otp, /verify, /token, /user) and the edge functions mobile-signup,
 * account-password and delete-my-account. A one-time code is printed to the server log in place
 * of the mail; verify exchanges it (or a token_hash from mobile-signup or the mailed link) for an
 * access token and a rotating refresh token. Access tokens are JWT-shaped so the app can read the
 * sub and email claims, but the server only trusts its own table of issued tokens.
 */
package stubs.backend

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One account. Profile data lives in [ProfileApi]; this holds only what sign-in needs. */
internal class User(val id: String, var email: String, val createdAt: String) {
    var password: String? = null
    val providers = linkedSetOf<String>()
    val userMetadata = LinkedHashMap<String, Any?>()
}

internal class AuthApi(private val b: BackendServer) {
    private class Otp(val code: String, val createdAtMs: Long, var used: Boolean = false)
    private class TokenHash(val userId: String, val type: String, val createdAtMs: Long)
    private class Access(val userId: String, var expiresAtMs: Long)

    private val usersById = LinkedHashMap<String, User>()
    private val usersByEmail = HashMap<String, User>()
    private val otps = HashMap<String, Otp>()
    private val tokenHashes = HashMap<String, TokenHash>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>()
    private val secret = randomString(32).toByteArray()

    val users: Collection<User> get() = usersById.values
    fun userById(id: String?): User? = id?.let { usersById[it] }
    fun userByEmail(email: String?): User? = email?.trim()?.lowercase()?.let { usersByEmail[it] }

    fun lastOtp(email: String): String? = otps[email.trim().lowercase()]?.code

    fun expireAccessTokens() {
        val past = System.currentTimeMillis() - 1
        accessTokens.values.forEach { it.expiresAtMs = past }
    }

    fun register() {
        b.authRoute("otp", ::otp)
        b.authRoute("verify", ::verify)
        b.authRoute("token", ::token)
        b.authRoute("user", ::user)
        b.function("mobile-signup", ::mobileSignup)
        b.function("account-password", ::accountPassword)
        b.function("delete-my-account", ::deleteMyAccount)
    }

    /** The user behind an access token; 401 invalid_token for an unknown or expired one. */
    fun userForToken(token: String?): User {
        val access = token?.let { accessTokens[it] }
        if (access == null || access.expiresAtMs <= System.currentTimeMillis()) {
            throw HttpError(401, mapOf("error" to "invalid_token", "message" to "Invalid or expired access token"))
        }
        return usersById[access.userId]
            ?: throw HttpError(401, mapOf("error" to "invalid_token", "message" to "Account no longer exists"))
    }

    private fun getOrCreate(email: String, provider: String): Pair<User, Boolean> {
        val key = email.trim().lowercase()
        usersByEmail[key]?.let { it.providers += provider; return it to false }
        val user = User(uuid(), key, now())
        user.providers += provider
        usersById[user.id] = user
        usersByEmail[key] = user
        b.log("created account ${user.id} for $key")
        return user to true
    }

    private fun issueTokenHash(user: User, type: String): String {
        val hash = randomString(56, "0123456789abcdef")
        tokenHashes[hash] = TokenHash(user.id, type, System.currentTimeMillis())
        return hash
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Issues a fresh access + refresh token pair and answers GoTrue's token shape. */
    private fun session(user: User): Resp {
        val nowSec = Instant.now().epochSecond
        val exp = nowSec + 3600
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = gson.toJson(
            mapOf(
                "sub" to user.id, "email" to user.email, "role" to "authenticated", "aud" to "authenticated",
                "iat" to nowSec, "exp" to exp, "session_id" to uuid(),
            ),
        )
        val unsigned = "$header.${b64(claims.toByteArray(StandardCharsets.UTF_8))}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val access = "$unsigned.${b64(mac.doFinal(unsigned.toByteArray()))}"
        val refresh = randomString(40)
        accessTokens[access] = Access(user.id, exp * 1000)
        refreshTokens[refresh] = user.id
        return ok(
            mapOf(
                "access_token" to access,
                "expires_in" to 3600,
                "expires_at" to exp,
                "refresh_token" to refresh,
                "user" to userJson(user),
            ),
        )
    }

    /** The user as GoTrue shapes it, with the parts the app reads. */
    fun userJson(user: User): Map<String, Any?> = mapOf(
        "email" to user.email,
        "created_at" to user.createdAt,
        "app_metadata" to mapOf("has_password" to (user.password != null)),
        "user_metadata" to user.userMetadata,
        "identities" to user.providers.map { mapOf("provider" to it) },
    )

    private fun gotrueError(status: Int, code: String, msg: String): Nothing =
        throw HttpError(status, mapOf("code" to status, "error_code" to code, "msg" to msg))

    /** POST /auth/v1/otp: makes a 6-digit code for the email and "mails" it to the log. */
    private fun otp(req: Req): Resp {
        if (req.method != "POST") gotrueError(405, "method_not_allowed", "POST only")
        val email = req.json.text("email")?.lowercase()
        if (email == null || !email.contains('@')) gotrueError(400, "validation_failed", "Unable to validate email address: invalid format")
        val (user, created) = getOrCreate(email, "email")
        // The app sends user data either under options.data or at the top level as data.
        val data = req.json.obj("options")?.obj("data") ?: req.json.obj("data")
        data?.entrySet()?.forEach { (k, v) -> user.userMetadata[k] = plain(v) }
        val code = randomDigits(6)
        otps[email] = Otp(code, System.currentTimeMillis())
        val link = "https://app.example/app?token_hash=${issueTokenHash(user, if (created) "signup" else "magiclink")}" +
            "&type=${if (created) "signup" else "magiclink"}"
        b.mail(email, "your sign-in code is $code, or open the link", link)
        return ok(emptyMap<String, Any>())
    }

    /** POST /auth/v1/verify: an email code, or a token_hash, in exchange for a session. */
    private fun verify(req: Req): Resp {
        val body = req.json
        val tokenHash = body.text("token_hash")
        if (tokenHash != null) {
            val entry = tokenHashes.remove(tokenHash)
            if (entry == null || System.currentTimeMillis() - entry.createdAtMs > 3_600_000L) {
                gotrueError(403, "otp_expired", "Email link is invalid or has expired")
            }
            val user = usersById[entry.userId] ?: gotrueError(403, "user_not_found", "User not found")
            return session(user)
        }
        val email = body.text("email")?.lowercase() ?: gotrueError(400, "validation_failed", "Email or token_hash required")
        val token = body.text("token") ?: gotrueError(400, "validation_failed", "Token required")
        val otp = otps[email]
        // A code lives one hour and works once; a wrong code is told apart from a used or old one.
        if (otp == null || otp.used || System.currentTimeMillis() - otp.createdAtMs > 3_600_000L) {
            gotrueError(403, "otp_expired", "Token has expired or is invalid")
        }
        if (otp.code != token) gotrueError(403, "otp_invalid", "Token is invalid")
        otp.used = true
        val user = usersByEmail[email] ?: gotrueError(403, "user_not_found", "User not found")
        return session(user)
    }

    /** POST /auth/v1/token?grant_type=refresh_token|password|id_token. */
    private fun token(req: Req): Resp {
        val body = req.json
        when (req.query["grant_type"]) {
            "refresh_token" -> {
                val old = body.text("refresh_token")
                // A refresh token works once: using it rotates it out.
                val userId = old?.let { refreshTokens.remove(it) }
                    ?: throw HttpError(400, mapOf("error" to "invalid_grant", "error_description" to "Invalid Refresh Token: Refresh Token Not Found"))
                val user = usersById[userId]
                    ?: throw HttpError(400, mapOf("error" to "invalid_grant", "error_description" to "User not found"))
                return session(user)
            }
            "password" -> {
                val user = userByEmail(body.text("email"))
                val password = body.str("password")
                if (user == null || user.password == null || user.password != password) {
                    throw HttpError(400, mapOf("error" to "invalid_grant", "error_description" to "Invalid login credentials"))
                }
                return session(user)
            }
            "id_token" -> {
                val user = googleUser(body.text("id_token"))
                return session(user)
            }
        }
        throw HttpError(400, mapOf("error" to "unsupported_grant_type", "error_description" to "unsupported grant_type"))
    }

    /** GET /auth/v1/user. */
    private fun user(req: Req): Resp = ok(userJson(userForToken(req.bearer())))

    /**
     * The account behind a Google ID token. This stand-in cannot check Google's signature, so it
     * reads the token's email, name and picture claims as given.
     */
    private fun googleUser(idToken: String?): User {
        val claims = idToken?.split('.')?.getOrNull(1)?.let { part ->
            runCatching { com.google.gson.JsonParser.parseString(String(Base64.getUrlDecoder().decode(part.trim('=')))).asJsonObject }.getOrNull()
        }
        val email = claims?.text("email")?.lowercase()
            ?: throw HttpError(401, mapOf("error" to "invalid_google_token", "message" to "ID token has no email claim"))
        val (user, _) = getOrCreate(email, "google")
        claims.text("name")?.let { user.userMetadata["full_name"] = it }
        claims.text("picture")?.let { user.userMetadata["picture"] = it }
        return user
    }

    /** POST /functions/v1/mobile-signup?action=...: each sign-in path answers a token_hash for verify. */
    private fun mobileSignup(req: Req): Resp {
        val body = req.json
        return when (val action = req.query["action"] ?: body.text("action")) {
            "exchange_google_id_token" -> {
                val user = googleUser(body.text("google_id_token") ?: body.text("id_token"))
                ok(mapOf("token_hash" to issueTokenHash(user, "magiclink"), "type" to "magiclink"))
            }
            "test_password_login" -> {
                val user = userByEmail(body.text("email"))
                if (user == null || user.password == null || user.password != body.str("password")) {
                    throw HttpError(400, mapOf("error" to "invalid_credentials", "message" to "Invalid login credentials"))
                }
                ok(mapOf("token_hash" to issueTokenHash(user, "magiclink"), "type" to "magiclink"))
            }
            "test_login" -> {
                val alias = body.text("alias")?.lowercase()
                    ?: throw HttpError(400, mapOf("error" to "missing_alias", "message" to "alias is required"))
                val email = if (alias.contains('@')) alias else "$alias@stg.invalid"
                val (user, created) = getOrCreate(email, "email")
                ok(mapOf("token_hash" to issueTokenHash(user, if (created) "signup" else "magiclink"), "type" to if (created) "signup" else "magiclink"))
            }
            else -> throw HttpError(400, mapOf("error" to "unknown_action", "message" to "Unknown action: $action"))
        }
    }

    /** POST account-password {password}: sets the password used by password sign-in. */
    private fun accountPassword(req: Req): Resp {
        val user = b.user(req)
        val password = req.json.str("password").orEmpty()
        if (password.length < 6) {
            throw HttpError(422, mapOf("error" to "weak_password", "message" to "Password should be at least 6 characters."))
        }
        user.password = password
        return ok(emptyMap<String, Any>())
    }

    /** POST delete-my-account {confirmation}: removes the account and ends its sessions. */
    private fun deleteMyAccount(req: Req): Resp {
        val user = b.user(req)
        usersById.remove(user.id)
        usersByEmail.remove(user.email)
        otps.remove(user.email)
        accessTokens.values.removeIf { it.userId == user.id }
        refreshTokens.values.removeIf { it == user.id }
        tokenHashes.values.removeIf { it.userId == user.id }
        b.invitations.forgetUser(user.id)
        b.profiles.forget(user.id)
        b.log("deleted account ${user.id} (${user.email})")
        return ok(emptyMap<String, Any>())
    }
}
