/*
 * Connects the activity to PushCommandBus. It builds one PushCommandCollector from the activity
 * and the caller's state holders, then collects the bus's commands flow with it, so each command
 * is handled by the collector's emit in arrival order. The call suspends while that collection
 * runs.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.screens.EventFeedbackTarget

import kotlinx.coroutines.CoroutineScope

/**
 * The same MutableState instances are passed straight through. Screen and pending-target changes
 * made by the collector therefore appear in the caller's state, and the caller's later updates to
 * sign-in, token and diagnostics flags are seen on the next command.
 */
internal suspend fun MainActivity.collectPushCommands(
    appScope: CoroutineScope,
    userNameState: MutableState<String>,
    pendingSignedOutAppRouteState: MutableState<AppRoute?>,
    pendingSignedOutPushScreenState: MutableState<Screen?>,
    pendingSignedOutEventFeedbackState: MutableState<EventFeedbackTarget?>,
    appAuthTokenState: MutableState<String>,
    remoteDiagnosticsEnabledState: MutableState<Boolean>,
    debugModeState: MutableState<Boolean>,
    remoteDiagnosticsAuthorizedState: MutableState<Boolean>,
    deviceInstanceId: String,
    screenState: MutableState<Screen>,
    showAlert: DisappearingAlertController,
    isStaffState: MutableState<Boolean>,
    eventFeedbackTargetState: MutableState<EventFeedbackTarget?>,
) {
    // A single collector instance serves the whole collection. It keeps no fields beyond its
    // delegated state, so nothing carries over between commands except those holders and the nonce
    // kept on PushCommandBus.
    PushCommandBus.commands.collect(
        PushCommandCollector(
            activity = this,
            appScope = appScope,
            userNameState = userNameState,
            pendingSignedOutAppRouteState = pendingSignedOutAppRouteState,
            pendingSignedOutPushScreenState = pendingSignedOutPushScreenState,
            pendingSignedOutEventFeedbackState = pendingSignedOutEventFeedbackState,
            appAuthTokenState = appAuthTokenState,
            remoteDiagnosticsEnabledState = remoteDiagnosticsEnabledState,
            debugModeState = debugModeState,
            remoteDiagnosticsAuthorizedState = remoteDiagnosticsAuthorizedState,
            deviceInstanceId = deviceInstanceId,
            screenState = screenState,
            showAlert = showAlert,
            isStaffState = isStaffState,
            eventFeedbackTargetState = eventFeedbackTargetState,
        )
    )
}
