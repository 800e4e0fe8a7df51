/*
 * Gets a token by passing its arguments straight to refreshedToken.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

private suspend fun reviewedOnboardingTokenRef(
    refreshToken: suspend () -> String,
    prefix: String,
    preferences: SharedPreferences,
    uid: String,
): String = refreshedToken(refreshToken, prefix, preferences, uid)
