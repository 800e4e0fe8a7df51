/*
 * Fetches the host profile from an edge function with a Google ID token, sending the UI language
 * as both a query parameter and a header. It maps the outcome to a Result: Ok with the parsed
 * body, Error with the HTTP status and error code, or Error(-1, "network_error") on any exception.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.SpotkaUiLocale
import java.net.URLEncoder
import kotlin.text.Charsets
import okhttp3.Request

private suspend fun HostMvpProfileClient.fetchProfileBody(
    uiLanguage: String?,
    googleIdToken: String,
): HostMvpProfileClient.Result {
    // A null or blank argument falls back to the current locale's language; if that is blank too,
    // neither the query parameter nor the header is sent.
    val lang = uiLanguage?.trim()?.takeIf { it.isNotEmpty() } ?: SpotkaUiLocale.current.language.takeIf { it.isNotBlank() }
    val url = buildString {
        append(supabaseUrl)
        append("/functions/v1/host-mvp-profile-get")
        if (lang != null) {
            append("?ui_language=")
            append(URLEncoder.encode(lang, Charsets.UTF_8.name()))
        }
    }
    val req = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $googleIdToken")
        .header("apikey", supabaseAnonKey)
        .apply { if (lang != null) header("x-sponic-ui-language", lang) }
        .get()
        .build()
    return try {
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Stays "unknown" unless the error body parses as JSON with an "error" key; parse
                // failures are swallowed so the raw body still reaches the Error.
                var errCode = "unknown"
                try {
                    val map = gson.fromJson(raw, Map::class.java)
                    map?.get("error")?.toString()?.let { errCode = it }
                } catch (_: Exception) {
                }
                HostMvpProfileClient.Result.Error(resp.code, errCode, raw)
            } else {
                HostMvpProfileClient.Result.Ok(gson.fromJson(raw, HostMvpProfileClient.Response::class.java)!!)
            }
        }
    } catch (e: Exception) {
        HostMvpProfileClient.Result.Error(-1, "network_error", e.message)
    }
}
