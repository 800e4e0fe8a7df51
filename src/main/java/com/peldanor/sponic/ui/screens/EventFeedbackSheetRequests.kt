/*
 * Forward event feedback sheet actions to the invitations client, each taking an
 * EventFeedbackTarget and an access token. Each returns the client's Result unchanged for the
 * caller to handle. Only the fetch and the full feedback send pass sourceTable; the other calls
 * identify the event by sourceId alone.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun fetchEventFeedback(
    client: SpotkaInvitationsClient,
    target: EventFeedbackTarget,
    accessToken: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.GetEventFeedbackResponse> =
    client.getEventFeedback(accessToken, target.sourceTable, target.sourceId)

/**
 * nextMoreLikeThis is passed through as it is, with no check on its value here.
 */
internal suspend fun sendMoreLikeThis(
    client: SpotkaInvitationsClient,
    target: EventFeedbackTarget,
    accessToken: String,
    nextMoreLikeThis: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.RecordMoreLikeThisResponse> =
    client.recordMoreLikeThis(accessToken, target.sourceId, nextMoreLikeThis)

internal suspend fun sendSelfReport(
    client: SpotkaInvitationsClient,
    target: EventFeedbackTarget,
    accessToken: String,
    nextSelfReport: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.RecordSelfReportResponse> =
    client.recordAttendanceSelfReport(accessToken, target.sourceId, nextSelfReport)

internal suspend fun sendPeerSignals(
    client: SpotkaInvitationsClient,
    target: EventFeedbackTarget,
    accessToken: String,
    changedSignals: Map<String, Boolean>,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.RecordPeerSignalsResponse> =
    client.recordPeerSignals(accessToken, target.sourceId, changedSignals)

/**
 * Reads the Compose state values once, at call time, and never writes them back. The body is
 * trimmed and blank text becomes null, so "  hi " sends "hi". A body of "   " sends null, and the
 * public-quote flag goes as false even when quotePublic is true.
 */
internal suspend fun sendEventFeedback(
    client: SpotkaInvitationsClient,
    target: EventFeedbackTarget,
    accessToken: String,
    body: MutableState<String>,
    rating: MutableState<Int?>,
    quotePublic: MutableState<Boolean>,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.RecordEventFeedbackResponse> =
    client.recordEventFeedback(
        accessToken,
        target.sourceTable,
        target.sourceId,
        body.value.trim().ifBlank { null },
        rating.value,
        // A quote can only be public when there is text to quote.
        quotePublic.value && body.value.isNotBlank(),
    )
