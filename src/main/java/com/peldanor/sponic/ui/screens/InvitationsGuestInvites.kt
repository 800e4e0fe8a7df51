/*
 * The host's ways to bring people to an event: personal invite links for one named person, member
 * invites (respond_member_invite is the invitee's side), co-host invites by email, guest emails to
 * invite on publish and the contacts picker that fills them. Rows and lists live in the caller's
 * state holders; each network step retries once with a refreshed session.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.withTimeoutOrNull

/** The request that creates a personal invite link for [firstName]. */
internal fun createPersonalInviteCall(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    firstName: String,
): suspend (String) -> Result<SpotkaInvitationsClient.PersonalEventInviteResponse> =
    { token -> createPersonalEventInviteResult(client, invitation, firstName, token) }

/** The row a just-created personal invite shows as until the list is read again. */
internal fun personalInviteRowFromCreate(
    invitationId: String,
    data: SpotkaInvitationsClient.PersonalEventInviteData?,
    firstName: String,
): SpotkaInvitationsClient.PersonalEventInviteRow? {
    val id = data?.id?.takeIf { it.isNotBlank() } ?: return null
    return SpotkaInvitationsClient.PersonalEventInviteRow(
        id = id,
        invitation_id = data.invitation_id ?: invitationId,
        recipient_first_name = data.recipient_first_name ?: firstName.trim(),
        sender_display_name = data.sender_display_name,
        status = data.status ?: "pending",
        mine = true,
        optimistic = true,
    )
}

/** [incoming] rows replace rows with the same id; new ones go first. */
internal fun mergePersonalInviteRows(
    current: List<SpotkaInvitationsClient.PersonalEventInviteRow>,
    incoming: List<SpotkaInvitationsClient.PersonalEventInviteRow>,
): List<SpotkaInvitationsClient.PersonalEventInviteRow> {
    val ids = incoming.map { it.id }.toSet()
    return incoming + current.filter { it.id !in ids }
}

/**
 * Reads an invitation's personal invites again. The spinner shows for at most the budget; a slower
 * or failed read keeps the rows already shown.
 */
internal suspend fun reloadPersonalInviteRows(
    rankingSpinnerBudgetMs: Long,
    personalInviteRowsLoading: MutableState<Boolean>,
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    personalInviteRows: MutableState<List<SpotkaInvitationsClient.PersonalEventInviteRow>>,
) {
    personalInviteRowsLoading.value = true
    try {
        val result = withTimeoutOrNull(rankingSpinnerBudgetMs.coerceAtLeast(1L)) {
            callWithRefresh(authToken, refreshAuthToken, listPersonalInvitesCall(client, invitation))
        }
        if (result is Result.Ok) {
            val rows = result.data.data?.invites.orEmpty().filter { it.revoked_at == null && it.status != "revoked" }
            // Optimistic rows the server does not list yet stay until it does.
            val optimistic = personalInviteRows.value.filter { it.optimistic && rows.none { r -> r.id == it.id } }
            personalInviteRows.value = rows + optimistic
        }
    } finally {
        personalInviteRowsLoading.value = false
    }
}

/** The member invite's id as its actions key it: the invitation id, trimmed. */
internal fun memberInviteIdKey(invitationId: String?): String = invitationId?.trim().orEmpty()

/** Refusals after which a member invite can no longer be answered. */
internal fun isClosedMemberInviteCode(errorCode: String?): Boolean = errorCode in setOf(
    "member_invite_not_found", "invitation_not_found", "invitation_archived", "event_over", "invitation_not_open",
)

/** The state without the member invite [invitationId]. */
internal fun dropMemberInvite(
    state: SpotkaInvitationsClient.StateResponse?,
    invitationId: String,
): SpotkaInvitationsClient.StateResponse? =
    state?.copy(invited = state.invited.filter { it.invitation_id != invitationId })

/**
 * Answers a member invite: "join" takes a seat (express_interest), "hide" declines it; either way
 * the invite is answered through respond_member_invite and leaves the invited list.
 */
internal suspend fun memberInviteMutation(
    client: SpotkaInvitationsClient,
    cachedToken: String,
    inviteId: String,
    action: String,
    invite: SpotkaInvitationsClient.MemberInvite,
    state: () -> SpotkaInvitationsClient.StateResponse?,
    setState: (SpotkaInvitationsClient.StateResponse?) -> Unit,
): Result<SpotkaInvitationsClient.MutationResponse> {
    val accept = action == "join" || action == "accept"
    val response = if (accept) "accepted" else "declined"
    val answered = client.respondMemberInvite(cachedToken, inviteId, response)
    if (answered is Result.Error) return answered
    val result = if (accept) {
        client.interest(cachedToken, invite.invitation_id, state()?.rank_run_id, null, discoverySource = "member_invite")
    } else {
        answered
    }
    if (result is Result.Ok) setState(dropMemberInvite(state(), inviteId))
    return result
}

/** The busy-marker suffix of a co-host invite typed from the contacts picker. */
internal fun cohostContactsAction(fromContacts: Boolean): String? = if (fromContacts) ":contacts" else null

/** The co-host invite request for [email]. */
internal suspend fun SpotkaInvitationsClient.sendForCohost(
    token: String,
    invitationId: String,
    email: String,
): Result<SpotkaInvitationsClient.MutationResponse> = inviteCohostAction(this, token, invitationId, email)

/**
 * Opens the contacts picker for [invitation] in [mode]; the emails already listed for it go along,
 * so picked contacts are added next to them.
 */
internal fun openContactsPicker(
    contactsPickerInvitation: MutableState<SpotkaInvitationsClient.Invitation?>,
    contactsGuestEmailList: MutableState<List<String>>,
    contactsPickerRequest: MutableState<ContactsPickerMode?>,
    mode: ContactsPickerMode,
    invitation: SpotkaInvitationsClient.Invitation,
    emails: List<String>,
) {
    contactsGuestEmailList.value = emails.toList()
    contactsPickerInvitation.value = invitation
    contactsPickerRequest.value = mode
}

/**
 * The guest email list of the publish sheet: one field to add an address, the listed addresses
 * with a remove action each, and (when contacts can be read) a way to pick from them.
 */
@Composable
internal fun ExternalEmailInviteEditor(
    publishEmails: SnapshotStateList<String>,
    copyStrings: Map<String, String>,
    enabled: Boolean,
    showContactsSettingsHint: Boolean,
    onAddFromContacts: () -> Unit,
    onInvalidEmail: () -> Unit,
    onAlreadyAdded: () -> Unit,
) {
    val draft = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        Text(
            copyText(copyStrings, "mobile.invitations.external.invite_guests", fallback = "Invite people by email (optional)"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                enabled = enabled,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("events.publish.email"),
                label = { Text(copyText(copyStrings, "mobile.invitations.external.email_label", fallback = "Email")) },
            )
            TextButton(
                enabled = enabled && draft.value.isNotBlank(),
                onClick = {
                    val email = normalizeInviteEmail(draft.value)
                    when {
                        email == null -> onInvalidEmail()
                        email in publishEmails -> onAlreadyAdded()
                        else -> {
                            publishEmails.add(email)
                            draft.value = ""
                        }
                    }
                },
                modifier = Modifier.testTag("events.publish.email.add"),
            ) { Text(copyText(copyStrings, "mobile.common.add", fallback = "Add")) }
        }
        publishEmails.toList().forEach { email ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(email, modifier = Modifier.weight(1f))
                TextButton(enabled = enabled, onClick = { publishEmails.remove(email) }) {
                    Text(copyText(copyStrings, "mobile.common.remove", fallback = "Remove"))
                }
            }
        }
        TextButton(enabled = enabled, onClick = onAddFromContacts) {
            Text(copyText(copyStrings, "mobile.invitations.external.from_contacts", fallback = "Add from contacts"))
        }
        if (showContactsSettingsHint) {
            Text(
                copyText(copyStrings, "mobile.invitations.external.contacts_hint", fallback = "Allow contacts access in Settings to pick people from your contacts."),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
