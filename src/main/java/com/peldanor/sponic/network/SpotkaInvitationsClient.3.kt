/*
 * Sends invitation-related actions to one backend function endpoint and decodes each JSON reply
 * into a typed Result. Every public call builds a map whose "action" key selects the server-side
 * operation. Most calls pass through post, and mutate is a thin wrapper over post for calls that
 * expect MutationResponse. post serializes the map with one of two Gson instances, attaches the
 * bearer and apikey headers, and hands the request to execute on the IO dispatcher.
 * listEventQuestions is the one call that builds its own request, so that it can use listClient
 * and retry a single time after a network failure.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This file holds one part of SpotkaInvitationsClient: the suspend calls that post
// invitation actions (event questions, invites, feedback, peer signals and external
// invitations) to the backend function and decode the responses.
// Members used here and declared in other parts:
// private fun <T> execute(request: Request, klass: Class<T>, http: OkHttpClient = client): Result<T>
// class ContactsMatchResponse
// class ContactsOfferDismissResponse
// class EventOutlineResponse
// class EventQaAnswerResponse
// class EventQaAskResponse
// class EventQaListResponse
// class EventQaStatusResponse
// class ExternalInviteAcceptResponse
// class ExternalInvitePeekResponse
// class ExternalInvitesResponse
// class GetEventFeedbackResponse
// class ListPersonalEventInvitesResponse
// class MutationResponse
// class PersonalEventInviteResponse
// class PlaceSuggestionsResponse
// class PublicInvitationResponse
// class RecordEventFeedbackResponse
// class RecordMoreLikeThisResponse
// class RecordPeerSignalsResponse
// class RecordSelfReportResponse
// abstract class Result<T>
// class SharedInvitationOpenResponse
class SpotkaInvitationsClient(
    private val supabaseUrl: String,
    private val supabaseAnonKey: String,
    private val gson: Gson,
    private val gsonWithNulls: Gson,
    private val jsonMedia: MediaType,
    private val client: OkHttpClient,
    private val listClient: OkHttpClient,
) {
    // Event Q&A.
    suspend fun listEventQuestions(authToken: String, invitationRef: String): Result<EventQaListResponse> =
        withContext(Dispatchers.IO) {
            // This request copies the URL and headers that post builds, rather than calling post,
            // because it must go through listClient instead of the default client.
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-invitations")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(
                    gson.toJson(
                        mapOf(
                            "action" to "list_event_questions",
                            "invitation_ref" to invitationRef,
                            "invitation_id" to invitationRef,
                        ),
                    ).toRequestBody(jsonMedia),
                )
                .build()
            // Passing listClient routes this call through the separate OkHttpClient, in place of
            // the default client that post's calls use.
            val result = execute(request, EventQaListResponse::class.java, listClient)
            // Retry once when the first attempt failed with a network error.
            if (result is Result.Error && result.errorCode == "network_error") {
                // The retry reuses the same built Request and happens once only. Its result is
                // returned as it is, whether it succeeds or fails again. Any error code other than
                // "network_error" skips the retry.
                execute(request, EventQaListResponse::class.java, listClient)
            } else {
                // A success, or an error with any other code, is returned without a second
                // attempt.
                result
            }
        }

    /**
     * The same ref is sent under both "invitation_ref" and "invitation_id", so the server can read
     * it from either key.
     */
    suspend fun askEventQuestion(authToken: String, invitationRef: String, question: String): Result<EventQaAskResponse> =
        post(
            authToken,
            mapOf(
                "action" to "ask_event_question",
                "invitation_ref" to invitationRef,
                "invitation_id" to invitationRef,
                "question" to question,
            ),
            EventQaAskResponse::class.java,
        )

    /**
     * Answers are addressed by question id alone, with no invitation ref in the payload.
     */
    suspend fun answerEventQuestion(authToken: String, questionId: String, answer: String): Result<EventQaAnswerResponse> =
        post(
            authToken,
            mapOf(
                "action" to "answer_event_question",
                "question_id" to questionId,
                "answer" to answer,
            ),
            EventQaAnswerResponse::class.java,
        )

    /**
     * Hide and retract share EventQaStatusResponse and differ only in the action string.
     */
    suspend fun hideEventQuestion(authToken: String, questionId: String): Result<EventQaStatusResponse> =
        post(
            authToken,
            mapOf(
                "action" to "hide_event_question",
                "question_id" to questionId,
            ),
            EventQaStatusResponse::class.java,
        )

    /**
     * Takes the same question_id payload shape as hideEventQuestion.
     */
    suspend fun retractEventQuestion(authToken: String, questionId: String): Result<EventQaStatusResponse> =
        post(
            authToken,
            mapOf(
                "action" to "retract_event_question",
                "question_id" to questionId,
            ),
            EventQaStatusResponse::class.java,
        )


    /**
     * accept is serialized as a JSON boolean, not a string.
     */
    suspend fun respondCohostInvite(
        authToken: String,
        id: String,
        accept: Boolean,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "respond_cohost_invite",
                "invitation_id" to id,
                "accept" to accept,
            ),
        )

    /**
     * Removes a cohost chosen by user id from the invitation given by id, and returns the generic
     * MutationResponse.
     */
    suspend fun removeCohost(
        authToken: String,
        id: String,
        cohostUserId: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "remove_cohost",
                "invitation_id" to id,
                "cohost_user_id" to cohostUserId,
            ),
        )

    /**
     * response is forwarded unchanged, with no trimming or validation here.
     */
    suspend fun respondMemberInvite(
        authToken: String,
        id: String,
        response: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "respond_member_invite",
                "invitation_id" to id,
                "response" to response,
            ),
        )

    /**
     * Both recipient fields are optional. If both are null or blank, only "action" and
     * "invitation_id" are sent.
     */
    suspend fun inviteMember(
        authToken: String,
        invitationId: String,
        email: String? = null,
        inviteeUserId: String? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap {
                put("action", "invite_member")
                put("invitation_id", invitationId)
                email?.takeIf { it.isNotBlank() }?.let { put("email", it.trim().lowercase()) }
                inviteeUserId?.takeIf { it.isNotBlank() }?.let {
                    // Both keys carry the same invitee id.
                    put("invitee_user_id", it)
                    // Because keys are added only when present, a blank inviteeUserId leaves out
                    // both keys together.
                    put("recipient_app_user_id", it)
                }
            },
        )

    // Personal event invite seats.
    suspend fun createPersonalEventInvite(
        authToken: String,
        invitationRef: String,
        recipientFirstName: String,
    ): Result<PersonalEventInviteResponse> =
        post(
            authToken,
            mapOf(
                "action" to "create_personal_event_invite",
                "invitation_id" to invitationRef,
                "recipient_first_name" to recipientFirstName.trim(),
            ),
            PersonalEventInviteResponse::class.java,
        )

    /**
     * This action takes the invite under the key "id", not "invitation_id".
     */
    suspend fun revokePersonalEventInvite(authToken: String, inviteId: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "revoke_personal_event_invite",
                "id" to inviteId,
            ),
        )

    /**
     * Lists the personal invite seats for one invitation id and decodes them into
     * ListPersonalEventInvitesResponse.
     */
    suspend fun listPersonalEventInvites(authToken: String, invitationId: String): Result<ListPersonalEventInvitesResponse> =
        post(
            authToken,
            mapOf(
                "action" to "list_personal_event_invites",
                "invitation_id" to invitationId,
            ),
            ListPersonalEventInvitesResponse::class.java,
        )

    /**
     * Feedback is looked up by the source table name and row id together, so the same call serves
     * any source kind.
     */
    suspend fun getEventFeedback(
        authToken: String,
        sourceTable: String,
        sourceId: String,
    ): Result<GetEventFeedbackResponse> =
        post(
            authToken,
            mapOf(
                "action" to "get_event_feedback",
                "source_table" to sourceTable,
                "source_id" to sourceId,
            ),
            GetEventFeedbackResponse::class.java,
        )

    // Event-outline preview.
    suspend fun eventOutline(authToken: String, invitationId: String): Result<EventOutlineResponse> =
        post(
            authToken,
            mapOf(
                "action" to "event_outline",
                "invitation_id" to invitationId,
            ),
            EventOutlineResponse::class.java,
        )

    /**
     * The invitation id goes under "id", and the draft map is nested as a JSON object. Because
     * serializeNulls is left false, the draft is written with the gson instance, not
     * gsonWithNulls.
     */
    suspend fun placeSuggestions(
        authToken: String,
        invitationId: String,
        draft: Map<String, Any?>,
    ): Result<PlaceSuggestionsResponse> =
        post(
            authToken,
            mapOf(
                "action" to "place_suggestions",
                "id" to invitationId,
                "draft" to draft,
            ),
            PlaceSuggestionsResponse::class.java,
        )

    suspend fun recordEventFeedback(
        authToken: String,
        sourceTable: String,
        sourceId: String,
        body: String? = null,
        rating: Int? = null,
        quotePublic: Boolean = false,
    ): Result<RecordEventFeedbackResponse> {
        // The map's value type is non-null Any, so optional fields can be added only after a null
        // check, as below.
        val payload = mutableMapOf<String, Any>(
            "action" to "record_event_feedback",
            "source_table" to sourceTable,
            "source_id" to sourceId,
            "quote_public" to quotePublic,
        )
        // Send body only when non-empty after trimming.
        val trimmedBody = body?.trim().orEmpty()
        // For example, a body of "   " becomes "" and is left out, while " Great night " is sent
        // as "Great night".
        if (trimmedBody.isNotEmpty()) {
            payload["body"] = trimmedBody
        }
        // A null rating is left out of the payload.
        if (rating != null) {
            // A rating of 0 is still sent, because only null is filtered out.
            payload["rating"] = rating
        }
        // Goes through post with the default serializer, so nothing beyond the keys added above is
        // written.
        return post(authToken, payload, RecordEventFeedbackResponse::class.java)
    }

    /**
     * The map becomes a JSON array of objects. For example, {"u1": true, "u2": false} is sent as
     * [{"user_id":"u1","meet_again":true},{"user_id":"u2","meet_again":false}]. An empty map sends
     * an empty array, and the element order follows the map's iteration order.
     */
    suspend fun recordPeerSignals(
        authToken: String,
        encounterId: String,
        signals: Map<String, Boolean>,
    ): Result<RecordPeerSignalsResponse> =
        post(
            authToken,
            mapOf(
                "action" to "record_peer_signals",
                "encounter_id" to encounterId,
                "signals" to signals.map { (counterpartUserId, meetAgain) ->
                    mapOf("user_id" to counterpartUserId, "meet_again" to meetAgain)
                },
            ),
            RecordPeerSignalsResponse::class.java,
        )

    /**
     * selfReport is sent verbatim under "self_report" for the given encounter.
     */
    suspend fun recordAttendanceSelfReport(
        authToken: String,
        encounterId: String,
        selfReport: String,
    ): Result<RecordSelfReportResponse> =
        post(
            authToken,
            mapOf(
                "action" to "record_attendance_self_report",
                "encounter_id" to encounterId,
                "self_report" to selfReport,
            ),
            RecordSelfReportResponse::class.java,
        )

    /**
     * This is the one call that sets serializeNulls, so post writes the body with gsonWithNulls.
     */
    suspend fun recordMoreLikeThis(
        authToken: String,
        encounterId: String,
        answer: String,
    ): Result<RecordMoreLikeThisResponse> =
        post(
            authToken,
            mapOf(
                "action" to "record_more_like_this",
                "encounter_id" to encounterId,
                "answer" to answer,
            ),
            RecordMoreLikeThisResponse::class.java,
            serializeNulls = true,
        )

    // External/host-link seats.
    suspend fun inviteExternal(
        authToken: String,
        invitationId: String,
        emails: List<String>,
    ): Result<ExternalInvitesResponse> =
        post(
            authToken,
            mapOf(
                "action" to "invite_external",
                "invitation_id" to invitationId,
                "emails" to emails,
            ),
            ExternalInvitesResponse::class.java,
        )

    /**
     * The hashes list is sent as a JSON array exactly as given, with no deduplication, filtering
     * or hashing here.
     */
    suspend fun contactsMatch(authToken: String, hashes: List<String>): Result<ContactsMatchResponse> =
        post(
            authToken,
            mapOf(
                "action" to "contacts_match",
                "hashes" to hashes,
            ),
            ContactsMatchResponse::class.java,
        )

    /**
     * The payload holds only the action key, and the caller is identified by the bearer token
     * alone.
     */
    suspend fun contactsOfferDismiss(authToken: String): Result<ContactsOfferDismissResponse> =
        post(authToken, mapOf("action" to "contacts_offer_dismiss"), ContactsOfferDismissResponse::class.java)

    /**
     * Returns the same ExternalInvitesResponse type as inviteExternal, so both calls can feed one
     * listing.
     */
    suspend fun listExternalInvites(authToken: String, invitationId: String): Result<ExternalInvitesResponse> =
        post(
            authToken,
            mapOf(
                "action" to "list_external_invites",
                "invitation_id" to invitationId,
            ),
            ExternalInvitesResponse::class.java,
        )

    /**
     * Sends both the parent invitation id and the specific invite id to the server.
     */
    suspend fun revokeExternalInvite(
        authToken: String,
        invitationId: String,
        inviteId: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "revoke_external_invite",
                "invitation_id" to invitationId,
                "invite_id" to inviteId,
            ),
        )

    /**
     * Here the token from the external invite travels in the body, while the user's authToken is
     * the bearer.
     */
    suspend fun acceptExternalInvite(authToken: String, token: String): Result<ExternalInviteAcceptResponse> =
        post(
            authToken,
            mapOf(
                "action" to "accept_external_invite",
                "token" to token,
            ),
            ExternalInviteAcceptResponse::class.java,
        )

    // Peek and decline use the anon key as bearer, so they work before sign-in.
    suspend fun peekExternalInvite(token: String): Result<ExternalInvitePeekResponse> =
        post(
            supabaseAnonKey,
            mapOf(
                "action" to "peek_external_invite",
                "token" to token,
            ),
            ExternalInvitePeekResponse::class.java,
        )

    /**
     * Decline decodes into ExternalInviteAcceptResponse, the same type that acceptExternalInvite
     * returns.
     */
    suspend fun declineExternalInvite(token: String): Result<ExternalInviteAcceptResponse> =
        post(
            supabaseAnonKey,
            mapOf(
                "action" to "decline_external_invite",
                "token" to token,
            ),
            ExternalInviteAcceptResponse::class.java,
        )

    /**
     * Requires a caller token, unlike peekExternalInvite, even though it reads a public view of
     * the invitation.
     */
    suspend fun getPublicInvitation(authToken: String, invitationId: String): Result<PublicInvitationResponse> =
        post(
            authToken,
            mapOf(
                "action" to "get_public_invitation",
                "invitation_id" to invitationId,
            ),
            PublicInvitationResponse::class.java,
        )

    /**
     * kind and ref are forwarded unchanged, and the server decides how to resolve ref for each
     * kind.
     */
    suspend fun openSharedInvitation(
        authToken: String,
        kind: String,
        ref: String,
    ): Result<SharedInvitationOpenResponse> =
        post(
            authToken,
            mapOf(
                "action" to "open_shared_invitation",
                "kind" to kind,
                "ref" to ref,
            ),
            SharedInvitationOpenResponse::class.java,
        )

    /**
     * Fixes the response type to MutationResponse for the calls that use it, and passes
     * serializeNulls through to post.
     */
    private suspend fun mutate(
        authToken: String,
        body: Map<String, Any?>,
        serializeNulls: Boolean = false,
    ): Result<MutationResponse> = post(authToken, body, MutationResponse::class.java, serializeNulls)

    // `authToken` is sent as the bearer; the apikey header is always the anon key.
    private suspend fun <T> post(
        authToken: String,
        body: Map<String, Any?>,
        klass: Class<T>,
        serializeNulls: Boolean = false,
    ): Result<T> =
        withContext(Dispatchers.IO) {
            // serializeNulls chooses which Gson instance writes the body. Every action in this
            // class posts to the same function URL and differs only in the JSON map.
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-invitations")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post((if (serializeNulls) gsonWithNulls else gson).toJson(body).toRequestBody(jsonMedia))
                .build()

            // Calls execute without an http argument, so its default client is used. Only
            // listEventQuestions uses listClient.
            execute(request, klass)
        }
}
