/*
 * Forwards every argument, by name and unchanged, to reloadPersonalInviteRows and adds no work of
 * its own, so any effect on the passed loading flag or row list comes from that call.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as the forwarded call does, so a caller resumes only after the reload has
 * finished.
 */
suspend fun CoroutineScope.reloadPersonalInviteRowsAfterSpinner(
    rankingSpinnerBudgetMs: Long,
    personalInviteRowsLoading: MutableState<Boolean>,
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    personalInviteRows: MutableState<List<SpotkaInvitationsClient.PersonalEventInviteRow>>,
): Unit = reloadPersonalInviteRows(
    rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
    personalInviteRowsLoading = personalInviteRowsLoading,
    client = client,
    invitation = invitation,
    authToken = authToken,
    refreshAuthToken = refreshAuthToken,
    personalInviteRows = personalInviteRows,
)
