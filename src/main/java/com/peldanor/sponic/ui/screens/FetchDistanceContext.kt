/*
 * Fetches distance context for a subject by passing the token and subject unchanged to
 * SpotkaMoreInfoClient.distanceContext.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaMoreInfoClient

internal suspend fun fetchDistanceContext(
    token: String,
    client: SpotkaMoreInfoClient,
    subject: SpotkaMoreInfoClient.Subject,
): SpotkaMoreInfoClient.Result<SpotkaMoreInfoClient.DistanceResponse> =
    client.distanceContext(token, subject)
