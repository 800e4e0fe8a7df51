/*
 * Builds the body of a bottom sheet in which a host handles an invitation whose plans have
 * changed, as a composable function object that a sheet can call with its ColumnScope. It shows
 * the invitation's title and a prompt, then offers two ways out: reopening the event wizard at its
 * time step, or moving on to a cancel confirmation. Both paths first clear hostCancel and then
 * hand the invitation on, either to openEventWizard together with every wizard state holder the
 * class was built with, or to hostCancelConfirm. The class owns none of this state; it reads
 * busyId and writes only the holders it was given.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Every constructor parameter except invitation, copyStrings and wizardFinisher is a state holder
 * shared with the caller, so writes made here are seen by whatever other composables read the same
 * holders.
 */
internal class HostCancelSheetContent(
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val copyStrings: Map<String, String>,
    private val wizardFinisher: EventWizardFinisher,
    private val busyId: MutableState<String?>,
    private val hostCancel: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardSession: MutableLongState,
    private val wizardThenInviteId: MutableState<String?>,
    private val profileLanguageCodes: MutableState<List<String>>,
    private val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    private val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    private val wizardDraft: MutableState<EventWizard.Draft?>,
    private val wizardSteps: MutableState<List<EventWizard.Step>>,
    private val wizardDirectMode: MutableState<Boolean>,
    private val wizardSkipKeys: MutableState<Set<String>>,
    private val wizardStep: MutableIntState,
    private val wizardError: MutableState<String?>,
    private val wizardSaving: MutableState<Boolean>,
    private val hostCancelConfirm: MutableState<SpotkaInvitationsClient.Invitation?>,
) : @Composable ((ColumnScope) -> Unit) {

    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        // The two padding calls add up, so the bottom edge gets step2 plus step6 while the top
        // gets only step2. Because they come after verticalScroll, the padding scrolls with the
        // content, and navigationBarsPadding keeps the buttons clear of the system navigation bar.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = SponicaSpacing.step2)
                    .padding(bottom = SponicaSpacing.step6),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            horizontalAlignment = Alignment.Start,
        ) {
            // A title that is empty or only whitespace, such as "  ", is treated as missing, so
            // the headline falls back to the manage copy string rather than showing a blank line.
            val headline = invitation.title.takeIf { it.isNotBlank() }
                ?: copyText(copyStrings, "mobile.invitations.host_cancel.manage", fallback = "Manage")
            Text(
                text = headline,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                copyText(copyStrings, "mobile.invitations.host_cancel.title", fallback = "Change of plans?"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Disabled whenever busyId holds any id, so while an operation such as one on
            // invitation "abc" is in flight neither action can start. Clearing hostCancel before
            // opening the wizard means the host-cancel state no longer points at this invitation
            // once the wizard takes over.
            SponicaPrimaryButton(
                onClick = {
                    hostCancel.value = null
                    // Reopen the event wizard directly on the time step
                    openEventWizard(
                        finisher = wizardFinisher,
                        languageEditor = languageEditor,
                        costEditor = costEditor,
                        wizardTarget = wizardTarget,
                        wizardSession = wizardSession,
                        wizardThenInviteId = wizardThenInviteId,
                        profileLanguageCodes = profileLanguageCodes,
                        wizardOpenedDraft = wizardOpenedDraft,
                        wizardDraftCache = wizardDraftCache,
                        draft = wizardDraft,
                        wizardSteps = wizardSteps,
                        wizardDirectMode = wizardDirectMode,
                        wizardSkipKeys = wizardSkipKeys,
                        wizardStep = wizardStep,
                        wizardError = wizardError,
                        wizardSaving = wizardSaving,
                        invitation = invitation,
                        stepKey = "time",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = busyId.value == null,
                shape = SponicShapes.button,
            ) { PrimaryButtonLabel(copyStrings) }
            // Cancels nothing itself: it moves the invitation from hostCancel into
            // hostCancelConfirm and leaves the actual confirmation to whatever reads that holder.
            TextButton(
                onClick = {
                    hostCancel.value = null
                    hostCancelConfirm.value = invitation
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = busyId.value == null,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) { CancelButtonLabel(copyStrings) }
        }
    }
}
