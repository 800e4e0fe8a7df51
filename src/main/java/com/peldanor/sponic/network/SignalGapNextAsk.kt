/*
 * One ask topic with a weight and chippable flag, defaulting to empty, zero and false.
 */
package com.peldanor.sponic.network

data class SignalGapNextAsk(
    val topic: String = "",
    val weight: Int = 0,
    val chippable: Boolean = false,
)
