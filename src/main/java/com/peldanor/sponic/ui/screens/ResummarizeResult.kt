/*
 * Forwards a re-summarize request for the chosen interview parts to the client and returns the
 * client's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.DinnerProfileGetClient

/**
 * Re-summarizes the selected parts of an interview, passing along the
 * interview's current excluded turns.
 */
suspend fun resummarizeResult(
    client: DinnerProfileGetClient,
    interview: DinnerProfileGetClient.InterviewInfo,
    selected: List<String>,
    uiLanguage: String,
    source: String,
): DinnerProfileGetClient.Result {
    // Exclusions are read from the passed interview object, so they reflect that object's current
    // state, not any unsaved edits.
    return client.resummarize(
        source,
        interview.id,
        selected,
        interview.excluded_turn_ids,
        uiLanguage,
    )
}
