/*
 * Describes one onboarding navigation button, which is enabled and not busy by default.
 */
package com.peldanor.sponic.ui.screens

data class OnboardingNavButton(
    val label: String,
    val testTag: String,
    val enabled: Boolean = true,
    val busy: Boolean = false,
    val onClick: () -> Unit,
)
