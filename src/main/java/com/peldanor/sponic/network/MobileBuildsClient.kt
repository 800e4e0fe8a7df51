/*
 * Queries the REST endpoint for Android build rows of one package and turns the response into a
 * single release or a typed error. fetchLatestAndroidRelease builds one request and reuses it for
 * every call to attemptFetch. Each call sorts its outcome into Terminal, which is returned at
 * once, or Transient, which is kept and retried after a doubling delay. attemptFetch parses the
 * JSON array into BuildRow values, drops rows that fail the field checks, and lets
 * AppUpdateLogic.selectLatestRelease choose among the rest. The work runs on Dispatchers.IO
 * because the OkHttp call blocks.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.update.AppUpdateLogic
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the trusted Android release row from Supabase `mobile_builds`.
 *
 * Only transport errors and transient HTTP statuses retry, with a short exponential backoff
 * bounded by [maxAttempts] and [retryBaseDelayMs]. Definitive outcomes — a good row, a
 * non-transient HTTP status, a malformed JSON body, or an invalid-metadata row — return
 * immediately and are never retried. A row that exists but carries no trusted metadata yields a
 * typed [Result.Error]("invalid_metadata", ...).
 */
internal class MobileBuildsClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    private val client: OkHttpClient =
        SponicHttp.base.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build(),
    private val maxAttempts: Int = MAX_ATTEMPTS,
    private val retryBaseDelayMs: Long = RETRY_BASE_DELAY_MS,
) {
    /**
     * One Gson instance serves every attempt made through this client.
     */
    private val gson = Gson()

    /**
     * Error codes produced below are "http_<status>", "malformed_json", "network_error" and
     * "invalid_metadata".
     */
    sealed class Result {
        data class Ok(val release: AppUpdateLogic.ReleaseCandidate) : Result()
        /** The registry returned no rows. */
        data object Empty : Result()
        data class Error(val code: String, val message: String?) : Result()
    }

    /**
     * Every field is nullable with a null default, so a key missing from a row stays null and is
     * rejected by the checks in attemptFetch rather than failing the parse. The select parameter
     * in buildRequest asks for exactly these columns.
     */
    data class BuildRow(
        val version: String? = null,
        @SerializedName("android_version_code") val versionCode: Int? = null,
        @SerializedName("download_url") val downloadUrl: String? = null,
        @SerializedName("package_name") val packageName: String? = null,
        @SerializedName("artifact_sha256") val artifactSha256: String? = null,
        val title: String? = null,
        val platform: String? = null,
    )

    /** A single attempt's disposition: return now, or retry if attempts remain. */
    private sealed class Attempt {
        data class Terminal(val result: Result) : Attempt()
        data class Transient(val error: Result.Error) : Attempt()
    }

    /**
     * With the defaults this makes at most three requests. It waits 400 ms after the first and 800
     * ms after the second, with no wait after the third.
     */
    suspend fun fetchLatestAndroidRelease(applicationId: String): Result = withContext(Dispatchers.IO) {
        val request = buildRequest(applicationId)

        // A maxAttempts of zero or less still makes one request.
        val attempts = maxAttempts.coerceAtLeast(1)
        var lastTransient: Result.Error? = null
        repeat(attempts) { i ->
            when (val attempt = attemptFetch(request, applicationId)) {
                is Attempt.Terminal -> return@withContext attempt.result
                is Attempt.Transient -> lastTransient = attempt.error
            }
            // No delay follows the final attempt, so a run of transient failures returns as soon
            // as the last request fails.
            if (i < attempts - 1) {
                // Exponential backoff: the base delay doubles with each attempt.
                val delayMs = retryBaseDelayMs.coerceAtLeast(0L) shl i
                // A zero base turns every retry into an immediate retry.
                if (delayMs > 0) delay(delayMs)
            }
        }
        // After repeated transient failures, the last attempt's error is returned, such as
        // "http_503", keeping its status and message.
        lastTransient ?: Result.Error("network_error", "release registry unreachable")
    }

    /**
     * The filters use PostgREST operator syntax (eq., not.is.null). Rows are sorted by version
     * code, highest first, and capped at 10.
     */
    private fun buildRequest(applicationId: String): Request {
        // Newest Android rows for this package first, limited to the top few candidates.
        val url = (supabaseUrl + "/rest/v1/mobile_builds").toHttpUrl().newBuilder()
            .addQueryParameter("select", "version,android_version_code,download_url,package_name,artifact_sha256,title,platform")
            .addQueryParameter("platform", "eq.android")
            .addQueryParameter("package_name", "eq.$applicationId")
            .addQueryParameter("android_version_code", "not.is.null")
            .addQueryParameter("order", "android_version_code.desc")
            .addQueryParameter("limit", "10")
            .build()
        // The same anon key is sent both as the apikey header and as the bearer token.
        return Request.Builder().url(url)
            .header("apikey", supabaseAnonKey)
            .header("Authorization", "Bearer $supabaseAnonKey")
            .header("Accept", "application/json")
            .get()
            .build()
    }

    /**
     * One attempt. A transport error or a transient HTTP status returns [Attempt.Transient]
     * (eligible for retry); a definitive response — success or a terminal HTTP status, a
     * malformed JSON body, or an invalid-metadata row — returns [Attempt.Terminal] (never
     * retried). Cancellation is rethrown so a cancelled check stays cancelled.
     */
    private fun attemptFetch(request: Request, applicationId: String): Attempt {
        try {
            // use closes the response on every return path. The body is read before the status
            // check so that an error can carry its text.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The message is the first 200 characters of the body, or the HTTP reason
                    // phrase when the body is blank.
                    val error = Result.Error(
                        "http_${response.code}",
                        body.take(200).ifBlank { response.message },
                    )
                    // Only transient statuses retry; any other status is definitive.
                    return if (AppUpdateLogic.isTransientHttpStatus(response.code)) {
                        Attempt.Transient(error)
                    } else {
                        Attempt.Terminal(error)
                    }
                }
                // The anonymous TypeToken subclass keeps the List<BuildRow> element type, which
                // erasure would otherwise lose.
                val type = object : TypeToken<List<BuildRow>>() {}.type
                val rows = try {
                    // Gson yields null for an empty body, so an empty 200 response becomes Empty
                    // instead of failing.
                    gson.fromJson<List<BuildRow>>(body, type) ?: emptyList()
                } catch (e: Exception) {
                    // Any parse failure ends the fetch without retry, for example a JSON object
                    // where an array is expected.
                    return Attempt.Terminal(Result.Error("malformed_json", e.message))
                }
                // Empty means the query returned zero rows. Rows that exist but all fail the
                // checks lead to invalid_metadata instead.
                if (rows.isEmpty()) return Attempt.Terminal(Result.Empty)

                // Fields are trimmed before checking. For example, a package name " com.x "
                // matches applicationId "com.x", while a version code of 0 drops the row.
                val candidates = rows.mapNotNull { row ->
                    val version = row.version?.trim().orEmpty()
                    val versionCode = row.versionCode
                    val downloadUrl = row.downloadUrl?.trim().orEmpty()
                    val packageName = row.packageName?.trim().orEmpty()
                    val sha256 = row.artifactSha256?.trim().orEmpty()
                    if (
                        version.isEmpty() ||
                        versionCode == null ||
                        versionCode <= 0 ||
                        downloadUrl.isEmpty() ||
                        packageName != applicationId ||
                        !AppUpdateLogic.isSafeApkDownloadUrl(downloadUrl) ||
                        !AppUpdateLogic.isValidSha256(sha256)
                    ) {
                        null
                    } else {
                        AppUpdateLogic.ReleaseCandidate(
                            version,
                            versionCode,
                            downloadUrl,
                            packageName,
                            sha256,
                            row.title,
                            row.platform,
                        )
                    }
                }

                // Whenever selectLatestRelease returns null, the outcome is the terminal
                // invalid_metadata error.
                val selected = AppUpdateLogic.selectLatestRelease(candidates, applicationId)
                    ?: return Attempt.Terminal(
                        Result.Error("invalid_metadata", "Latest Android release is missing trusted update metadata."),
                    )

                return Attempt.Terminal(Result.Ok(selected))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Transport failures, including socket timeouts, which are IOExceptions, are the only
            // exceptions that retry.
            return Attempt.Transient(Result.Error("network_error", e.message))
        } catch (e: Exception) {
            // Unexpected non-IO failures are definitive and not retried.
            return Attempt.Terminal(Result.Error("network_error", e.message))
        }
    }

    /**
     * These are the defaults for the constructor's retry parameters.
     */
    private companion object {
        const val MAX_ATTEMPTS = 3
        const val RETRY_BASE_DELAY_MS = 400L
    }
}
