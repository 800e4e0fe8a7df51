/*
 * Draws the voice screen's central mic circle as three stacked layers inside one box: an optional
 * voice-reactive orb, an inner circle showing a spinner, an avatar or a mic icon, and a ring rim
 * on top. Everything is derived from shared Compose state passed in by the caller, so reading each
 * `.value` during composition makes the circle redraw whenever connection status, speaking state,
 * agent state or audio levels change. The only state written back is the Lab persona state, which
 * a long press reloads before it opens the sheet (`labSheetOpen`). The connection status is first mapped to a string, then combined with speech and agent
 * state to pick the orb state, which in turn drives the inner background and the rim.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.peldanor.sponic.network.LabPersonaClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.FernOrbState
import com.peldanor.sponic.ui.components.FernThinkingOrb
import com.peldanor.sponic.ui.components.resolveFernOrbState
import com.peldanor.sponic.ui.theme.SponicaVoiceRingRim

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MicCircleContent(
    hostLevel: Animatable<Float, AnimationVector1D>,
    micLevel: Animatable<Float, AnimationVector1D>,
    status: MutableState<Status>,
    hostIsSpeaking: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    fernAvatarUrl: MutableState<String?>,
    mode: String?,
    scope: CoroutineScope,
    outerMicSize: Dp,
    innerMicSize: Dp,
    micIconSize: Dp,
    labPersonaName: MutableState<String?>,
    labPersonas: MutableState<List<LabPersonaClient.Persona>>,
    labCurrentId: MutableState<String?>,
    labSheetOpen: MutableState<Boolean>,
    liveToken: MutableState<String?>,
    orbConfig: MutableState<FernOrbConfig>,
) {
    // The speaking flag is read once here so the orb level, background, rim and agentSpeaking
    // argument all see the same value within one composition.
    val isSpeaking = hostIsSpeaking.value

    // Resolve the orb's state from the connection status, the host's speech
    // and the agent's published state.
    val fernOrbStateFromStatus = when (status.value) {
        // The `when` has no `else`, so `Status` has exactly these four cases and adding one will
        // fail to compile here.
        Status.Idle -> "idle"
        Status.RequestingToken -> "requesting"
        Status.Connecting -> "connecting"
        Status.Connected -> "connected"
    }
    // agentSpeaking is true only while connected, and hostHasJoined is forced true whenever
    // not connected. It can only be false when Connected and the host has never joined; while
    // Connecting it is true regardless of `hostHasEverJoined`.
    val fernOrbState = resolveFernOrbState(
        connection = fernOrbStateFromStatus,
        agentSpeaking = isSpeaking && status.value == Status.Connected,
        agentState = agentPublishedState.value,
        hostHasJoined = hostHasEverJoined.value || status.value != Status.Connected,
    )
    // The orb follows the host's audio level while the host speaks and the local mic level
    // otherwise; reading the Animatable's value recomposes on every animation frame.
    val orbLevel = if (isSpeaking) hostLevel.value else micLevel.value

    // Outer layer: the voice-reactive orb behind the inner avatar circle.
    Box(
        modifier = Modifier
            .size(outerMicSize)
            .pointerInput(mode) {
                // Long-press on the mic circle in an interview reloads the Lab personas and opens
                // their sheet when that worked (Lab accounts only).
                detectInterviewLongPress(
                    mode.orEmpty(), scope, liveToken, labPersonas, labCurrentId, labPersonaName, fernAvatarUrl, labSheetOpen,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // In the Idle orb state the orb is left out entirely, while the inner circle and rim are
        // still drawn.
        if (fernOrbState != FernOrbState.Idle) {
            FernThinkingOrb(
                state = fernOrbState,
                audioLevel = orbLevel,
                orbConfig = orbConfig.value,
                size = outerMicSize,
                primaryColor = MaterialTheme.colorScheme.primary,
                speakingColor = MaterialTheme.colorScheme.tertiary,
            )
        }

        // Inner circle: a spinner while the token is requested or the
        // connection is being made, then Fern's avatar when its URL is known,
        // otherwise the mic icon.
        Box(
            modifier = Modifier
                .size(innerMicSize)
                .clip(CircleShape)
                .background(
                    when {
                        // Branch order matters: Stalled is checked first, so a stalled orb keeps
                        // the muted background even when Connected and speaking.
                        fernOrbState == FernOrbState.Stalled -> MaterialTheme.colorScheme.surfaceVariant
                        status.value == Status.Idle -> MaterialTheme.colorScheme.surfaceVariant
                        status.value == Status.RequestingToken || status.value == Status.Connecting ->
                            MaterialTheme.colorScheme.tertiaryContainer
                        // Only Connected can reach this branch, so this picks the speaking colour
                        // for a connected session; a connected, silent session falls through to
                        // primaryContainer.
                        isSpeaking -> MaterialTheme.colorScheme.tertiaryContainer
                        else -> MaterialTheme.colorScheme.primaryContainer
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar URL is read once for the branch below.
            val avatarUrl = fernAvatarUrl.value
            when {
                // The spinner takes priority over the avatar, so a known avatar URL stays hidden
                // until the connection attempt ends.
                status.value == Status.RequestingToken || status.value == Status.Connecting ->
                    CircularProgressIndicator(modifier = Modifier.size(48.dp))
                // The avatar shows in the Idle and Connected states whenever a URL is set, cropped
                // to fill the circle.
                avatarUrl != null -> {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "Fern, your AI host",
                        modifier = Modifier
                            .size(innerMicSize)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
                else -> {
                    // The mic icon appears only when no avatar URL is set; its tint follows the
                    // connection state rather than the background branch chosen above.
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(micIconSize),
                        tint = if (status.value == Status.Connected)
                            MaterialTheme.colorScheme.onPrimaryContainer
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Ring drawn in front of the inner circle; it glows while the host speaks.
        SponicaVoiceRingRim(
            isLive = status.value == Status.Connected && fernOrbState != FernOrbState.Stalled,
            modifier = Modifier.size(innerMicSize),
            isSpeaking = isSpeaking && status.value == Status.Connected,
        )
    }
}
