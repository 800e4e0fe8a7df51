package com.peldanor.sponic.ui.components

/**
 * Normalized motion parameters for one [FernOrbState], so later stages read
 * plain fields off this type rather than re-deriving values from the state.
 *
 * @param state Which state these parameters belong to
 * @param cluster Target cluster factor
 * @param direction Motion direction
 * @param alpha Global orb opacity
 */
data class FernOrbMotion(
    val state: FernOrbState,
    val particleCount: Int,
    val rings: Int,
    val rotationSpeed: Float,
    val direction: Float,
    val radialPulse: Float,
    val pulseSpeed: Float,
    val sweep: Float,
    val cluster: Float,
    val alpha: Float,
    val desaturate: Boolean,
    val animate: Boolean,
    val audioBoost: Float,
)
