/*
 * Runs a one-shot beta gate request keyed by auth token and recheck counter, passes the fetch
 * result to BetaGate, and records the key as asked only on a real answer. The in-flight flag is
 * set only when the member is already gated, and the finally block resets it even if the request
 * throws.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.BetaGate
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient

/** Beta gate check: asks the back end for the member's profile and lets
 *  [BetaGate] decide from the answer whether the member is gated.
 *  Asked at most once per token and recheck stamp. */
internal suspend fun betaGateCheck(
    currentScreen: Screen,
    appAuthToken: MutableState<String>,
    betaRecheckToken: MutableIntState,
    betaGated: MutableState<Boolean>,
    betaEntranceAskedFor: MutableState<String?>,
    betaCheckInFlight: MutableState<Boolean>,
    language: MutableState<Language>,
) {
    val tok = appAuthToken.value
    // No check without a token or on the Login screen.
    if (tok.isNullOrBlank() || currentScreen is Screen.Login) return
    // For example, token abc with recheck 2 gives the key abc|2, and bumping the counter produces
    // a new key that allows another request.
    val gateKey = "$tok|${betaRecheckToken.intValue}"
    // Entering Home while not gated marks this key as asked without a request.
    val enteringHome = currentScreen is Screen.Home
    if (enteringHome && !betaGated.value) {
        betaEntranceAskedFor.value = gateKey
        return
    }
    if (betaEntranceAskedFor.value == gateKey) return
    try {
        if (betaGated.value) {
            betaCheckInFlight.value = true
        }
        val result = HostMvpProfileClient().fetchProfile(
            tok,
            language.value.code,
        )
        // Any non-Ok result gives served false, and errorCode stays null unless the result is an
        // Error.
        val served = result is HostMvpProfileClient.Result.Ok
        val errorCode = (result as? HostMvpProfileClient.Result.Error)?.errorCode
        val nextGated = BetaGate.decide(betaGated.value, served, errorCode)
        betaGated.value = nextGated
        // Only a real answer marks this key as asked.
        if (BetaGate.isAnswer(served, errorCode)) betaEntranceAskedFor.value = gateKey
    } finally {
        betaCheckInFlight.value = false
    }
}
