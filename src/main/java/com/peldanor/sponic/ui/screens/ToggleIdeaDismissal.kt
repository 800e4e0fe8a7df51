/*
 * Picks between the ideas client's undismiss and dismiss calls from a caller-supplied flag, keying
 * both by the idea's city event and activity ids.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

/** Undismisses the idea if it was already dismissed, otherwise dismisses it. */
suspend fun toggleIdeaDismissal(
    token: String,
    alreadyDismissed: Boolean,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea
): SpotkaIdeasClient.Result<SpotkaIdeasClient.MatchResponse> {
    // The flag is taken as given and not checked against the server, and both branches return the
    // same Result type, so callers handle either outcome alike.
    return if (alreadyDismissed) {
        ideasClient.undismiss(
            authToken = token,
            cityEventId = idea.city_event_id,
            activityId = idea.activity_id
        )
    } else {
        ideasClient.dismiss(
            authToken = token,
            cityEventId = idea.city_event_id,
            activityId = idea.activity_id
        )
    }
}
