package com.peldanor.sponic.ui.components

/**
 * FernOrb personality variant.
 */
enum class FernOrbVariant { Legacy, Hybrid }
