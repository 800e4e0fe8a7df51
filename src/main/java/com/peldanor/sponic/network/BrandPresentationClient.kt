/*
 * Fetches the brand presentation by POSTing a JSON body to a Supabase RPC endpoint, parses the
 * JSON reply into nested data classes with Gson, and passes the result to RuntimeBrandColors on
 * the main thread. Snake_case keys are mapped through SerializedName, and every field defaults to
 * null, so a missing key simply comes through as null. Any failed status, missing body, null parse
 * result or thrown exception ends the call without applying anything.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.ui.theme.RuntimeBrandColors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pulls the active brand's presentation from the brand rpc and applies it
 * onto [RuntimeBrandColors]. Best-effort: if the call fails or the response
 * can't be parsed, the baked palette stays in place.
 *
 * Fields the runtime doesn't understand are ignored by the parser.
 */
object BrandPresentationClient {

    /**
     * Derives a separate client from SponicHttp.base through newBuilder, overriding only the
     * timeouts: 10 seconds to connect and 15 seconds per read.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * Media type attached to the request body; the Content-Type header set below carries the same
     * value.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Root of the response; a reply holding only some sections leaves the others null.
     */
    data class Presentation(
        @SerializedName("display_name") val displayName: String? = null,
        val tagline: String? = null,
        val description: String? = null,
        @SerializedName("wordmark_url") val wordmarkUrl: String? = null,
        @SerializedName("icon_url") val iconUrl: String? = null,
        @SerializedName("icon_palette_id") val iconPaletteId: String? = null,
        val colors: Colors? = null,
        val typography: Typography? = null,
        val shape: Shape? = null,
    )

    /**
     * Color values stay raw strings here; nothing in this class checks their format.
     */
    data class Colors(
        val primary: String? = null,
        @SerializedName("primary_soft") val primarySoft: String? = null,
        @SerializedName("primary_softer") val primarySofter: String? = null,
        @SerializedName("launcher_background") val launcherBackground: String? = null,
        val background: String? = null,
        val surface: String? = null,
        val text: String? = null,
        @SerializedName("text_muted") val textMuted: String? = null,
        val accent: String? = null,
        val rose: String? = null,
        val amber: String? = null,
        @SerializedName("icon_background") val iconBackground: String? = null,
        @SerializedName("icon_medallion") val iconMedallion: String? = null,
        @SerializedName("icon_heads") val iconHeads: IconHeads? = null,
        val status: StatusColors? = null,
    )

    data class IconHeads(
        @SerializedName("top_left") val topLeft: String? = null,
        @SerializedName("bottom_left") val bottomLeft: String? = null,
        @SerializedName("top_right") val topRight: String? = null,
        @SerializedName("bottom_right") val bottomRight: String? = null,
    )

    data class StatusColors(
        val success: String? = null,
        val warning: String? = null,
        val error: String? = null,
        val info: String? = null,
        val focus: String? = null,
    )

    /**
     * Sizes and weights are whole numbers, while bodyLineHeight is the only fractional value.
     */
    data class Typography(
        @SerializedName("family_key") val familyKey: String? = null,
        val scale: TypeScale? = null,
        val weights: FontWeights? = null,
        @SerializedName("body_line_height") val bodyLineHeight: Float? = null,
    )

    data class TypeScale(
        val display: Int? = null,
        val h1: Int? = null,
        val h2: Int? = null,
        val h3: Int? = null,
        val body: Int? = null,
        val small: Int? = null,
        val tiny: Int? = null,
    )

    data class FontWeights(
        val regular: Int? = null,
        val medium: Int? = null,
        val semibold: Int? = null,
        val bold: Int? = null,
    )

    data class Shape(
        @SerializedName("small_radius") val smallRadius: Int? = null,
        @SerializedName("control_radius") val controlRadius: Int? = null,
        @SerializedName("card_radius") val cardRadius: Int? = null,
        @SerializedName("hero_radius") val heroRadius: Int? = null,
    )

    /**
     * Returns Unit whether or not anything was applied, so a caller can't tell a successful
     * refresh from a silent failure.
     */
    suspend fun refreshAndApply() {
        withContext(Dispatchers.IO) {
            // gson.toJson quotes and escapes the string, so the body becomes {"p_brand":"spotka"}.
            val payload = """{"p_brand":${gson.toJson("spotka".ifBlank { "spotka" })}}"""
            // The anon key is sent both as the apikey header and as the Bearer token.
            val req = Request.Builder()
                .url("${SponicaConfig.SUPABASE_URL}/rest/v1/rpc/get_brand_presentation")
                .header("apikey", SponicaConfig.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer ${SponicaConfig.SUPABASE_ANON_KEY}")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(jsonMedia))
                .build()

            // The catch below covers both network errors from execute and malformed JSON from
            // Gson.
            try {
                // execute blocks the calling thread, which is why the whole call runs on
                // Dispatchers.IO; use closes the response on every exit path, including the early
                // returns.
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext
                    // A null body returns early; string reads the whole body into memory.
                    val raw = resp.body?.string() ?: return@withContext
                    // Gson returns null for an empty body or a literal null, and that case also
                    // leaves the current palette untouched.
                    val presentation = gson.fromJson(raw, Presentation::class.java) ?: return@withContext
                    // apply runs on the main thread, and the IO block waits until it finishes
                    // before the response is closed.
                    withContext(Dispatchers.Main.immediate) {
                        RuntimeBrandColors.apply(presentation)
                    }
                }
            } catch (_: Exception) {
                // Network/parse failure leaves the baked palette in place.
            }
        }
    }
}
