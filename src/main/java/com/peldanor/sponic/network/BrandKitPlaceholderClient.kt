/*
 * Looks up the public URL of a brand-kit asset by asset type and variant through a REST query,
 * sharing one background request per key. fetchUrl starts or joins that request and awaits it. It
 * evicts null results so a later call retries, while successful URLs stay in the map and peekUrl
 * can read them without suspending. Requests run on an IO scope with a supervisor job, so one
 * failed lookup does not cancel the others.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldanor.sponic.SponicaConfig
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

object BrandKitPlaceholderClient {

    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Lookups for the same asset share one request; null results are evicted so they can be retried.
    private val inFlight = ConcurrentHashMap<String, Deferred<String?>>()

    suspend fun fetchUrl(assetType: String, variant: String): String? {
        val key = "$assetType/$variant"
        // computeIfAbsent makes concurrent callers for the same key, such as "logo/dark", await
        // one Deferred, so only the first caller starts a request.
        val deferred = inFlight.computeIfAbsent(key) {
            scope.async { fetchFromNetwork(assetType, variant) }
        }
        val result = deferred.await()
        // The two-argument remove evicts only if the map still holds this deferred, so a newer
        // retry started by another caller is kept.
        if (result == null) inFlight.remove(key, deferred)
        return result
    }

    private fun fetchFromNetwork(assetType: String, variant: String): String? {
        val encT = URLEncoder.encode(assetType, "UTF-8")
        val encV = URLEncoder.encode(variant, "UTF-8")
        // The query asks for at most one row, the most recently pinned one.
        val url = "${SponicaConfig.SUPABASE_URL}/rest/v1/brand_kit_view" +
            "?select=public_url&asset_type=eq.$encT&variant=eq.$encV" +
            "&order=pinned_at.desc&limit=1"
        val request = Request.Builder()
            .url(url)
            .header("apikey", SponicaConfig.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer ${SponicaConfig.SUPABASE_ANON_KEY}")
            .get().build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = resp.body?.string() ?: return null
                val rows = gson.fromJson<List<Row>>(
                    raw, object : TypeToken<List<Row>>() {}.type
                )
                // A blank or missing URL yields null, just like an HTTP error, an empty body or a
                // thrown exception, and fetchUrl then evicts it.
                rows?.firstOrNull()?.public_url?.takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun peekUrl(assetType: String, variant: String): String? {
        // Returns null while the request is still pending or after a null result was evicted, and
        // never starts a request itself.
        return inFlight["$assetType/$variant"]?.takeIf { it.isCompleted }?.getCompleted()
    }

    private data class Row(val public_url: String = "")
}
