/*
 * Chains persistCustomInterest and refreshPayoff, so the payoff is reloaded only after the save
 * has finished.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.ui.components.persistCustomInterest

/**
 * Saves a custom interest and refreshes the payoff when it was saved; returns the error, if any.
 */
suspend fun saveCustomInterestThenRefresh(
    text: String,
    copyStrings: Map<String, String>,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    refreshPayoff: suspend () -> Unit
): String? {
    val error = persistCustomInterest(
        text = text,
        copyStrings = copyStrings,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken ?: { null }
    )
    // A null result means success. Any error string skips the refresh and is returned to the
    // caller.
    if (error == null) {
        refreshPayoff()
    }
    return error
}
