/*
 * Data holders for external invitation payloads, with a default for every field so each class can
 * be built from partial input.
 */
package com.peldanor.sponic.network

object SpotkaInvitationsClient {

    data class ExternalInvite(
        val id: String = "",
        val invitation_id: String = "",
        val email: String = "",
        val status: String = "pending",
        val created_at: String? = null,
        val sent_at: String? = null,
        val accepted_at: String? = null,
        val accepted_user_id: String? = null,
        val send_error: String? = null,
        val reason: String? = null
    )

    /**
     * When those fields are absent, status defaults to accepted and already to false.
     */
    data class ExternalInviteAcceptData(
        val invitation_id: String = "",
        val status: String = "accepted",
        val state: String? = null,
        val already: Boolean = false
    )

    /**
     * Both data and error default to null, while ok defaults to true.
     */
    data class ExternalInviteAcceptResponse(
        val ok: Boolean = true,
        val data: ExternalInviteAcceptData? = null,
        val error: ApiError? = null
    )

    /**
     * Status defaults to pending, and email and the nested invitation stay null when missing.
     */
    data class ExternalInvitePeekData(
        val status: String = "pending",
        val email: String? = null,
        val invitation: ExternalInvitePeekInvitation? = null
    )
}
