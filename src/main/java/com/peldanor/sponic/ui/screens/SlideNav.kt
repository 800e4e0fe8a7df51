package com.peldanor.sponic.ui.screens

/**
 * One slide's wayfinding: an optional Back and an optional Next button.
 *
 * [next] is `null` where there is no next slide.
 */
private data class SlideNav(
  val back: OnboardingNavButton? = null,
  val next: OnboardingNavButton? = null,
)
