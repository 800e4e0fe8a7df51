/*
 * Submits a beta waitlist join for the consenting email and records the outcome in shared Compose
 * state.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.BetaWaitlistJoin
import com.peldanor.sponic.model.BetaWaitlistJoinState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.SpotkaWaitlistClient

internal suspend fun joinBetaWaitlist(
    consentingEmail: String,
    consentText: String,
    language: MutableState<Language>,
    userEmail: MutableState<String>,
    betaJoinState: MutableState<BetaWaitlistJoinState>,
) {
    // A new client is created on every call.
    val client = SpotkaWaitlistClient()
    // Suspends on the network join. Only a Joined result counts as success, and any other result
    // becomes joined = false.
    val result =
        client.join(
            email = consentingEmail,
            uiLanguageCode = language.value.code,
            consentText = consentText,
        )
    val outcome =
        BetaWaitlistJoin.onResult(
            joined = result is SpotkaWaitlistClient.Result.Joined,
            consentingEmail = consentingEmail,
            currentEmail = userEmail.value,
        )
    // A null outcome leaves betaJoinState unchanged.
    outcome?.let { betaJoinState.value = it }
}
