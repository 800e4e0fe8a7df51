/*
 * Wraps one Supabase edge function, spotka-invitations, for invitation screens. state issues the
 * only GET, with locale and ensure in the query string, and may retry it once. Every other public
 * method builds a map whose "action" entry names the server operation and passes it to mutate with
 * the caller's token. publish, interest and pass also record an analytics event, but only after a
 * Result.Ok. The class holds no mutable state, so calls need no set order.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.analytics.Analytics
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each call takes its own bearer token; the URL and anon key are fixed per instance and default to
 * SponicaConfig values, so tests can inject others.
 */
class SpotkaInvitationsClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    httpClient: OkHttpClient = SponicHttp.base,
) {
    private val gson: Gson = Gson()
    /**
     * With serializeNulls, Gson writes null map values as explicit JSON nulls instead of dropping
     * the key, which matters for maps that keep null entries such as "message" in edit or
     * "feedback" in pass.
     */
    private val gsonWithNulls: Gson = GsonBuilder().serializeNulls().create()
    private val jsonMedia = "application/json".toMediaType()
    // Mutations may take long on the server, so they get a long read timeout;
    // list reads use short timeouts so they fail fast.
    private val client: OkHttpClient = httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(210, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()
    /**
     * Both clients come from newBuilder on the same base, so they share its connection pool and
     * dispatcher and differ only in timeouts.
     */
    private val listClient: OkHttpClient = httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Read the effective invitation state. Idempotent. */
    suspend fun state(authToken: String, locale: String = "en", ensure: Boolean = true): Result<StateResponse> = withContext(Dispatchers.IO) {
        // The state read is idempotent, so one retry on network failure is safe.
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-invitations?ensure=$ensure&locale=${URLEncoder.encode(locale, Charsets.UTF_8.name())}")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        // Only an Error whose errorCode is exactly "network_error" triggers the single retry; any
        // other error, or a second network failure, goes back to the caller unchanged.
        val first = execute(request, StateResponse::class.java, listClient)
        if (first is Result.Error && first.errorCode == "network_error") {
            execute(request, StateResponse::class.java, listClient)
        } else {
            first
        }
    }

    /** Save the invitations feed message. */
    suspend fun edit(authToken: String, id: String, version: Int, message: String?, locale: String = "en", isCreate: Boolean = false): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf<String, Any?>(
                "action" to "edit_invitation",
                "id" to id,
                "expected_version" to version,
                "message" to message,
                "locale" to locale,
                "is_create" to isCreate,
            ),
        )

    /**
     * Persists title, description and optional theme in a single write.
     */
    suspend fun setInvitationDetails(authToken: String, id: String, version: Int, title: String?, description: String?, theme: String? = null): Result<MutationResponse> =
        mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "set_invitation_details",
                "id" to id,
                "expected_version" to version,
                "title" to title,
                "description" to description,
            ).apply {
                // "title" and "description" are always keys even when null, but "theme" is added
                // only when non-null, so a null theme leaves the key out entirely.
                if (theme != null) put("theme", theme)
            },
        )

    /**
     * Server-backed create flow: a blank personal invitation.
     * `open_wizard` asks the server to open the creation wizard; a non-blank [message]
     * is sent trimmed as the feed message.
     */
    suspend fun createInvitation(
        authToken: String,
        locale: String = "en",
        message: String? = null,
        openWizard: Boolean = false,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "create_invitation",
                "locale" to locale,
            ).apply {
                // "open_wizard" is sent only as true; false leaves the key out rather than sending
                // false.
                if (openWizard) put("open_wizard", true)
                // Example: "  Picnic  " is sent as "Picnic", while null, "" or "   " all trim to
                // empty, so no "message" key is sent.
                val trimmed = message?.trim().orEmpty()
                if (trimmed.isNotEmpty()) put("message", trimmed)
            },
        )

    /** Server-backed create flow: import an invitation-shaped event page (see create_from_link). */
    suspend fun createFromLink(authToken: String, url: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "create_from_link",
                "url" to url,
            ),
        )

    /**
     * Server-backed create flow: read an invitation flyer photo and return structured draft
     * fields (see create_from_photo).
     */
    suspend fun createFromPhoto(authToken: String, imageBase64: String, mimeType: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "create_from_photo",
                "image_base64" to imageBase64,
                "mime_type" to mimeType,
            ),
        )

    /** Promote a draft to live, optionally setting the visibility choice. */
    suspend fun publish(authToken: String, id: String, version: Int, visibility: String? = null): Result<MutationResponse> {
        // "visibility" is put only when non-null, so null omits the key rather than sending an
        // empty choice.
        val result = mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "publish_invitation",
                "id" to id,
                "expected_version" to version,
            ).apply { if (visibility != null) put("visibility", visibility) },
        )
        // The event fires only on Ok, so a failed or conflicting publish is never counted.
        if (result is Result.Ok) {
            Analytics.capture("invitation_published", mapOf("invitation_id" to id))
        }
        return result
    }

    /** Explicitly pause an own published invitation. */
    suspend fun pause(authToken: String, id: String, version: Int): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "pause_invitation",
                "id" to id,
                "expected_version" to version,
            ),
        )

    /** Express interest in an invitation; blank optional fields are left out. */
    suspend fun interest(
        authToken: String,
        invitationId: String,
        rankRunId: String?,
        feedback: String?,
        sharedInvitationKind: String? = null,
        sharedInvitationRef: String? = null,
        discoverySource: String? = null,
    ): Result<MutationResponse> {
        // "rank_run_id" and "feedback" are always keys even when null, unlike the three
        // shared/discovery fields below.
        val result = mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "express_interest",
                "invitation_id" to invitationId,
                "rank_run_id" to rankRunId,
                "feedback" to feedback,
            ).apply {
                // isNullOrBlank drops whitespace-only values too: sharedInvitationKind " " sends
                // no key at all.
                if (!sharedInvitationKind.isNullOrBlank()) put("shared_invitation_kind", sharedInvitationKind)
                if (!sharedInvitationRef.isNullOrBlank()) put("shared_invitation_ref", sharedInvitationRef)
                if (!discoverySource.isNullOrBlank()) put("discovery_source", discoverySource)
            },
        )
        // The event name is shared with pass; "decision" tells the two outcomes apart.
        if (result is Result.Ok) {
            Analytics.capture("interest_sent", mapOf("invitation_id" to invitationId, "decision" to "interested"))
        }
        return result
    }

    /** Create an invitation from a suggestion. */
    suspend fun createFromSuggestion(authToken: String, suggestionId: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "create_from_suggestion",
                "suggestion_id" to suggestionId,
            ),
        )

    /** Hide a suggestion. */
    suspend fun hideSuggestion(authToken: String, suggestionId: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "hide_suggestion",
                "suggestion_id" to suggestionId,
            ),
        )

    /**
     * The id parameter is sent under the "invitation_id" key, not "id" as in edit or publish.
     */
    suspend fun recordFeedback(authToken: String, id: String, message: String): Result<MutationResponse> =
        mutate(authToken, mapOf("action" to "record_feedback", "invitation_id" to id, "message" to message))

    /** Hide with a reason; the caller builds the whole request body. */
    suspend fun hideReason(authToken: String, body: Map<String, String>): Result<MutationResponse> =
        mutate(authToken, body)

    /**
     * Unlike interest, pass sends no optional fields and does no blank filtering; null rankRunId
     * or feedback stay in the map as null entries.
     */
    suspend fun pass(authToken: String, invitationId: String, rankRunId: String?, feedback: String?): Result<MutationResponse> {
        val result = mutate(
            authToken,
            mapOf<String, Any?>(
                "action" to "pass",
                "invitation_id" to invitationId,
                "rank_run_id" to rankRunId,
                "feedback" to feedback,
            ),
        )
        // This logs "interest_sent" with decision "pass", the same event name as interest, so both
        // choices count together and split by decision.
        if (result is Result.Ok) {
            Analytics.capture("interest_sent", mapOf("invitation_id" to invitationId, "decision" to "pass"))
        }
        return result
    }

    /** Report a member or invitation; blank optional fields are left out. */
    suspend fun reportMember(
        authToken: String,
        reportedUserId: String? = null,
        invitationId: String? = null,
        reason: String,
        details: String? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "report_member",
                "reason" to reason,
            ).apply {
                // Only "reason" is always sent; each optional field appears only when it has
                // non-blank text, so a call with only a reason sends just "action" and "reason".
                if (!reportedUserId.isNullOrBlank()) put("reported_user_id", reportedUserId)
                if (!invitationId.isNullOrBlank()) put("invitation_id", invitationId)
                if (!details.isNullOrBlank()) put("details", details)
            },
        )

}
