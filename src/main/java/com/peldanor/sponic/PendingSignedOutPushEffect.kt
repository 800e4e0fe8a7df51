/*
 * Once a user name is set and no route is pending, this moves a buffered push screen and any
 * buffered feedback target into the live state, clearing each buffer.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.ui.screens.EventFeedbackTarget

/** Hands a buffered signed-out push screen off once the user signs in.
 *  Skipping when a pending App Link route exists lets that route's screen
 *  win over the push screen.
 *
 *  Also hands off the event-feedback target buffered with the push. */
internal fun pendingSignedOutPushEffect(
    userName: MutableState<String>,
    pendingSignedOutAppRoute: MutableState<AppRoute?>,
    pendingSignedOutPushScreen: MutableState<Screen?>,
    pendingSignedOutEventFeedback: MutableState<EventFeedbackTarget?>,
    eventFeedbackTarget: MutableState<EventFeedbackTarget?>,
    screen: MutableState<Screen>,
) {
    if (userName.value.isBlank()) return
    if (pendingSignedOutAppRoute.value != null) return
    // If no screen is buffered, a buffered feedback target is left in place.
    val pending = pendingSignedOutPushScreen.value ?: return
    // Consuming the buffer makes the hand-off happen once, because a later call returns at the
    // null check above.
    pendingSignedOutPushScreen.value = null
    // Any buffered feedback target is handed off together with the screen.
    pendingSignedOutEventFeedback.value?.let { feedback ->
        eventFeedbackTarget.value = feedback
        pendingSignedOutEventFeedback.value = null
    }
    screen.value = pending
}
