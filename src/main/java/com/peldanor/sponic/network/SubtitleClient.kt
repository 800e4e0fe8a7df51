/*
 * Talks to the subtitle/translation server whose address the user can set in Settings (developer
 * section). The address starts empty, which means no server: every call then returns an empty
 * result without touching the network. Requests carry the signed-in user's token as a bearer once
 * setIdToken has given one. The client has its own OkHttp dispatcher, so disconnect cancels only
 * this client's calls, not those of the other clients built from SponicHttp.base.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldanor.sponic.model.TranslationSession
import com.peldanor.sponic.model.TranslationSessionDetail
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client of the subtitle server.
 *
 * GET `<serverUrl>/api/sessions` lists saved translation sessions (a JSON array of
 * [TranslationSession]); GET `<serverUrl>/api/sessions/<id>` returns one
 * [TranslationSessionDetail].
 */
class SubtitleClient(
    serverUrl: String = "",
) {
    private val gson = Gson()
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .dispatcher(Dispatcher())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The server address as edited in Settings; blank means no subtitle server. */
    @Volatile
    var serverUrl: String = serverUrl.trim().trimEnd('/')
        set(value) {
            field = value.trim().trimEnd('/')
        }

    @Volatile
    private var idToken: String? = null

    /** Sets the bearer token sent with every request; blank removes it. */
    fun setIdToken(token: String?) {
        idToken = token?.takeIf { it.isNotBlank() }
    }

    /** Saved sessions, newest first as the server sends them; empty on any failure. */
    suspend fun getSessions(): List<TranslationSession> = withContext(Dispatchers.IO) {
        val raw = get("/api/sessions") ?: return@withContext emptyList()
        runCatching {
            gson.fromJson<List<TranslationSession>>(raw, object : TypeToken<List<TranslationSession>>() {}.type)
        }.getOrNull().orEmpty()
    }

    /** One session with its segments, or null on any failure. */
    suspend fun getSessionDetail(id: String): TranslationSessionDetail? = withContext(Dispatchers.IO) {
        val raw = get("/api/sessions/" + URLEncoder.encode(id, "UTF-8")) ?: return@withContext null
        runCatching { gson.fromJson(raw, TranslationSessionDetail::class.java) }.getOrNull()
    }

    /** Cancels every request of this client that is still running. */
    fun disconnect() {
        client.dispatcher.cancelAll()
    }

    /** The 2xx body of GET [path], or null without a server, on a non-2xx status or on failure. */
    private fun get(path: String): String? {
        val base = serverUrl.takeIf { it.isNotBlank() } ?: return null
        return try {
            val builder = Request.Builder().url(base + path).get()
            idToken?.let { builder.header("Authorization", "Bearer $it") }
            client.newCall(builder.build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e("SubtitleClient", "GET $path failed", e)
            null
        }
    }
}
