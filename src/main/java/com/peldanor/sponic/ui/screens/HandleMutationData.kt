/*
 * Applies the local effects of an answered invitation in two steps. First dropAnsweredMatch gets
 * the state, prefs, top bar actions and both match lists to remove the match. Then
 * showHiddenEventUndo gets those same holders plus the client, tokens, busy id and alert, so the
 * undo offer works on the feed as it is after the removal. Nothing is returned: every effect goes
 * through the passed holders, scope and alert.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/** Drop an answered match from the feed and offer an undo for the hidden event. */
internal suspend fun handleMutationData(
    match: SpotkaInvitationsClient.Match,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    expiredMessage: String,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    hideWhy: HideWhyController?,
    mutationData: SpotkaInvitationsClient.MutationData?,
) {
    // dropAnsweredMatch needs only the invitation id, while the undo step gets the whole match; a
    // null mutationData still reaches showHiddenEventUndo, with mutationState passed as null.
    val invitationId = match.invitation_id
    // Any action that answers the invitation removes its match immediately.
    dropAnsweredMatch(
        state,
        prefs,
        topBarActions,
        matchResults,
        matchGeneralResults,
        invitationId,
    )
    // Offer an undo for the hidden event.
    showHiddenEventUndo(
        copyStrings = copyStrings,
        alert = alert,
        scope = scope,
        busyId = busyId,
        expiredMessage = expiredMessage,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        state = state,
        prefs = prefs,
        topBarActions = topBarActions,
        matchResults = matchResults,
        matchGeneralResults = matchGeneralResults,
        hideWhy = hideWhy,
        invitation = match,
        mutationState = mutationData?.state,
    )
}
