/*
 * Wraps the two profile-photo endpoints as suspend calls that return a Result instead of throwing.
 * upload builds a multipart body, and every gallery action goes through photosAction, which
 * serializes a map to JSON. Both hand a finished Request to execute, which runs it blocking on the
 * IO dispatcher and decodes a success body into the requested class. On an error status it turns
 * the JSON body into an Error code and message. The only shared state is the Gson instance and the
 * OkHttp client, so calls may come in any order.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the profile photo endpoints on Supabase.
 *
 *   POST /functions/v1/profile-picture-upload  — multipart upload of a single photo
 *   POST /functions/v1/profile-photos          — JSON {"action": ..., "photo_id": id, ...}
 *
 * The upload returns a Response, the photo actions a PhotosResponse.
 * Files that are empty or larger than 1 MB are rejected before any request.
 */
class ProfilePictureClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY
) {
    private val gson = Gson()
    private val json = "application/json".toMediaType()

    // Long write/read timeouts for photo uploads and slow server responses.
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .build()

    /**
     * Error is a Result<Nothing>, so with the covariant T it fits any Result<T>. statusCode is -1
     * when no HTTP status applies (network or decode failure), and otherwise holds the response
     * code or a locally chosen 400/413.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String?
        ) : Result<Nothing>()
    }

    /** A stored profile photo. camelCase aliases mirror the server's
     *  snake_case fields. */
    data class Photo(
        val id: String = "",
        val url: String = "",
        val is_primary: Boolean = false,
        // Whether this photo may be used for invites.
        val use_for_invite: Boolean = false,
        val position: Int = 0,
        val has_face: Boolean = false,
        // "illustration" for an illustrated photo.
        val origin: String? = null,
        // "generating" while an illustration is in progress.
        val illustration_status: String? = null,
        // Upload time as the server writes it; the media grid orders photos by it.
        val created_at: String? = null
    ) {
        val isPrimary: Boolean get() = is_primary
        val useForInvite: Boolean get() = use_for_invite
        val hasFace: Boolean get() = has_face
        val isIllustration: Boolean get() = origin == "illustration"
        val isBeingIllustrated: Boolean get() = illustration_status == "generating"
        /**
         * Example: has_face true with origin and illustration_status both null gives true. The
         * same photo with illustration_status "generating", or with origin "illustration", gives
         * false.
         */
        val canIllustrate: Boolean get() = has_face && !isIllustration && !isBeingIllustrated
    }

    /**
     * A failed photo call as an exception, for callers that work with kotlin.Result: [code] is the
     * error code ("HTTP_401" for a rejected session) and the message is the server's text.
     */
    class PictureException(
        val statusCode: Int,
        val code: String,
        message: String?,
    ) : Exception(message)

    data class PhotosResponse(
        val photos: List<Photo>? = null,
        val avatar_url: String? = null,
    ) {
        /**
         * A list response whose photos field is absent or null reads as an empty gallery.
         */
        fun photosOrEmpty(): List<Photo> = photos ?: emptyList()
    }

    /**
     * For photosOrEmpty: photos null with one photo gives a one-element list, and both null gives
     * an empty list.
     */
    data class Response(
        val avatar_url: String? = null,
        val photo: Photo? = null,
        val photos: List<Photo>? = null,
    ) {
        /** Post-upload updated list, or a single-photo fallback. */
        fun photosOrEmpty(): List<Photo> =
            photos ?: listOfNotNull(photo)
    }

    /**
     * POST multipart to /profile-picture-upload with the photo as "file".
     */
    suspend fun upload(authToken: String, jpegBytes: ByteArray): Result<Response> = withContext(Dispatchers.IO) {
        // Both size checks return before any request is built, using HTTP-like status codes even
        // though nothing was sent.
        if (jpegBytes.isEmpty()) {
            return@withContext Result.Error(400, "empty_file", "empty_file")
        }
        // 1_048_576 is 1024 × 1024 bytes. A file of exactly that size passes, and one byte more
        // returns 413.
        if (jpegBytes.size > 1_048_576) {
            return@withContext Result.Error(413, "file_too_large", "file_too_large")
        }
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "photo.jpg",
                jpegBytes.toRequestBody("image/jpeg".toMediaType())
            )
            .build()
        // Only the upload sends an Accept header, and photosAction does not.
        val req = Request.Builder()
            .url("$supabaseUrl/functions/v1/profile-picture-upload")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .header("Accept", "application/json")
            .post(multipart)
            .build()
        // execute blocks on the network, so the surrounding withContext(Dispatchers.IO) keeps it
        // off the caller's dispatcher.
        execute(req, Response::class.java)
    }

    // action is dynamic (list|set_primary|set_use_for_invite|delete|illustrate|reorder), so the body is a Map<String,Any?>.
    suspend fun listPhotos(authToken: String): Result<PhotosResponse> =
        photosAction(authToken, mapOf("action" to "list"))

    suspend fun setPrimary(authToken: String, photoId: String): Result<PhotosResponse> =
        photosAction(authToken, mapOf("action" to "set_primary", "photo_id" to photoId))

    // Include (true) or exclude (false) this photo for invites.
    suspend fun setUseForInvite(
        authToken: String,
        photoId: String,
        useForInvite: Boolean
    ): Result<PhotosResponse> = photosAction(
        authToken,
        mapOf(
            "action" to "set_use_for_invite",
            "photo_id" to photoId,
            "use_for_invite" to useForInvite
        )
    )

    suspend fun deletePhoto(authToken: String, photoId: String): Result<PhotosResponse> =
        photosAction(authToken, mapOf("action" to "delete", "photo_id" to photoId))

    /** Asks the server to create an illustration from the photo. */
    suspend fun illustrate(authToken: String, photoId: String): Result<PhotosResponse> =
        photosAction(authToken, mapOf("action" to "illustrate", "photo_id" to photoId))

    /** Persist a new gallery order. */
    suspend fun reorder(authToken: String, order: List<String>): Result<PhotosResponse> =
        photosAction(
            authToken,
            mapOf("action" to "reorder", "order" to order)
        )

    /**
     * Gson writes map values by type: a Boolean becomes a JSON boolean and the reorder
     * List<String> becomes a JSON array of ids.
     */
    private suspend fun photosAction(
        authToken: String,
        payload: Map<String, Any?>
    ): Result<PhotosResponse> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$supabaseUrl/functions/v1/profile-photos")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(gson.toJson(payload).toRequestBody(json))
            .build()
        execute(req, PhotosResponse::class.java)
    }

    /**
     * Any exception from the call, such as a connection failure, a timeout or a failed body read,
     * becomes network_error with status -1. The early returns inside exit execute directly with
     * their own Error.
     */
    private fun <T> execute(req: Request, clazz: Class<T>): Result<T> = try {
        // use closes the response on every path, including the non-local returns below, because
        // use is inline and closes in a finally block.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // Treat a success body that Gson can't map to the expected
                // shape as a decode_error rather than letting the exception
                // propagate.
                val parsed = try {
                    // Gson returns null for an empty string, so a success with no body reaches the
                    // elvis below as empty_response.
                    gson.fromJson(raw, clazz)
                } catch (e: Exception) {
                    return Result.Error(-1, "decode_error", e.message)
                } ?: return Result.Error(-1, "decode_error", "empty_response")
                Result.Ok(parsed)
            } else {
                // The error body is read as a generic map. Non-JSON text or a non-object JSON
                // value leaves parsed null, and the code then falls back to "unknown" and the raw
                // text.
                val parsed = try {
                    @Suppress("UNCHECKED_CAST")
                    gson.fromJson(raw, Map::class.java) as? Map<String, Any?>
                } catch (_: Exception) { null }
                // Precedence is code, then error, then "unknown". Example: {"error":"nsfw"} gives
                // errorCode "nsfw".
                val errorCode = parsed?.get("code")?.toString()
                    ?: parsed?.get("error")?.toString()
                    ?: "unknown"
                val categories = parsed?.get("categories") as? List<*>
                // The check is true only when categories is a list with an entry whose text is
                // exactly "error". Example: ["error"] selects the fixed retry message, while
                // ["nudity"] falls through to reason or error.
                val isTechnicalFailure = categories?.any { it?.toString() == "error" } == true
                val fallbackMessage = if (isTechnicalFailure) {
                    "Couldn't check that photo right now. Please try again."
                } else {
                    parsed?.get("reason")?.toString()
                        ?: parsed?.get("error")?.toString()
                }
                // When no message can be derived, the raw body is kept. Example: a 502 with a
                // plain-text "Bad Gateway" body gives Error(502, "unknown", "Bad Gateway").
                Result.Error(resp.code, errorCode, fallbackMessage ?: raw)
            }
        }
    } catch (e: Exception) {
        // The message may be null when the exception has none.
        Result.Error(-1, "network_error", e.message)
    }
}
