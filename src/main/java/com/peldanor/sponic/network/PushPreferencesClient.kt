/*
 * Reads and toggles the signed-in user's push categories through the push-preferences edge
 * function. A GET returns the list, and a POST changes one category by key. Both calls use the
 * same URL and send the caller's bearer token plus the anon key. They run on the IO dispatcher and
 * share one Gson instance and one OkHttp client copied from SponicHttp.base. Errors never escape
 * the try blocks: they are logged through Sentry's logcat adapter and returned as null or false.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client cote push-preferences : lit et edite les categories de push
 * par utilisateur.
 */
class PushPreferencesClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {
    private val gson = Gson()
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson can use, and a
     * field absent from the JSON keeps "" or true.
     */
    data class Pref(
        val key: String = "",
        val description: String = "",
        val enabled: Boolean = true,
    )

    private data class PrefsResponse(
        val ok: Boolean = false,
        val types: List<Pref> = emptyList(),
    )

    private val preferencesUrl: String
        get() = "$supabaseUrl/functions/v1/push-preferences"
            .toHttpUrl().newBuilder()
            .addQueryParameter("app", "spotka")
            .build().toString()

    /** Retourne la liste des prefs, ou null en cas d'erreur ou de reponse non reussie. */
    suspend fun fetch(authToken: String): List<Pref>? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(preferencesUrl)
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        try {
            // use closes the response on every path, including the early non-2xx return of null.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // Only the HTTP status decides success here, not the ok flag. An empty body makes
                // Gson return null, so fetch returns null, and a body without "types" yields an
                // empty list.
                gson.fromJson(resp.body?.string() ?: "", PrefsResponse::class.java)?.types
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e("PushPrefsClient", "fetch error", e)
            null
        }
    }

    /** Active ou desactive une categorie cote serveur. */
    suspend fun set(authToken: String, typeKey: String, enabled: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Produces e.g. {"type_key":"news","enabled":false}, sent to the same URL as fetch.
            val json = gson.toJson(mapOf("type_key" to typeKey, "enabled" to enabled))
            val body = json.toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(preferencesUrl)
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(body)
                .build()
            try {
                // The response body is ignored, and any 2xx status counts as saved.
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                io.sentry.android.core.SentryLogcatAdapter.e("PushPrefsClient", "set error", e)
                false
            }
        }
}
