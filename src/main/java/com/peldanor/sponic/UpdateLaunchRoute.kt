/*
 * Keeps the activity's launch route in step with the current screen, and clears it when the user
 * name is blank or the screen is Login.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

internal fun updateLaunchRoute(
    currentScreen: Screen,
    activity: MainActivity,
    userName: MutableState<String>
) {
    if (userName.value.isBlank() || currentScreen is Screen.Login) {
        activity.launchNavigationState.encodedRoute = null
        return
    }
    activity.launchNavigationState.encodedRoute = encodeLaunchRoute(currentScreen)
}
