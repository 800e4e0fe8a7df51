/*
 * Runs savePayoffAnswer for every attribute answer in its own child coroutine and collects the
 * outcomes.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfileAcquisitionClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Saves all logistics answers concurrently and returns whether each one was saved.
 */
suspend fun saveLogisticsAnswers(
    answers: List<Pair<String, List<String>>>,
    client: ProfileAcquisitionClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?
): List<Boolean> = coroutineScope {
    // awaitAll keeps the results in input order, so result i belongs to answers[i], and an empty
    // input gives an empty list. If any save throws, coroutineScope cancels the rest and rethrows.
    answers.map { (attributeId, values) ->
        async {
            savePayoffAnswer(
                client = client,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                attributeId = attributeId,
                answerValues = values
            )
        }
    }.awaitAll()
}
