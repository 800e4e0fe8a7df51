/*
 * Sends selection-reason feedback with an idempotency key built from every input, so a resend of
 * the same feedback reuses the key.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun sendSelectionReasonFeedback(
    client: SpotkaIdeasClient,
    token: String,
    recId: String,
    factor: String,
    subtype: String,
    direction: String,
    claimKey: String,
    ): SpotkaIdeasClient.Result<SpotkaIdeasClient.SelectionReasonFeedbackResponse> {
    // For example, this gives "srf:ideas:r1:f:s:k:less_factor:v2".
    val idem = listOf("srf", "ideas", recId, factor, subtype, claimKey, direction, "v2").joinToString(":")
    return client.selectionReasonFeedback(token, recId, factor, subtype, direction, claimKey, idem)
}
