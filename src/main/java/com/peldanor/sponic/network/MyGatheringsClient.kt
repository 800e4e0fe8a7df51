/*
 * Lists the signed-in user's gatherings for the lobby and the home screen through the
 * my-gatherings edge function. The call sends the user's bearer token plus the anon key and runs
 * on the IO dispatcher. A 2xx body is read as {"gatherings": [...]}; a non-2xx reply becomes Error
 * with its status and raw body (callers look for invalid_token in it), and anything thrown becomes
 * Error with status -1.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Client of `GET /functions/v1/my-gatherings`.
 */
class MyGatheringsClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {
    private val gson = Gson()
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * One gathering. Field names are the server's JSON keys; event_date is ISO "yyyy-MM-dd" and
     * event_time "HH:mm[:ss]", both local to the event.
     */
    data class Gathering(
        val id: String = "",
        val label: String? = null,
        val lifecycle: String? = null,
        val event_date: String? = null,
        val event_time: String? = null,
    ) {
        /** Joinable while its lobby is open or it is under way. */
        fun is_joinable_now(): Boolean = lifecycle in JOINABLE_LIFECYCLES

        /**
         * Worth showing on Home: joinable now, or dated from today up to [SOON_DAYS] days ahead.
         * An undated or unparsable date counts only when joinable.
         */
        fun isVisibleSoon(today: LocalDate = LocalDate.now()): Boolean {
            if (is_joinable_now()) return true
            val date = event_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return false
            return !date.isBefore(today) && !date.isAfter(today.plusDays(SOON_DAYS))
        }
    }

    sealed class Result {
        data class Ok(val gatherings: List<Gathering>) : Result()
        data class Error(val statusCode: Int, val message: String?) : Result()
    }

    private data class ListResponse(
        val gatherings: List<Gathering>? = null,
    )

    suspend fun fetch(authToken: String): Result = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$supabaseUrl/functions/v1/my-gatherings")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@withContext Result.Error(resp.code, raw.ifBlank { null })
                val parsed = gson.fromJson(raw, ListResponse::class.java)
                    ?: return@withContext Result.Error(resp.code, "invalid_response")
                Result.Ok(parsed.gatherings.orEmpty())
            }
        } catch (e: Exception) {
            Result.Error(-1, e.message ?: "network_error")
        }
    }

    companion object {
        private val JOINABLE_LIFECYCLES = setOf("lobby_open", "in_progress")
        const val SOON_DAYS = 7L
    }
}
