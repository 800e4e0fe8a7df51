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
 * @param resolveMix Optional scramble (scatter) amount
 * @param scanIntensity Optional intensity along the scanning beam
 * @param orbitIndex Optional orbit index
 */
data class FernOrbDot(
    val x: Float,
    val y: Float,
    val r: Float,
    val a: Float,
    val gold: Boolean,
    val band: Int? = null,
    val resolveMix: Float? = null,
    val scanIntensity: Float? = null,
    val orbitIndex: Int? = null,
)
