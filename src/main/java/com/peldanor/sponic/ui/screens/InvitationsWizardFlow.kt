/*
 * Opens the event wizard on an invitation and saves it. openEventWizard claims a wizard session,
 * seeds the draft from the invitation (or the draft cached for it) and picks the starting step.
 * wizardFlushPending walks the steps whose draft values differ from the invitation, turns each
 * into its EventWizard mutations and sends them in order, carrying the version each answer
 * returns, so the wizard's target and the loaded state follow every saved step. A refusal moves
 * the wizard to the step that failed and shows the reason there.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/** The wizard's view of an invitation. */
internal fun wizardSourceOf(invitation: SpotkaInvitationsClient.Invitation): EventWizard.Source {
    val place = invitation.location_candidates?.firstOrNull()
    return EventWizard.Source(
        id = invitation.id,
        version = invitation.version,
        timeWindows = invitation.time_windows.orEmpty().map { w ->
            EventWizard.Window(w.dow, w.start, w.end, w.date, w.timezone.ifBlank { EventWizard.DEFAULT_TIMEZONE })
        },
        locationName = place?.name.orEmpty(),
        locationDistrict = place?.district.orEmpty(),
        locationNoFixedVenue = place?.no_fixed_venue == true,
        locationVenueId = place?.venue_id,
        locationLat = place?.lat,
        locationLng = place?.lng,
        locationGeoConfidence = place?.geo_confidence,
        genderPreference = invitation.gender_preference,
        minCapacity = invitation.min_capacity,
        capacity = invitation.capacity,
        visibility = invitation.visibility,
        languages = invitation.languages.orEmpty(),
        costModel = invitation.cost_model,
        pricePln = invitation.price_pln,
        costNote = invitation.constraints?.cost_note.orEmpty(),
        sponsorName = invitation.constraints?.sponsor_name.orEmpty(),
        timeNote = invitation.constraints?.time_note.orEmpty(),
        locationNote = invitation.constraints?.location_note.orEmpty(),
        title = invitation.title,
        description = invitation.description,
        activityId = invitation.activity_id,
        theme = invitation.theme,
        eventStartsAt = invitation.event_starts_at,
        eventEndsAt = invitation.event_ends_at,
        sourceCityEventId = invitation.source_city_event_id,
        status = invitation.status,
        viewerIsOwner = invitation.viewer_is_owner != false,
        activeGuestCount = invitation.active_guest_count,
        hasUpcomingEncounter = invitation.has_upcoming_encounter,
    )
}

/**
 * Opens the wizard on [invitation]. With [stepKey] the wizard opens straight on that step (direct
 * mode); otherwise steps the invitation already fills are skipped. A reopen while a save tail is
 * still running is parked on [finisher] and runs once it settles.
 */
internal fun openEventWizard(
    finisher: EventWizardFinisher?,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    draft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
    invitation: SpotkaInvitationsClient.Invitation,
    stepKey: String? = null,
) {
    val reopen = {
        openEventWizard(
            finisher, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId,
            profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, draft, wizardSteps, wizardDirectMode,
            wizardSkipKeys, wizardStep, wizardError, wizardSaving, invitation, stepKey,
        )
    }
    if (finisher?.deferOpenIfBusy(reopen) == true) return
    wizardSession.longValue = finisher?.open() ?: (wizardSession.longValue + 1)
    languageEditor.value = null
    costEditor.value = null
    val source = wizardSourceOf(invitation)
    val seeded = EventWizard.seedDraft(source)
    val steps = EventWizard.stepsFor(source)
    val skip = if (stepKey == null && invitation.status == "draft") EventWizard.prefilledStepKeys(source) else emptySet()
    wizardOpenedDraft.value = seeded
    draft.value = wizardDraftCache.value[invitation.id] ?: seeded
    wizardSteps.value = steps
    wizardDirectMode.value = stepKey != null
    wizardSkipKeys.value = skip
    wizardStep.intValue = if (stepKey != null) {
        EventWizard.clampStepIndex(EventWizard.stepIndex(stepKey, steps), steps)
    } else {
        EventWizard.firstOpenStepIndex(steps, skip)
    }
    wizardError.value = null
    wizardSaving.value = false
    wizardTarget.value = invitation
}

/** [openEventWizard] as the idea-convert flow calls it: the invitation as draft, the start as initialStep. */
@JvmName("openEventWizardAtStep")
internal fun openEventWizard(
    finisher: EventWizardFinisher?,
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
    draft: SpotkaInvitationsClient.Invitation,
    initialStep: String,
) {
    openEventWizard(
        finisher, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes,
        wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep,
        wizardError, wizardSaving, invitation = draft, stepKey = initialStep,
    )
}

/** The request that saves one wizard mutation at [version]. */
private suspend fun sendWizardMutation(
    client: SpotkaInvitationsClient,
    token: String,
    id: String,
    version: Int,
    mutation: EventWizard.Mutation,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> = when (mutation) {
    is EventWizard.Mutation.Details ->
        client.setInvitationDetails(token, id, version, mutation.title, mutation.description, mutation.theme.ifBlank { null })
    is EventWizard.Mutation.Time -> client.setTimeWindows(
        token, id, version,
        mutation.windows.map { w -> SpotkaInvitationsClient.TimeWindow(w.dow, w.start, w.end, w.timezone, w.date) },
        mutation.timeNote,
    )
    is EventWizard.Mutation.Location -> client.setLocationCandidates(
        token, id, version,
        if (mutation.name.isBlank()) emptyList() else listOf(
            SpotkaInvitationsClient.LocationCandidate(
                name = mutation.name,
                district = mutation.district.ifBlank { null },
                lat = mutation.lat,
                lng = mutation.lng,
                // A pin picked with the place suggestions is an exact geocode.
                geo_confidence = if (EventWizard.finiteCoordPair(mutation.lat, mutation.lng) != null) "exact" else null,
            ),
        ),
        mutation.locationNote,
    )
    is EventWizard.Mutation.Audience ->
        client.setAudience(token, id, version, mutation.genderPreference ?: "any", mutation.minCapacity, mutation.capacity)
    is EventWizard.Mutation.Visibility -> client.setInvitationVisibility(token, id, mutation.visibility)
    is EventWizard.Mutation.Languages -> client.setLanguages(token, id, version, mutation.codes)
    is EventWizard.Mutation.Cost ->
        client.setCostModel(token, id, version, mutation.costModel, mutation.pricePln, mutation.costNote, mutation.sponsorName)
}

/**
 * Saves every pending wizard step of [wizardTarget]'s invitation and returns whether all of them
 * were accepted. Each answer's invitation replaces the target and its row in [invitationsState];
 * after a refusal the wizard shows the failing step with the reason in [wizardError]. When
 * [wizardLive] turns false (the wizard was closed), results stop touching the wizard state.
 */
internal suspend fun wizardFlushPending(
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardStep: MutableIntState,
    wizardSaving: MutableState<Boolean>,
    wizardError: MutableState<String?>,
    copyStrings: Map<String, String>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    topBarActions: SponicaTopBarActions?,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    wizardLive: () -> Boolean,
): Boolean {
    val target = wizardTarget.value ?: return false
    val draft = wizardDraft.value ?: return true
    // A row being deleted is not saved any more.
    if (target.id in pendingDeletionIds.value || target.id in deletedInvitationIds.value) return false
    wizardSaving.value = true
    wizardError.value = null
    try {
        var current = target
        val source = wizardSourceOf(target)
        for (stepKey in EventWizard.pendingStepKeys(draft, source)) {
            for (mutation in EventWizard.stepMutations(stepKey, draft, source)) {
                val result = withInvitationsAuth(authToken, refreshAuthToken) { token ->
                    sendWizardMutation(client, token, current.id, current.version, mutation)
                }
                val refusal = when (result) {
                    null -> copyText(copyStrings, "mobile.invitations.sign_in_again", fallback = "Please sign in again.")
                    is SpotkaInvitationsClient.Result.Error ->
                        result.fieldErrors?.values?.firstOrNull() ?: errorText(copyStrings, result.errorCode, result.message)
                    is SpotkaInvitationsClient.Result.Ok -> result.data.error?.takeIf { !result.data.ok }?.let {
                        it.field_errors?.values?.firstOrNull() ?: errorText(copyStrings, it.code, it.message)
                    }
                }
                if (refusal != null) {
                    val accepted = current
                    if (accepted !== target) {
                        invitationsState.value?.let { s ->
                            invitationsState.value = s.copy(my_invitations = s.my_invitations.map { if (it.id == accepted.id) accepted else it })
                        }
                        if (wizardLive()) wizardTarget.value = accepted
                    }
                    if (wizardLive()) {
                        wizardStep.intValue = EventWizard.clampStepIndex(EventWizard.stepIndex(stepKey, wizardSteps.value), wizardSteps.value)
                        wizardError.value = refusal
                    }
                    return false
                }
                val response = (result as SpotkaInvitationsClient.Result.Ok).data
                val patch = response.data?.status_patch
                current = response.createdInvitation()
                    ?: current.copy(version = patch?.version ?: (current.version + 1), visibility = patch?.visibility ?: current.visibility)
            }
        }
        val saved = current
        invitationsState.value?.let { s ->
            invitationsState.value = s.copy(my_invitations = s.my_invitations.map { if (it.id == saved.id) saved else it })
        }
        if (wizardLive()) {
            wizardTarget.value = saved
            // The draft now matches the saved invitation; it is the wizard's new baseline.
            wizardDraft.value = draft
        }
        return true
    } finally {
        wizardSaving.value = false
    }
}

/** [wizardFlushPending] under the names the improve flow uses. */
internal suspend fun invitationsScreenWizardFlushPending(
    invitationWizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardStepIndex: MutableIntState,
    wizardSaving: MutableState<Boolean>,
    wizardError: MutableState<String?>,
    copy: Map<String, String>,
    client: SpotkaInvitationsClient,
    token: String?,
    refreshSession: (suspend () -> String?)?,
    sync: SponicaTopBarActions?,
    stateState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    wizardLive: () -> Boolean,
): Boolean = wizardFlushPending(
    invitationWizardTarget, wizardDraft, wizardSteps, wizardStepIndex, wizardSaving, wizardError, copy, client,
    token, refreshSession, sync, stateState, pendingDeletionIds, deletedInvitationIds, wizardLive,
)

/** Closes the wizard when no save tail holds it open; the draft is kept for a later reopen. */
internal fun closeEventWizard(
    finisher: EventWizardFinisher?,
    wizardSession: MutableLongState,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardError: MutableState<String?>,
) {
    if (finisher != null && !finisher.dismiss(wizardSession.longValue) && finisher.busy) return
    val target = wizardTarget.value
    val draft = wizardDraft.value
    if (target != null && draft != null && EventWizard.pendingStepKeys(draft, wizardSourceOf(target)).isNotEmpty()) {
        wizardDraftCache.value = wizardDraftCache.value + (target.id to draft)
    } else if (target != null) {
        wizardDraftCache.value = wizardDraftCache.value - target.id
    }
    wizardTarget.value = null
    wizardError.value = null
}
