package com.peldanor.sponic.ui.components

/**
 * Particle (dot) state.
 *
 * @param x X position
 * @param y Y position
 * @param r Dot radius
 * @param a Dot opacity
 * @param gold True if this dot is drawn gold
 * @param band Optional band index
 * @param scramble Optional scramble amount
 * @param onBeam Optional position along the beam
 * @param orbit Optional orbit index
 */
data class FernOrbDot(
    val x: Float,
    val y: Float,
    val r: Float,
    val a: Float,
    val gold: Boolean,
    val band: Int? = null,
    val scramble: Float? = null,
    val onBeam: Float? = null,
    val orbit: Int? = null,
)
