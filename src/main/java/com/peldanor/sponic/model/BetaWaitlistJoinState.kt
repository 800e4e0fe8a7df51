/*
 * States of a waitlist join; only Idle and Failed allow another attempt.
 */
package com.peldanor.sponic.model

enum class BetaWaitlistJoinState {
    Idle,
    Busy,
    Joined,
    Failed;

    val claimsMembership: Boolean get() = this == Joined
    val canJoin: Boolean get() = this == Idle || this == Failed
}
