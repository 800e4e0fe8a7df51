/*
 * Outcome of one waitlist join request, as BetaWaitlistJoin turns it into the next join state.
 */
package com.peldanor.sponic.model

enum class BetaWaitlistJoinResult {
    Joined,
    Failure,
}
