/*
 * Resolves the endpoint root for invitation API calls and defines the JSON shapes that responses
 * decode into. An explicit constructor URL comes first, then the build-config proxy origin, then a
 * fixed default. The Gson instance is shared by the whole client and is set up once, at
 * construction.
 */
package com.peldanor.sponic.network

import android.content.Context
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient

class SpotkaInvitationsClient constructor(
    private val appContext: Context,
    private val tokenProvider: TokenProvider,
    private val baseUrl: String = "",
    private val unauthenticatedBaseUrl: String = "",
    private val client: OkHttpClient = defaultClient()
) {
    /**
     * DbBool fields are decoded by DbBoolAdapter; every other type uses Gson's reflective
     * defaults.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(DbBool::class.java, DbBoolAdapter())
        .create()

    // An explicit base URL wins; otherwise the functions path is derived from the configured proxy origin.
    private fun buildBaseUrl(): String {
        if (baseUrl.isNotBlank()) return baseUrl.trimEnd('/')
        val proxy = com.peldanor.sponic.BuildConfig.SPONIC_API_PROXY_URL.trim()
        if (proxy.isNotBlank()) {
            val origin = proxy.substringBefore("/.netlify/").trimEnd('/')
            return "$origin/functions"
        }
        // Reached when both the constructor URL and the proxy setting are blank.
        return "https://api.example/functions"
    }

    /**
     * Unauthenticated calls share the authenticated root unless a separate URL is given.
     */
    private fun buildUnauthenticatedBaseUrl(): String {
        if (unauthenticatedBaseUrl.isNotBlank()) return unauthenticatedBaseUrl.trimEnd('/')
        return buildBaseUrl()
    }

    /**
     * Nullable members tolerate keys the server may omit. Counts and flags are non-null and
     * expected in every response.
     */
    data class StateResponse(
        val ok: Boolean,
        val my_invitations: List<Invitation>,
        val cohost_invites: List<CoHostInvite>,
        val invited: List<MemberInvite>,
        val matches: List<Match>,
        val my_interests: List<MyInterest>?,
        val suggestions: List<Suggestion>?,
        val attendance_due: List<AttendanceDue>?,
        val viewer_reliability: Reliability?,
        val rank_run_id: String?,
        val ranking_mode: String?,
        val generating: Boolean,
        val ranking_pending: Boolean,
        val matches_empty_reason: String?,
        val required_count: Int,
        val interest_target: Int,
        val has_three_published: Boolean,
        val published_count: Int,
        val interest_count: Int,
        val interest_slots_remaining: Int,
        val calparse_email: String?,
        val debug_models: DebugModelsConfig?,
        val match_variants: Map<String, MatchVariant>?,
        val discoverable_by_contacts: Boolean?,
        val contact_sync_offer_dismissed_at: String?,
        val signal_gap: SignalGap?,
        val meet_prefs: MeetPrefs?,
        val match_unlock: MatchUnlock?,
        val visible_match_target: Int?,
        val member_availability: MemberAvailability?,
        val error: ApiError?
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor; when decoding, fields
     * absent from the JSON keep these defaults.
     */
    data class Suggestion(
        val id: String = "",
        val title: String = "",
        val description: String? = null,
        val taxonomy_slug: String? = null,
        val created_at: String? = null,
        val profile_basis: List<String> = emptyList(),
        val profile_reason: String? = null,
        val image_url: String? = null,
        val image_card_url: String? = null,
        val image_lqip: String? = null
    )

    data class TimeRange(
        val start: String = "",
        val end: String = ""
    )

    /**
     * Default dow is 1. The optional date is null unless the JSON supplies it.
     */
    data class TimeWindow(
        val dow: Int = 1,
        val start: String = "",
        val end: String = "",
        val timezone: String = "Europe/Warsaw",
        val date: String? = null
    )

}
