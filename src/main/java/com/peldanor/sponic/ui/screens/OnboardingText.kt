/*
 * The copy lookup of the onboarding screens: the server copy for a key, or the English fallback
 * written at the call site.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText

/** Looks [key] up in [copyStrings]; [fallback] when the key is missing. */
internal fun onboardingText(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)
