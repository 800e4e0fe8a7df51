/*
 * Moves a route buffered while signed out onto the shared screen state once a user name is set,
 * and clears the buffer either way so it is handled only once.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.AppRoute

/** Hands a route buffered while signed out to its screen once a user name
 *  is known. A route that resolves to no screen is dropped instead of
 *  being kept. Returns silently for every no-op path. */
internal fun pendingSignedOutRouteEffect(
    userName: MutableState<String>,
    pendingSignedOutAppRoute: MutableState<AppRoute?>,
    screen: MutableState<Screen>,
) {
    if (userName.value.isBlank()) return
    val pending = pendingSignedOutAppRoute.value ?: return
    // Leave the pending route untouched while Pre-interview is showing.
    if (screen.value is Screen.PreInterview) return
    val target = pending.toScreen()
    if (target == null) {
        // An unresolvable route must not linger.
        pendingSignedOutAppRoute.value = null
        return
    }
    screen.value = target
    // Clearing the buffer also releases the push hand-off, which waits while a route is pending.
    pendingSignedOutAppRoute.value = null
}
