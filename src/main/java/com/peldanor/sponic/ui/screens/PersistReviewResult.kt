package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.DinnerProfileGetClient

/**
 * Saves the review state of an interview (excluded turns and edited turns)
 * in a single call.
 */
suspend fun persistReviewResult(
    client: DinnerProfileGetClient,
    interview: DinnerProfileGetClient.InterviewInfo,
    nextExcluded: List<String>,
    nextEditedTurns: Map<String, String>,
    uiLanguage: String,
    source: String,
): DinnerProfileGetClient.Result =
    client.saveReview(
        source,
        interview.id,
        nextExcluded,
        nextEditedTurns,
        uiLanguage,
    )
