/*
 * Opens the guided event wizard for one invitation that the caller asks for by id, and does it at
 * most once per id. The id is trimmed first. The row is then looked up in the current state
 * snapshot's own invitations. Only after the row is found is the id recorded in
 * consumedOpenDraftInvitationId and the caller told. For a row whose status is "draft", the list's
 * tab, pin and focus state are pointed at that row. All wizard state holders are then handed to
 * openEventWizard.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * Opens the guided event flow for a specific draft invitation row from the list (by invitation `id`).
 * Runs once per `openDraftInvitationId`; [onOpenDraftInvitationConsumed] is called as soon as the row is found.
 */
internal suspend fun openDraftInvitation(
  openDraftInvitationId: String?,
  onOpenDraftInvitationConsumed: () -> Unit,
  consumedOpenDraftInvitationId: MutableState<String?>,
  stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
  selectedTab: MutableState<Int>,
  pinnedCreatedInvitationId: MutableState<String?>,
  consumedFocusInvitationId: MutableState<String?>,
  localFocusInvitationId: MutableState<String?>,
  wizardFinisher: EventWizardFinisher?,
  languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
  costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
  wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
  wizardSession: MutableLongState,
  wizardThenInviteId: MutableState<String?>,
  profileLanguageCodes: MutableState<List<String>>,
  wizardOpenedDraft: MutableState<EventWizard.Draft?>,
  wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
  wizardDraft: MutableState<EventWizard.Draft?>,
  wizardSteps: MutableState<List<EventWizard.Step>>,
  wizardDirectMode: MutableState<Boolean>,
  wizardSkipKeys: MutableState<Set<String>>,
  wizardStep: MutableIntState,
  wizardError: MutableState<String?>,
  wizardSaving: MutableState<Boolean>,
) {
  // A null id becomes "", and an id of only spaces also trims to "", so both end the call at the
  // next check.
  val invId = openDraftInvitationId?.trim().orEmpty()
  // Comparing against the stored consumed id makes repeat calls with the same id do nothing.
  if (invId.isEmpty() || consumedOpenDraftInvitationId.value == invId) return
  // With no snapshot yet, the call returns before marking the id consumed, so a later call can
  // still open it once data arrives.
  val snapshot = stateResponse.value ?: return
  // If the id is not in my_invitations (or that list is null), the call also returns unconsumed
  // and can retry later.
  val row =
    snapshot.my_invitations?.firstOrNull { it.id == invId }
      ?: return
  // The id is marked consumed before the status check, so a non-draft row uses up the request
  // without opening anything.
  consumedOpenDraftInvitationId.value = invId
  onOpenDraftInvitationConsumed()
  if (row.status == "draft") {
    selectedTab.value = 0
    // The id is pinned and set as the local focus for the list.
    pinnedCreatedInvitationId.value = invId
    // The consumed focus id is cleared in the same step that sets the new focus.
    consumedFocusInvitationId.value = null
    localFocusInvitationId.value = invId
    // The found row goes last, as the invitation the wizard opens on.
    openEventWizard(
      wizardFinisher,
      languageEditor,
      costEditor,
      wizardTarget,
      wizardSession,
      wizardThenInviteId,
      profileLanguageCodes,
      wizardOpenedDraft,
      wizardDraftCache,
      wizardDraft,
      wizardSteps,
      wizardDirectMode,
      wizardSkipKeys,
      wizardStep,
      wizardError,
      wizardSaving,
      row,
    )
  }
}
