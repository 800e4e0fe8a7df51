/*
 * Renders the body of a bottom sheet for publishing one invitation: a heading, an editor for guest
 * email addresses, a main publish button and a secondary button. The class keeps the invitation,
 * the copy strings and many MutableState holders that the owning screen also holds. invoke reads a
 * few of those holders to decide what is enabled. It passes all of them to runPublish, so the
 * publish flow can write its results straight back into the screen's state. Both buttons go
 * through the same runPublish call and differ only in the final withGuests flag.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the sheet needs as constructor values. The MutableState, MutableIntState and
 * MutableLongState fields are holders shared with the caller, not snapshots. Writes through them
 * show up on the owning screen, and reads inside click lambdas see the current value. Plain fields
 * such as authToken and the polling budgets are fixed for this instance.
 */
internal class InvitationsSheetContent(
    val invitation: SpotkaInvitationsClient.Invitation,
    val copyStrings: Map<String, String>,
    val publishEmails: SnapshotStateList<String>,
    val alert: DisappearingAlertController,
    val publishing: MutableState<Boolean>,
    val wizardFinisher: EventWizardFinisher,
    val scope: CoroutineScope,
    val authToken: String?,
    val refreshAuthToken: suspend () -> String?,
    val client: SpotkaInvitationsClient,
    val msgSignInAgain: String,
    val matchLists: MatchListFreshness,
    val prefs: SharedPreferences,
    val topBarActions: SponicaTopBarActions?,
    val msgLoadFailed: String,
    val context: Context,
    val busyId: MutableState<String?>,
    val showContactsSettingsHint: MutableState<Boolean>,
    val contactsPickerInvitation: MutableState<SpotkaInvitationsClient.Invitation?>,
    val contactsGuestEmailList: MutableState<List<String>>,
    val contactsPickerRequest: MutableState<ContactsPickerMode?>,
    val publishInviteTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    val wizardSession: MutableLongState,
    val wizardThenInviteId: MutableState<String?>,
    val profileLanguageCodes: MutableState<List<String>>,
    val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    val wizardDraft: MutableState<EventWizard.Draft?>,
    val wizardSteps: MutableState<List<EventWizard.Step>>,
    val wizardDirectMode: MutableState<Boolean>,
    val wizardSkipKeys: MutableState<Set<String>>,
    val wizardStep: MutableIntState,
    val wizardError: MutableState<String?>,
    val wizardSaving: MutableState<Boolean>,
    val guestEmailsFromContacts: MutableState<Boolean>,
    val loadGeneration: MutableState<Int>,
    val invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    val loading: MutableState<Boolean>,
    val refreshing: MutableState<Boolean>,
    val error: MutableState<String?>,
    val rankingSpinnerBudgetMs: Long,
    val pollIntervalStartMs: Long,
    val pollBudgetMs: Long,
    val pollIntervalCapMs: Long,
    val rankingPollExhausted: MutableState<Boolean>,
    val matchGeneralLoaded: MutableState<Boolean>,
    val matchGeneralError: MutableState<String?>,
    val matchGeneralLoading: MutableState<Boolean>,
    val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    val matchGeneralLoadGeneration: MutableIntState,
    val pendingDeletionIds: MutableState<Set<String>>,
    val deletedInvitationIds: MutableState<Set<String>>,
    val showNotifRationale: MutableState<Boolean>,
) {
    // Content of the publish bottom sheet; columnScope is the sheet's receiver.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // verticalScroll comes before navigationBarsPadding and padding, so both paddings sit
        // inside the scrolled content. The extra bottom padding of step6 lets the last button
        // scroll clear of the sheet edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = SponicaSpacing.step2)
                .padding(bottom = SponicaSpacing.step6),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            // A title that is empty or only whitespace (for example "  ") fails isNotBlank. In
            // that case the heading falls back to the publish copy key, with "Publish" as the
            // fallback text.
            Text(
                text = invitation.title.takeIf { it.isNotBlank() }
                    ?: copyText(copyStrings, "mobile.invitations.external.publish", fallback = "Publish"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Input stays editable only while no publish is running and busyId is null. If
            // publishing is false but busyId holds "abc", the editor is disabled.
            val canPublish = !publishing.value && busyId.value == null
            // The value is read here, during composition, so the editor recomposes when the caller
            // flips the hint flag.
            val showHint = showContactsSettingsHint.value
            // The callback is keyed only on invitation, so it is rebuilt when a different
            // invitation is shown. It opens the picker in Guest mode, with publishEmails as the
            // list that picked addresses are meant to reach.
            val onAddFromContacts = remember(invitation) {
                {
                    openContactsPicker(
                        contactsPickerInvitation,
                        contactsGuestEmailList,
                        contactsPickerRequest,
                        ContactsPickerMode.Guest,
                        invitation,
                        publishEmails,
                    )
                }
            }
            // Both alert callbacks are rebuilt only when the alert controller or the copy map
            // changes. This keeps them stable across recompositions caused by typing.
            val onInvalidEmail = remember(alert, copyStrings) {
                {
                    alert(copyText(copyStrings, "mobile.invitations.external.invalid_email", fallback = "Enter a valid email address."))
                }
            }
            val onAlreadyAdded = remember(alert, copyStrings) {
                {
                    alert(copyText(copyStrings, "mobile.invitations.external.already_added", fallback = "That email is already in the list."))
                }
            }
            // The editor edits publishEmails in place. Because it is a SnapshotStateList,
            // additions and removals also recompose the primary button label and the skip label
            // below.
            ExternalEmailInviteEditor(
                publishEmails = publishEmails,
                copyStrings = copyStrings,
                enabled = canPublish,
                showContactsSettingsHint = showHint,
                onAddFromContacts = onAddFromContacts,
                onInvalidEmail = onInvalidEmail,
                onAlreadyAdded = onAlreadyAdded,
            )
            // This is the same condition as canPublish, so the editor and the main button are
            // always enabled and disabled together.
            val canConfirm = !publishing.value && busyId.value == null
            // The remember keys are mostly holders and services, which rarely change. A new
            // authToken value, however, does rebuild the lambda, so the next click forwards the
            // current token string.
            SponicaPrimaryButton(
                onClick = remember(
                    publishing, invitation, alert, copyStrings, wizardFinisher, scope, authToken,
                    refreshAuthToken, client, msgSignInAgain, matchLists, prefs, topBarActions,
                    msgLoadFailed, context,
                ) {
                    {
                        // Whether guest emails were entered is read at click time.
                        val withGuests = publishEmails.isNotEmpty()
                        // Every shared holder is forwarded, so whatever runPublish does with
                        // publishing, busyId, the wizard state or the list-loading state lands in
                        // the screen's state. The last argument is the withGuests value worked out
                        // just above. With two addresses entered it is true; with none it is
                        // false, the same as the skip path.
                        runPublish(
                            invitation, alert, copyStrings, publishEmails, scope, publishing, busyId,
                            publishInviteTarget, wizardFinisher, languageEditor, costEditor, wizardTarget,
                            wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft,
                            wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys,
                            wizardStep, wizardError, wizardSaving, guestEmailsFromContacts, msgSignInAgain,
                            client, authToken, refreshAuthToken, loadGeneration, invitationsState, loading,
                            refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs,
                            pollIntervalCapMs, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                            matchGeneralError, matchGeneralLoading, matchGeneralResults, matchLists,
                            matchGeneralLoadGeneration, prefs, topBarActions, pendingDeletionIds,
                            deletedInvitationIds, context, showNotifRationale, withGuests,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canConfirm,
                content = { PublishPrimaryLabel(copyStrings, publishEmails, publishing) },
            )
            // This repeats the publish guard, so once either button starts a publish, both buttons
            // and the editor turn off together.
            val canSkip = !publishing.value && busyId.value == null
            // This uses the same remember keys as the primary button. The holders it forwards are
            // the same objects, not copies.
            TextButton(
                onClick = remember(
                    publishing, invitation, alert, copyStrings, wizardFinisher, scope, authToken,
                    refreshAuthToken, client, msgSignInAgain, matchLists, prefs, topBarActions,
                    msgLoadFailed, context,
                ) {
                    {
                        // This call is identical to the primary button's call except that
                        // withGuests is always false. It is passed false even when publishEmails
                        // is not empty, so this path never asks for guest invitations.
                        runPublish(
                            invitation, alert, copyStrings, publishEmails, scope, publishing, busyId,
                            publishInviteTarget, wizardFinisher, languageEditor, costEditor, wizardTarget,
                            wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft,
                            wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys,
                            wizardStep, wizardError, wizardSaving, guestEmailsFromContacts, msgSignInAgain,
                            client, authToken, refreshAuthToken, loadGeneration, invitationsState, loading,
                            refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs,
                            pollIntervalCapMs, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                            matchGeneralError, matchGeneralLoading, matchGeneralResults, matchLists,
                            matchGeneralLoadGeneration, prefs, topBarActions, pendingDeletionIds,
                            deletedInvitationIds, context, showNotifRationale, false,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSkip,
            ) {
                // The label gets the live email list, so its text can follow the editor's contents
                // as addresses are added or removed.
                PublishSkipLabel(publishEmails, copyStrings)
            }
        }
    }
}
