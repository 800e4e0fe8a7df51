/*
 * Checks emailed sign-in links and pulls out the fields that can be redeemed. parse accepts only
 * https links to app.example on path /app. It reads the query into a map, where a repeated name
 * keeps its last value. It requires token_hash and an allowed type, and passes return_to through
 * safeReturnTo. It also rebuilds the URL with the credential parameters removed.
 */
package com.peldanor.sponic.auth

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Trust boundary for emailed auth links. Only the exact HTTPS app handoff yields a
 * redeemable token.
 */
object EmailAuthLinkParser {
    const val APP_ORIGIN = "https://app.example"

    private val allowedTypes = setOf("magiclink", "signup")
    private val credentialParams = setOf("token_hash", "type")
    private const val MAX_RETURN_TO_LENGTH = 512

    fun parse(rawUrl: String?): EmailAuthLink? {
        val raw = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.host.equals("app.example", ignoreCase = true)) return null
        // Trailing slashes are trimmed first, so "/app/" matches but "/apps" and "/app/x" do not.
        if (uri.path.trimEnd('/') != "/app") return null
        val params = parseQuery(uri.rawQuery)
        val tokenHash = params["token_hash"]?.takeIf { it.isNotBlank() && it.length <= 4_096 }
            ?: return null
        val type = params["type"]?.lowercase()?.takeIf { it in allowedTypes } ?: return null
        val fernTopic = params["fern_topic"]?.takeIf { it == "feedback" }
        val returnTo = safeReturnTo(params["return_to"])
        // Names are decoded before the comparison, so an encoded "token%5Fhash" is dropped too;
        // fern_topic and return_to stay in the sanitized URL.
        val sanitizedQuery = uri.rawQuery
            ?.split('&')
            ?.filterNot { part -> decode(part.substringBefore('=')) in credentialParams }
            ?.joinToString("&")
            ?.takeIf { it.isNotEmpty() }
        val sanitizedUrl = buildString {
            append(uri.scheme).append("://").append(uri.rawAuthority).append(uri.rawPath)
            if (sanitizedQuery != null) append('?').append(sanitizedQuery)
        }
        return EmailAuthLink(tokenHash, type, fernTopic, returnTo, sanitizedUrl)
    }

    fun safeReturnTo(raw: String?): String? {
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_RETURN_TO_LENGTH }
            ?: return null
        val resolved = runCatching { URI(APP_ORIGIN).resolve(URI(trimmed)).normalize() }
            .getOrNull()
            ?: return null
        if (!resolved.scheme.equals("https", ignoreCase = true)) return null
        if (!resolved.host.equals("app.example", ignoreCase = true)) return null
        // Any explicit port is rejected, even 443.
        if (resolved.port != -1) return null
        if (!resolved.rawUserInfo.isNullOrEmpty()) return null
        val path = resolved.rawPath ?: return null
        if (path != "/app" && !path.startsWith("/app/")) return null
        val query = resolved.rawQuery?.takeIf { it.isNotEmpty() }
        // Only the relative path and query are returned, so any fragment is dropped.
        return path + query?.let { "?$it" }.orEmpty()
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        val parts = rawQuery?.split('&') ?: return emptyMap()
        return parts.mapNotNull { part ->
            val name = decode(part.substringBefore('='))
            // A part without '=' yields its name with an empty value.
            if (name.isBlank()) null else name to decode(part.substringAfter('=', ""))
        }.toMap()
    }

    /**
     * Malformed percent-encoding such as "%zz" falls back to the undecoded text instead of failing
     * the parse.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault(value)
}
