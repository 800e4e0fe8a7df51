/*
 * Builds a multipart form from a report's text, metadata and non-empty JPEG screenshots and posts
 * it to the bug-report function. The request carries the caller's bearer token plus the key given
 * to the constructor. The reply is mapped into Result: a 2xx body is parsed into Response. A
 * non-2xx reply becomes Error with its status, the body's "error" field and the raw body. Anything
 * thrown becomes Error with status -1.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Thin OkHttp wrapper around the `bug-report` edge
 * function's multipart endpoint.
 */
class BugReportClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    /**
     * One Gson instance serves both the success parse and the error-field lookup.
     */
    private val gson = Gson()
    /**
     * Derived from the shared base client so it keeps that client's configuration, overriding only
     * the connect and read timeouts.
     */
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class Response(
        val task_id: String = "",
        // Optional task number; null when the backend omits it.
        val task_no: Int? = null,
    )

    /**
     * Upload a bug report.
     *
     * Up to five non-empty screenshots are uploaded.
     */
    suspend fun submit(
        authToken: String,
        kind: ReportKind,
        description: String,
        screenshots: List<ByteArray>,
        meta: ReportMeta,
    ): Result<Response> = withContext(Dispatchers.IO) {
        // Optional fields (product_url, screen_context, notify_email) are left out entirely when
        // null or blank rather than sent empty.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("description", description)
            .addFormDataPart("kind", kind.formValue)
            .addFormDataPart("brand", meta.brand)
            .addFormDataPart("app_version", meta.appVersion)
            .addFormDataPart("app_build", meta.appBuild)
            .addFormDataPart("source_commit", meta.sourceCommit)
            .addFormDataPart("source_dirty", meta.sourceDirty)
            .addFormDataPart("device_model", meta.deviceModel)
            .addFormDataPart("os_version", meta.osVersion)
            .addFormDataPart("locale", meta.locale)
            .addFormDataPart("current_screen", meta.currentScreen)
            .apply {
                if (!meta.productUrl.isNullOrBlank()) {
                    addFormDataPart("product_url", meta.productUrl)
                }
                if (!meta.screenContext.isNullOrBlank()) {
                    // Only the first 500 characters are sent, so a 1,200-character context arrives
                    // as 500.
                    addFormDataPart("screen_context", meta.screenContext.take(500))
                }
            }
            .addFormDataPart("app", meta.app)
            .addFormDataPart("platform", "android")
            .addFormDataPart("capture_source", meta.captureSource.formValue)
            // Always sent, as the string from the report metadata.
            .addFormDataPart("debug_mode", meta.debugMode)
            // "1" asks the backend not to auto-fix this report, "0" otherwise.
            .addFormDataPart("no_autofix", if (meta.noAutofix) "1" else "0")
            .apply {
                if (!meta.notifyEmail.isNullOrBlank()) {
                    addFormDataPart("notify_email", meta.notifyEmail)
                }
            }
            .apply {
                // Empty arrays are dropped before the cap, so [empty, a, b] uploads a and b as
                // screenshot-0.jpg and screenshot-1.jpg. With seven non-empty images only the
                // first five go out. All parts share the field name "screenshot".
                screenshots
                    .asSequence()
                    .filter { it.isNotEmpty() }
                    .take(MAX_SCREENSHOTS)
                    .forEachIndexed { index, jpeg ->
                        addFormDataPart(
                            "screenshot",
                            "screenshot-$index.jpg",
                            jpeg.toRequestBody("image/jpeg".toMediaType()),
                        )
                    }
            }
            .build()

        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/bug-report")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(body)
            .build()

        try {
            // use closes the response on every path, including the early error return.
            client.newCall(request).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val errCode = try {
                        // Only the top-level "error" key of a JSON object is read, so
                        // {"error":"rate_limited"} gives "rate_limited". A body that fails to
                        // parse, or lacks the key, falls back to "unknown".
                        gson.fromJson(bodyStr, Map::class.java)?.get("error")?.toString()
                    } catch (e: Exception) {
                        null
                    } ?: "unknown"
                    // The labelled return leaves withContext, skipping the success parse below.
                    return@withContext Result.Error(resp.code, errCode, bodyStr)
                }
                Result.Ok(gson.fromJson(bodyStr, Response::class.java))
            }
        } catch (e: Exception) {
            // Covers failures from the call and from parsing a success body alike, both reported
            // as -1 and "network_error".
            Result.Error(-1, "network_error", e.message)
        }
    }

    companion object {
        /**
         * Counted after empty screenshots are filtered out.
         */
        const val MAX_SCREENSHOTS = 5
    }

    /** Sealed shape so call sites can `when` exhaustively. */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * statusCode is the HTTP status, or -1 when the call or parse threw.
         */
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String?,
        ) : Result<Nothing>()
    }
}
