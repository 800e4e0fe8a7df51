/*
 * The contacts picker that the publish sheet and the co-host flow open through
 * contactsPickerRequest: it asks for the contacts permission (a refusal turns on the settings
 * hint), reads the address book, marks the contacts that are already members (contacts_match on
 * the SHA-256 of their emails), and hands the picked emails to the mode's handler: guests go onto
 * the publish sheet's email list, co-hosts get a co-host invite each.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import com.peldanor.sponic.contacts.ContactsMatchSession
import com.peldanor.sponic.contacts.DeviceContact
import com.peldanor.sponic.contacts.DeviceContactsReader
import com.peldanor.sponic.contacts.EmailHasher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Test tags of the contacts picker. */
internal object ContactsPickerTags {
    /**
     * The sheet's tag, passed to InvitationsOverlaySheet as its test tag.
     */
    const val SHEET = "events.contacts"
    const val ADD = "events.contacts.add"
    /**
     * One tag per row, built from contact.contactId, so a test can find a given contact's row: id
     * "42" gives "events.contacts.42".
     */
    fun contact(id: String) = "events.contacts.$id"
}

/** The address book's contacts with an email, read once per session. */
internal suspend fun deviceContactsWithEmail(context: Context): List<DeviceContact> =
    (ContactsMatchSession.cachedDeviceContacts() ?: DeviceContactsReader.load(context).also(ContactsMatchSession::setDeviceContacts))
        .filter { it.hasEmail }

/**
 * Which of [contacts] are members, keyed by email hash: the session's cached answer, else a
 * contacts_match call (nothing is marked when that fails).
 */
internal suspend fun matchContactMembers(
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    contacts: List<DeviceContact>,
): Map<String, SpotkaInvitationsClient.ContactMatch> {
    // A map already cached in the session is returned as is, without checking that it covers these
    // contacts.
    ContactsMatchSession.cachedMatches()?.let { return it }
    // Every email of every contact is hashed, not only the primary one; emails for which sha256Hex
    // gives null are dropped, and distinct sends a hash that two contacts share only once.
    val hashes = contacts.flatMap { it.emails }.mapNotNull(EmailHasher::sha256Hex).distinct()
    // With no hashes no request is made, and every row stays unmarked.
    if (hashes.isEmpty()) return emptyMap()
    // A null result (no session) or an error gives no Ok below, so both end in an empty map.
    val result = withInvitationsAuth(authToken, refreshAuthToken) { token -> client.contactsMatch(token, hashes) }
    // Keys are lowercased, and the row lookup in the picker lowercases its own hash too, so a
    // match does not depend on the letter case the server returns.
    val matches = (result as? SpotkaInvitationsClient.Result.Ok)?.data?.matches.orEmpty().associateBy { it.hash.lowercase() }
    // Only a successful answer is stored in the session; a failed or signed-out call stores
    // nothing.
    if (result is SpotkaInvitationsClient.Result.Ok) ContactsMatchSession.setMatches(matches)
    return matches
}

/** The picker sheet while [m]'s contacts picker is requested. */
@Composable
internal fun BoxScope.InvitationsContactsPicker(
    m: InvitationsScreenModel,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    alert: DisappearingAlertController,
    context: Context,
) {
    // Nothing is drawn while no mode is requested. Every remember below is keyed on the mode, so
    // opening the picker in the other mode starts from fresh state.
    val mode = m.contactsPickerRequest.value ?: return
    // The permission is checked once per mode and then updated by the launcher result; the effect
    // below keys on it, so a grant restarts the load.
    val granted = remember(mode) {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    }
    val contacts = remember(mode) { mutableStateOf<List<DeviceContact>?>(null) }
    val members = remember(mode) { mutableStateOf<Map<String, SpotkaInvitationsClient.ContactMatch>>(emptyMap()) }
    // In Guest mode the picked list starts with the emails already in contactsGuestEmailList, so
    // those boxes show as checked; in Cohost mode it starts empty.
    val picked = remember(mode) { mutableStateListOf<String>().apply { if (mode == ContactsPickerMode.Guest) addAll(m.contactsGuestEmailList.value) } }
    val busy = remember(mode) { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        // A grant only sets granted, which restarts the effect below and loads the contacts.
        if (!ok) {
            // Without the permission the picker closes and the sheet points to the app settings.
            m.showContactsSettingsHint.value = true
            m.contactsPickerRequest.value = null
        }
    }
    // This runs on open and again whenever granted changes. Without the permission it only asks
    // for it; with it, it clears the settings hint, reads the contacts and then matches them.
    LaunchedEffect(mode, granted.value) {
        if (!granted.value) {
            permission.launch(Manifest.permission.READ_CONTACTS)
            return@LaunchedEffect
        }
        m.showContactsSettingsHint.value = false
        // A failing read becomes an empty list, so the sheet shows the empty message rather than
        // spinning. Contacts are set before matching, so rows appear unmarked while the match call
        // is still running.
        val read = runCatching { deviceContactsWithEmail(context) }.getOrDefault(emptyList())
        contacts.value = read
        members.value = matchContactMembers(m.client, authToken, refreshAuthToken, read)
    }
    // Closing only clears the request; the early return at the top then takes the sheet and its
    // remembered state out of composition.
    val close = { m.contactsPickerRequest.value = null }
    InvitationsOverlaySheet(onDismiss = close, tag = ContactsPickerTags.SHEET) {
        Text(
            when (mode) {
                ContactsPickerMode.Guest -> copyText(copyStrings, "mobile.invitations.contacts.title_guests", fallback = "Invite from contacts")
                ContactsPickerMode.Cohost -> copyText(copyStrings, "mobile.invitations.contacts.title_cohosts", fallback = "Pick co-hosts")
            },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // null means the contacts are still being read and shows a spinner; an empty list means
        // the read finished with nothing to show.
        val list = contacts.value
        when {
            list == null -> CircularProgressIndicator()
            list.isEmpty() -> Text(
                copyText(copyStrings, "mobile.invitations.contacts.empty", fallback = "No contacts with an email address."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> list.forEach { contact ->
                val email = contact.primaryEmail?.let(::normalizeInviteEmail) ?: return@forEach
                // The first of the contact's emails whose lowercased hash is in members marks the
                // row, even when that email is not the primary one that gets picked.
                val member = contact.emails.firstNotNullOfOrNull { e -> EmailHasher.sha256Hex(e)?.let { members.value[it.lowercase()] } }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag(ContactsPickerTags.contact(contact.contactId))) {
                    Checkbox(
                        checked = email in picked,
                        onCheckedChange = { on -> if (on) picked.add(email) else picked.remove(email) },
                        enabled = !busy.value,
                    )
                    // The label is built from the name (or the email when there is no name), then
                    // the email when a name is shown, then the member tag, joined with " · ". A
                    // contact with no name shows only its email.
                    Text(
                        listOfNotNull(
                            contact.displayName.ifBlank { email },
                            email.takeIf { contact.displayName.isNotBlank() },
                            member?.let { copyText(copyStrings, "mobile.invitations.contacts.member", fallback = "on Spotka") },
                        ).joinToString(" · "),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            SponicaPrimaryButton(
                onClick = {
                    val emails = picked.toList()
                    when (mode) {
                        ContactsPickerMode.Guest -> {
                            // This flag marks the sheet's guest emails as coming from contacts;
                            // runPublish clears it once those guests' invites are sent.
                            m.guestEmailsFromContacts.value = true
                            // The guest handler gets the whole picked list, including the preset
                            // emails that were left checked, together with the request and busy
                            // state.
                            addPickedGuestEmails(
                                mode, alert, copyStrings, m.publishEmails, m.contactsPickerRequest,
                                m.contactsPickerInvitation, m.contactsGuestEmailList, busy, emails,
                            )
                        }
                        ContactsPickerMode.Cohost -> {
                            // With no target invitation nothing is sent, and the picker still
                            // closes.
                            val invitation = m.contactsPickerInvitation.value
                            if (invitation != null) {
                                // The handler reports busy as a nullable Boolean; only true
                                // counts, and while it holds, the checkboxes, Add and Cancel are
                                // disabled.
                                invitePickedContacts(
                                    mode, invitation, m.scope, alert, copyStrings, authToken, m.client, msgSignInAgain,
                                    { b -> busy.value = b == true }, emails,
                                )
                            }
                            // The co-host branch closes the picker itself, right after handing the
                            // emails off.
                            close()
                        }
                    }
                },
                enabled = !busy.value && picked.isNotEmpty(),
                shape = SponicShapes.button,
                modifier = Modifier.testTag(ContactsPickerTags.ADD),
            ) { Text(copyText(copyStrings, "mobile.invitations.contacts.add", fallback = "Add")) }
            // Cancel is disabled while busy, like the checkboxes and Add.
            TextButton(onClick = close, enabled = !busy.value) { Text(copyText(copyStrings, "mobile.common.cancel", fallback = "Cancel")) }
        }
    }
}
