/*
 * Lists the onboarding payoff phases in declaration order: logistics, tags, then photo.
 */
package com.peldanor.sponic.ui.screens

enum class OnboardingPayoffPhase {
    Logistics,
    Tags,
    Photo,
}
