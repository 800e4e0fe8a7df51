/*
 * Binds a copy string map, so each (key, fallback) call goes to onboardingText.
 */
package com.peldanor.sponic.ui.screens

internal class OnboardingTextRef6(
    private val copyStrings: Map<String, String>
) : Function2<String, String, String> {
    override fun invoke(key: String, fallback: String): String = onboardingText(copyStrings, key, fallback)
}
