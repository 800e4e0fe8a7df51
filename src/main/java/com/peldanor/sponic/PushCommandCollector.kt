/*
 * Turns each push command into app state changes. Navigation commands set the current screen, or,
 * when no user name is present, they set pending signed-out targets instead. Capture commands pass
 * through gate checks and then launch telemetry uploads, screen captures or rejection reports on
 * the app scope. The collector keeps no state of its own: every field is a property delegated to a
 * MutableState the caller owns, so reads see the latest values and writes land in shared state.
 * Before any other step, each command is checked against the single nonce stored on
 * PushCommandBus.
 */
package com.peldanor.sponic

import android.app.KeyguardManager
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle

import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.push.PushCommand
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.push.SpotscreenCaptureGate
import com.peldanor.sponic.push.VoiceTelemetryUploadGate
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.screens.EventFeedbackTarget

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Each constructor parameter except activity, appScope, deviceInstanceId and showAlert is a state
 * holder owned by the caller, and the class only reads or writes through it.
 */
internal class PushCommandCollector(
    private val activity: MainActivity,
    private val appScope: CoroutineScope,
    private val userNameState: MutableState<String>,
    private val pendingSignedOutAppRouteState: MutableState<AppRoute?>,
    private val pendingSignedOutPushScreenState: MutableState<Screen?>,
    private val pendingSignedOutEventFeedbackState: MutableState<EventFeedbackTarget?>,
    private val appAuthTokenState: MutableState<String>,
    private val remoteDiagnosticsEnabledState: MutableState<Boolean>,
    private val debugModeState: MutableState<Boolean>,
    private val remoteDiagnosticsAuthorizedState: MutableState<Boolean>,
    private val deviceInstanceId: String,
    private val screenState: MutableState<Screen>,
    private val showAlert: DisappearingAlertController,
    private val isStaffState: MutableState<Boolean>,
    private val eventFeedbackTargetState: MutableState<EventFeedbackTarget?>
) : FlowCollector<PushCommand> {
    /**
     * Each read of these delegated properties fetches the holder's value at that moment, not a
     * value captured at construction, so every command sees current sign-in, token and diagnostics
     * settings.
     */
    private val userName: String by userNameState
    private var pendingSignedOutAppRoute: AppRoute? by pendingSignedOutAppRouteState
    private var pendingSignedOutPushScreen: Screen? by pendingSignedOutPushScreenState
    private var pendingSignedOutEventFeedback: EventFeedbackTarget? by pendingSignedOutEventFeedbackState
    private val appAuthToken: String? by appAuthTokenState
    private val remoteDiagnosticsEnabled: Boolean by remoteDiagnosticsEnabledState
    private val debugMode: Boolean by debugModeState
    private val remoteDiagnosticsAuthorized: Boolean by remoteDiagnosticsAuthorizedState
    /**
     * The var-delegated properties write back into the caller's holders, so assigning screen or a
     * pending target replaces the value other readers of that state will see.
     */
    private var screen: Screen by screenState
    private val isStaff: Boolean by isStaffState
    private var eventFeedbackTarget: EventFeedbackTarget? by eventFeedbackTargetState

    /**
     * Handles one command fully before returning. The nonce is checked first, then the signed-out
     * gate, then the action. Network work is launched on appScope rather than awaited, so emit
     * itself never waits on uploads or captures.
     */
    override suspend fun emit(cmd: PushCommand) {
                // Skip a command whose nonce was already consumed.
                if (cmd.nonce != null && cmd.nonce == PushCommandBus.getLastConsumedNonce()) {
                    return
                }
                // The nonce is stored before any other check, so a command later dropped as
                // malformed or signed-out still consumes it. Only the latest nonce is kept: the
                // sequence A, A skips the second command, while A, B, A handles all three. A null
                // nonce also clears the stored value.
                PushCommandBus.setLastConsumedNonce(cmd.nonce)

                // A name of only spaces counts as signed out, the same as an empty one.
                val isSignedOut = userName.isBlank()

                if (isSignedOut) {
                    // Signed out: only navigation targets are kept, as pending state.
                    if (cmd.action == "navigate") {
                        // When both are set, pageKey wins over targetScreen. Target names not
                        // listed here leave pending state untouched, and each match overwrites any
                        // earlier pending value, so only the latest navigation is kept.
                        when {
                            cmd.pageKey != null -> {
                                pendingSignedOutAppRoute = AppRoute(
                                    key = cmd.pageKey,
                                    params = cmd.pageParams
                                )
                            }
                            cmd.targetScreen != null -> {
                                when (cmd.targetScreen) {
                                    "messages" -> pendingSignedOutPushScreen = Screen.Conversations
                                    "messages_thread" -> pendingSignedOutPushScreen = Screen.MessageThread(
                                        conversationId = cmd.conversationId,
                                        kind = cmd.conversationKind ?: "member",
                                    )
                                    "invitation" -> pendingSignedOutPushScreen = Screen.Invitations(
                                        initialTab = cmd.invitationTab?.let { eventsWorkspaceTab(it) } ?: 0,
                                        focusInvitationId = cmd.invitationId?.takeIf { it.isNotBlank() },
                                    )
                                    "calendar", "Calendar" -> pendingSignedOutPushScreen = Screen.Calendar(
                                        eventId = cmd.calendarEventId
                                    )
                                    "event_feedback" -> {
                                        // Both ids must be non-blank. Otherwise neither the
                                        // pending feedback nor the pending screen changes. When
                                        // both are present, the feedback target is paired with
                                        // Home as the pending screen.
                                        val sourceTable = cmd.feedbackSourceTable
                                        val sourceId = cmd.feedbackSourceId
                                        if (!sourceTable.isNullOrBlank() && !sourceId.isNullOrBlank()) {
                                            pendingSignedOutEventFeedback = EventFeedbackTarget(
                                                sourceTable = sourceTable,
                                                sourceId = sourceId,
                                            )
                                            pendingSignedOutPushScreen = Screen.Home
                                        }
                                    }
                                    "ideas" -> pendingSignedOutPushScreen = Screen.Invitations(initialTab = 2)
                                }
                            }
                        }
                    }
                    // While signed out, every non-navigate command is dropped here, including both
                    // capture commands, after its nonce has already been consumed.
                    return
                }

                when (cmd.action) {
                    "navigate" -> {
                        when {
                            cmd.pageKey != null -> {
                                // If toScreen returns null, for example for an unknown page key,
                                // the current screen is left as it is.
                                AppRoute(
                                    key = cmd.pageKey,
                                    params = cmd.pageParams
                                ).toScreen()?.let { screen = it }
                            }
                            cmd.targetScreen != null -> {
                                // Unlike the signed-out branch, this one also handles Home and the
                                // voice host interview targets. For event_feedback it only sets
                                // the feedback target and leaves the screen unchanged.
                                when (cmd.targetScreen) {
                                    "messages" -> screen = Screen.Conversations
                                    "messages_thread" -> screen = Screen.MessageThread(
                                        conversationId = cmd.conversationId,
                                        kind = cmd.conversationKind ?: "member",
                                    )
                                    "invitation" -> screen = Screen.Invitations(
                                        initialTab = cmd.invitationTab?.let { eventsWorkspaceTab(it) } ?: 0,
                                        focusInvitationId = cmd.invitationId?.takeIf { it.isNotBlank() },
                                    )
                                    "Home" -> screen = Screen.Home
                                    "Calendar", "calendar" -> screen = Screen.Calendar(
                                        eventId = cmd.calendarEventId
                                    )
                                    "event_feedback" -> {
                                        val sourceTable = cmd.feedbackSourceTable
                                        val sourceId = cmd.feedbackSourceId
                                        if (!sourceTable.isNullOrBlank() && !sourceId.isNullOrBlank()) {
                                            eventFeedbackTarget = EventFeedbackTarget(
                                                sourceTable = sourceTable,
                                                sourceId = sourceId,
                                            )
                                        }
                                    }
                                    "ConSimVoiceScreen" -> { }
                                    "ideas" -> screen = Screen.Invitations(initialTab = 2)
                                    "DinnerHostInterview", "VoiceHostInterview" -> {
                                        // Opens the voice host in interview mode with the
                                        // command's autoStart flag and no initial prompt. This is
                                        // the same screen that the interview.start action builds.
                                        screen = Screen.VoiceHost(
                                            mode = "interview",
                                            autoStart = cmd.autoStart,
                                            entryPoint = "deep_link",
                                        )
                                    }
                                }
                            }
                        }
                    }
                    "voice_telemetry.capture" -> {
                        val requestId = cmd.requestId
                        val resultId = cmd.resultId
                        // A blank token is treated the same as no token.
                        val authToken = appAuthToken?.takeIf { it.isNotBlank() }
                        // requestId is checked only for null, while resultId must also be
                        // non-blank. A command that fails any check is logged as a warning and
                        // dropped without a report.
                        if (authToken == null || requestId == null || resultId.isNullOrBlank()) {
                            SentryLogcatAdapter.w(
                                "VoiceTelemetry",
                                "Ignoring malformed capture command: missing auth/request/result id",
                            )
                            return
                        }
                        // hasAppSessionToken is always true at this point, because authToken has
                        // already passed the blank check above.
                        val mayUpload = VoiceTelemetryUploadGate.mayUpload(
                            isStaff = isStaff,
                            hasAppSessionToken = authToken.isNotBlank(),
                            debugMode = debugMode,
                            remoteDiagnosticsEnabled = remoteDiagnosticsEnabled,
                            requestId = requestId,
                        )
                        if (!mayUpload) {
                            // The first failing condition picks the reason. For example, a staff
                            // user with debug mode on but remote diagnostics off yields
                            // local_opt_out. A non-staff user yields not_staff whatever the other
                            // flags are.
                            val rejectionReason = when {
                                !isStaff -> "not_staff"
                                !debugMode || !remoteDiagnosticsEnabled -> "local_opt_out"
                                else -> "upload_gate_rejected"
                            }
                            // The report runs on appScope, so emit returns at once and the next
                            // command is not held up by the network call.
                            appScope.launch {
                                reportVoiceTelemetryRejected(
                                    authToken = authToken,
                                    requestId = requestId,
                                    resultId = resultId,
                                    deviceInstanceId = deviceInstanceId,
                                    reason = rejectionReason,
                                )
                            }
                            return
                        }
                        appScope.launch {
                            uploadVoiceTelemetry(
                                auth = authToken,
                                requestId = requestId,
                                resultId = resultId,
                                deviceInstanceId = deviceInstanceId,
                            )
                        }
                    }
                    "spotscreen.capture" -> {
                        val requestId = cmd.requestId
                        val resultId = cmd.resultId
                        val authToken = appAuthToken?.takeIf { it.isNotBlank() }
                        // If the service is unavailable or not a KeyguardManager, keyguardManager
                        // is null and the device counts as unlocked.
                        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                        val isDeviceLocked = keyguardManager?.isDeviceLocked == true
                        // The gate is evaluated before the malformed-command check below.
                        // isSignedIn requires both a non-blank token and a non-blank user name.
                        val mayCapture = SpotscreenCaptureGate.mayCapture(
                            isResumed = activity.lifecycle.currentState.isAtLeast(
                                Lifecycle.State.RESUMED
                            ),
                            hasWindowFocus = activity.hasWindowFocus(),
                            isDeviceLocked = isDeviceLocked,
                            localEnabled = remoteDiagnosticsEnabled && debugMode,
                            remoteDiagnosticsAuthorized = remoteDiagnosticsAuthorized,
                            isSignedIn = authToken != null && userName.isNotBlank(),
                            requestId = requestId,
                        )
                        // Unlike the voice telemetry path, a capture command with missing ids is
                        // dropped silently, with no log or report.
                        if (authToken == null || requestId == null || resultId.isNullOrBlank()) {
                            return
                        }
                        if (!mayCapture) {
                            // A rejection is reported only while the activity is resumed, focused
                            // and unlocked. For example, a command that arrives while the screen
                            // is locked is dropped without any report, even if diagnostics are
                            // off.
                            if (
                                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                                activity.hasWindowFocus() &&
                                !isDeviceLocked
                            ) {
                                val rejectionReason = when {
                                    // Local opt-out is checked before authorization. With both
                                    // flags on but authorization missing, the reason is
                                    // not_authorized; with all three satisfied, the rejection
                                    // comes from another gate condition.
                                    !remoteDiagnosticsEnabled || !debugMode -> "local_opt_out"
                                    !remoteDiagnosticsAuthorized -> "not_authorized"
                                    else -> "capture_gate_rejected"
                                }
                                appScope.launch {
                                    reportSpotscreenCaptureRejected(
                                        authToken = authToken,
                                        requestId = requestId,
                                        resultId = resultId,
                                        deviceInstanceId = deviceInstanceId,
                                        reason = rejectionReason,
                                    )
                                }
                            }
                            return
                        }
                        // The screen name is taken when the command is handled, before the launch.
                        // The providers below, by contrast, are lambdas read whenever
                        // captureSpotscreen calls them, so they return the settings, token and
                        // user name current at that time.
                        val screenKey = screen.analyticsName()
                        appScope.launch {
                            captureSpotscreen(
                                activity = activity,
                                requestId = requestId,
                                authToken = authToken,
                                resultId = resultId,
                                deviceInstanceId = deviceInstanceId,
                                screenKey = screenKey,
                                showAlert = showAlert,
                                remoteDiagnosticsEnabledProvider = { remoteDiagnosticsEnabled },
                                debugModeProvider = { debugMode },
                                remoteDiagnosticsAuthorizedProvider = { remoteDiagnosticsAuthorized },
                                authTokenProvider = { appAuthToken },
                                userNameProvider = { userName },
                            )
                        }
                    }
                    "interview.start" -> screen = Screen.VoiceHost(
                        mode = "interview",
                        autoStart = cmd.autoStart,
                        entryPoint = "deep_link",
                    )
                    "consim.start" -> { }
                    "consim.stop" -> screen = Screen.Home
                }
    }
}
