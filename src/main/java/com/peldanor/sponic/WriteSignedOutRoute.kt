/*
 * Hands the present value of the pending signed-out route state, together with the preferences, to
 * writePendingSignedOutRoute.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.AppRoute

internal suspend fun writeSignedOutRoute(
    prefs: SharedPreferences,
    pendingSignedOutAppRoute: MutableState<AppRoute?>
) {
    writePendingSignedOutRoute(prefs, pendingSignedOutAppRoute.value)
}
