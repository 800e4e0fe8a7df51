/*
 * Moves the waitlist join button through BetaWaitlistJoinState; each function returns the next
 * state, or null to keep the current one.
 */
package com.peldanor.sponic.model

internal object BetaWaitlistJoin {
    fun onPress(state: BetaWaitlistJoinState): BetaWaitlistJoinState? {
        return if (state.canJoin) BetaWaitlistJoinState.Busy else null
    }

    // A result only applies while the consenting email still matches the current one.
    fun onResult(
        joined: Boolean,
        consentingEmail: String,
        currentEmail: String,
    ): BetaWaitlistJoinState? {
        val consentingKey = consentingEmail.trim().lowercase()
        // Case and surrounding spaces are ignored, and a blank consenting email never applies a
        // result.
        return if (consentingKey.isNotEmpty() && consentingKey == currentEmail.trim().lowercase()) {
            if (joined) BetaWaitlistJoinState.Joined else BetaWaitlistJoinState.Failed
        } else {
            null
        }
    }
}
