/*
 * Applies a pending home reset. It does so only when the token matches both the activity's pending
 * reset generation and its intentional route generation, and a user name is set. It then shows
 * Home, empties the secondary back stack and replaces the launch intent.
 */
package com.peldanor.sponic

import android.content.Intent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun resetHomeRoute(
    activity: MainActivity,
    homeResetToken: MutableLongState,
    userName: MutableState<String>,
    screen: MutableState<Screen>,
    secondaryBackStack: MutableState<List<Screen>>
) {
    // A negative token means no home reset is pending.
    val token = homeResetToken.longValue
    if (token < 0L) return
    val activityNav = activity.launchNavigationState
    val pendingGeneration = activityNav.pendingHomeResetGeneration
    // A missing or different pending generation makes this token unusable, so it is cleared here.
    if (pendingGeneration == null || pendingGeneration != homeResetToken.longValue) {
        homeResetToken.longValue = -1L
        return
    }
    // Unlike the check above, these early returns keep the token, so a later call can still apply
    // it.
    if (homeResetToken.longValue != activity.intentionalRouteGeneration) return
    if (userName.value.isBlank()) return
    screen.value = Screen.Home
    secondaryBackStack.value = emptyList()
    activity.intent = Intent(activity, MainActivity::class.java)
    activityNav.pendingHomeResetGeneration = null
    activityNav.backgroundedAtMs = null
    homeResetToken.longValue = -1L
}
