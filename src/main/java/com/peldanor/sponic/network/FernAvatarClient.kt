/*
 * Picks one brand avatar per Europe/Warsaw calendar day from a catalog of tagged image rows.
 * fetchAvatarUrls loads the URL list over HTTP, selectDailyAvatarUrl drops blanks and duplicates
 * and sorts the list, and dailyAvatarIndex maps the day key to a stable position in it, so the
 * same day key always yields the same image for the same catalog. fetchPrimaryAvatarUrl passes the
 * current day key and that loader to PrimaryAvatarCache, while peekPrimaryAvatarUrl only asks the
 * cache about the current key and supplies no loader.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldanor.sponic.SponicaConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * Rotating brand images: tagged rows in the public `images` table. The avatar follows a
 * Europe/Warsaw calendar date key (`YYYY-MM-DD`).
 */
object FernAvatarClient {
    private val warsawZone: ZoneId = ZoneId.of("Europe/Warsaw")
    private val dayFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    private val dayKeyRegex = Regex("""^(\d{4})-(\d{2})-(\d{2})$""")

    /** Fallback avatar image URL. */
    const val FALLBACK_AVATAR_URL: String =
        "https://avatars.example/avatar/2026-06/avatar-5a6065a905a6.png"
    /**
     * Built from the shared base client so it keeps that client's configuration and changes only
     * the connect and read timeouts.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val primary = PrimaryAvatarCache()

    /** Calendar day in Europe/Warsaw, used as the cache key. */
    fun warsawDayKey(instant: Instant = Instant.now()): String =
        instant.atZone(warsawZone).format(dayFormatter)

    /** Deterministic index in `0 until count` for a `YYYY-MM-DD` key; 0 for malformed keys. */
    fun dailyAvatarIndex(dayKey: String, count: Int): Int {
        if (count <= 0) return 0
        // The key is trimmed and then must match in full; anything not shaped as four, two and two
        // digits yields index 0 instead of throwing.
        val m = dayKeyRegex.matchEntire(dayKey.trim()) ?: return 0
        val y = m.groupValues[1].toInt()
        val mo = m.groupValues[2].toInt()
        val d = m.groupValues[3].toInt()
        // Because 372 is 12 times 31, each year, month and day triple gets its own seed. For
        // example, year 10, month 2 and day 3 give 3720 + 62 + 3 = 3785, and with a count of 4 the
        // index is 1.
        val seed = y * 372 + mo * 31 + d
        // The double modulo keeps the result within 0 until count, even if the remainder were
        // negative.
        return ((seed % count) + count) % count
    }

    fun selectDailyAvatarUrl(urls: List<String>, dayKey: String): String? {
        // Sorting makes the pick independent of the order in which the server returns rows, and
        // removing blanks and duplicates keeps them from shifting the index.
        val unique = urls.map { it.trim() }.filter { it.isNotEmpty() }.toSortedSet().toList()
        if (unique.isEmpty()) return null
        return unique[dailyAvatarIndex(dayKey, unique.size)]
    }

    /**
     * Rotating avatar URLs from the catalog; empty on any failure.
     */
    suspend fun fetchAvatarUrls(): List<String> = withContext(Dispatchers.IO) {
        val url = fernAvatarCatalogUrl(SponicaConfig.SUPABASE_URL)
        val request = Request.Builder()
            .url(url).header("apikey", SponicaConfig.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer ${SponicaConfig.SUPABASE_ANON_KEY}")
            .get().build()
        try {
            // use closes the response on every path, including the early empty-list returns.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val raw = resp.body?.string() ?: return@withContext emptyList()
                val rows: List<Row>? = gson.fromJson(raw, object : TypeToken<List<Row>>() {}.type)
                // A null parse result or blank URLs leave an empty or shorter list rather than an
                // error.
                rows?.filter { it.public_url.isNotBlank() }?.map { it.public_url } ?: emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Today’s pick from the catalog, or null when there are no catalog rows. */
    suspend fun fetchPrimaryAvatarUrl(): String? =
        primary.resolve(
            { warsawDayKey() },
            { dayKey ->
                selectDailyAvatarUrl(fetchAvatarUrls(), dayKey)
            },
        )

    fun peekPrimaryAvatarUrl(): String? = primary.peek(warsawDayKey())

    private data class Row(val public_url: String = "")
}

private const val FERN_AVATAR_RECHECK_AFTER_MS = 15_000L
private const val FERN_AVATAR_TAG = "fern-rotating-avatar"

/**
 * Selects only public_url from the images table, keeping rows whose tags array contains the
 * rotating-avatar tag; the braces around the tag are percent-encoded.
 */
fun fernAvatarCatalogUrl(supabaseUrl: String): String =
    "$supabaseUrl/rest/v1/images" +
        "?select=public_url&tags=cs.%7Bfern-rotating-avatar%7D"
