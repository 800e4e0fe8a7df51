/*
 * Wraps the music edge function's HTTP routes (now-playing, react and my-likes) in suspend calls
 * that run blocking OkHttp requests on the IO dispatcher and turn every outcome into a sealed
 * result instead of throwing. Each call sends the caller's token as a Bearer Authorization header
 * and the configured anon key as the apikey header. It then reads the body once and either parses
 * it with Gson into a response model or maps the failure to an Error. The react route serves three
 * callers: reactions, preset playback and volume, which differ only in the JSON payload they post.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the `music` edge function.
 */
class MusicClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {
    /**
     * Derived from the shared SponicHttp.base with newBuilder, so it keeps that client's settings
     * but uses its own 10 second connect and 15 second read timeouts.
     */
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * A single Gson instance is reused for every request and response; Gson is safe to share
     * across threads.
     */
    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()

    /**
     * Because every parameter has a default, Kotlin generates a no-argument constructor, so Gson's
     * reflection keeps these defaults for fields missing from the JSON; for example, an absent
     * likes stays 0 and absent playSomethingOptions stays empty.
     */
    data class NowPlaying(
        val connected: Boolean = false,
        val controllerOnline: Boolean? = null,
        val speakerReachable: Boolean? = null,
        val lastStatusAt: String? = null,
        val statusAgeSeconds: Int? = null,
        val playbackState: String? = null,
        val title: String? = null,
        val artist: String? = null,
        val album: String? = null,
        val albumArtUrl: String? = null,
        val playbackContextType: String? = null,
        val playbackContextName: String? = null,
        val playLogId: String? = null,
        val likes: Int = 0,
        val dislikes: Int = 0,
        val myReaction: String? = null,
        val location: String? = null,
        val deviceLabel: String? = null,
        val volume: Int? = null,
        // Volume limits of the speaker; the slider uses 0..100 when they are absent.
        val minVolume: Int? = null,
        val maxVolume: Int? = null,
        val skipEnabled: Boolean = true,
        val reactionsEnabled: Boolean = true,
        val volumeEnabled: Boolean = true,
        val playSomethingEnabled: Boolean = false,
        val playSomethingOptions: List<PresetOption> = emptyList()
    )

    /**
     * One entry of playSomethingOptions; its preset number is what playSomething later sends back
     * to the server.
     */
    data class PresetOption(
        val label: String = "",
        val preset: Int = 0,
    )

    sealed class NowResult {
        data class Ok(val data: NowPlaying) : NowResult()
        // statusCode is the HTTP code, or -1 when the request or parsing threw; message then holds
        // the raw response body or the exception message.
        data class Error(val statusCode: Int, val message: String?) : NowResult()
    }

    sealed class ReactResult {
        /**
         * Built from the react response, or with only skipped=false when the preset and volume
         * calls succeed, so the other fields then keep their defaults.
         */
        data class Ok(
            val skipped: Boolean,
            val resumed: Boolean = false,
            val paused: Boolean = false,
            val quiet: Boolean = false,
            val minutes: Int? = null,
            val likes: Int? = null,
            val dislikes: Int? = null,
            val myReaction: String? = null,
        ) : ReactResult()

        /**
         * errorCode is the body's error field, or "unknown" when that can't be read;
         * "network_error" comes with statusCode -1.
         */
        data class Error(val statusCode: Int, val errorCode: String) : ReactResult()
    }

    data class LikedSong(
        val title: String = "",
        val artist: String? = null,
        val album: String? = null,
        val albumArtUrl: String? = null,
        val addedAt: String? = null,
        val likedAt: String? = null,
        val shareUrl: String = ""
    )

    sealed class LikesResult {
        data class Ok(val likes: List<LikedSong>, val listShareUrl: String?) : LikesResult()
        data class Error(val statusCode: Int, val errorCode: String) : LikesResult()
    }

    /**
     * Wire shape of the my-likes body, unpacked into LikesResult.Ok.
     */
    private data class LikesResponse(
        val likes: List<LikedSong> = emptyList(),
        val listShareUrl: String? = null
    )

    /**
     * Wire shape of a successful react body; the fields that ReactResult.Ok needs are copied from
     * it.
     */
    private data class ReactResponse(
        val ok: Boolean = false,
        val skipped: Boolean = false,
        val resumed: Boolean = false,
        val paused: Boolean = false,
        val quiet: Boolean = false,
        val minutes: Int? = null,
        val likes: Int? = null,
        val dislikes: Int? = null,
        val myReaction: String? = null,
        val error: String? = null,
    )

    /**
     * Uses withContext(Dispatchers.IO) because execute blocks the calling thread until the
     * response arrives.
     */
    suspend fun nowPlaying(authToken: String): NowResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${supabaseUrl}/functions/v1/music/now-playing")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Any non-2xx status returns the whole raw body as the message, with no
                    // error-field parsing as in the other calls.
                    return@withContext NowResult.Error(response.code, body)
                }
                NowResult.Ok(gson.fromJson(body, NowPlaying::class.java))
            }
        } catch (e: Exception) {
            // Catches I/O failures and also exceptions thrown while parsing a successful body,
            // reporting both as -1.
            NowResult.Error(-1, e.message)
        }
    }

    suspend fun react(
        authToken: String,
        action: String,
    ): ReactResult = withContext(Dispatchers.IO) {
        // Serializes to an object with the caller's action and surface "android", which is the
        // body the react route receives.
        val payload = gson.toJson(
            mapOf(
                "action" to action,
                "surface" to "android",
            )
        )
        val request = Request.Builder()
            .url("${supabaseUrl}/functions/v1/music/react")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(payload.toRequestBody(jsonMedia))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Parses the error body as a generic map and takes its error entry; for
                    // example, {"error":"x"} gives "x", while a plain-text body or one without
                    // that key gives "unknown". Because Gson reads untyped numbers as Double,
                    // {"error":5} gives "5.0".
                    val code = try {
                        (gson.fromJson(body, Map::class.java)?.get("error"))?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    return@withContext ReactResult.Error(response.code, code)
                }
                // Copies each parsed field into the public result, so null counts mean the server
                // sent none.
                val parsed = gson.fromJson(body, ReactResponse::class.java)
                ReactResult.Ok(
                    skipped = parsed.skipped,
                    resumed = parsed.resumed,
                    paused = parsed.paused,
                    quiet = parsed.quiet,
                    minutes = parsed.minutes,
                    likes = parsed.likes,
                    dislikes = parsed.dislikes,
                    myReaction = parsed.myReaction,
                )
            }
        } catch (_: Exception) {
            // Every thrown exception, including malformed JSON in a 2xx body, collapses to this
            // one code, so callers can't tell the two apart.
            ReactResult.Error(-1, "network_error")
        }
    }


    /**
     * Loads the caller's liked songs and an optional share link for the whole list.
     */
    suspend fun myLikes(authToken: String): LikesResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${supabaseUrl}/functions/v1/music/my-likes")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val code = try {
                        (gson.fromJson(body, Map::class.java)?.get("error"))?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    return@withContext LikesResult.Error(response.code, code)
                }
                val parsed = gson.fromJson(body, LikesResponse::class.java)
                // Gson returns null for an empty body, so a 2xx with no content yields an empty
                // list and a null share URL rather than failing.
                LikesResult.Ok(parsed?.likes ?: emptyList(), parsed?.listShareUrl)
            }
        } catch (_: Exception) {
            LikesResult.Error(-1, "network_error")
        }
    }

    /**
     * Posts to the same react route with action "play-something"; the preset comes from a
     * PresetOption and is written as a JSON number.
     */
    suspend fun playSomething(authToken: String, preset: Int): ReactResult = withContext(Dispatchers.IO) {
        val payload = gson.toJson(
            mapOf(
                "action" to "play-something",
                "preset" to preset,
                "surface" to "android",
            )
        )
        val request = Request.Builder()
            .url("${supabaseUrl}/functions/v1/music/react")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(payload.toRequestBody(jsonMedia))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val code = try {
                        (gson.fromJson(body, Map::class.java)?.get("error"))?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    return@withContext ReactResult.Error(response.code, code)
                }
                // The success body is never parsed, so the result only signals that the request
                // was accepted.
                ReactResult.Ok(skipped = false)
            }
        } catch (_: Exception) {
            ReactResult.Error(-1, "network_error")
        }
    }

    /**
     * Posts action "volume" with the given value unchanged; nothing in this method checks its
     * range.
     */
    suspend fun setVolume(authToken: String, volume: Int): ReactResult = withContext(Dispatchers.IO) {
        val payload = gson.toJson(
            mapOf(
                "action" to "volume",
                "volume" to volume,
                "surface" to "android",
            )
        )
        val request = Request.Builder()
            .url("${supabaseUrl}/functions/v1/music/react")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(payload.toRequestBody(jsonMedia))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val code = try {
                        (gson.fromJson(body, Map::class.java)?.get("error"))?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    return@withContext ReactResult.Error(response.code, code)
                }
                // As with playSomething, success carries no server data, so callers keep their own
                // volume value.
                ReactResult.Ok(skipped = false)
            }
        } catch (_: Exception) {
            ReactResult.Error(-1, "network_error")
        }
    }
}
