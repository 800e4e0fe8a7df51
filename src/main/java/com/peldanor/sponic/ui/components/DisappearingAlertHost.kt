/*
 * Hosts the app's disappearing alerts: a short message card near the bottom of the screen, with
 * up to two action buttons, that goes away by itself. DisappearingAlertHost builds one
 * DisappearingAlertController whose callbacks put an alert on screen, hands it to its content
 * through LocalDisappearingAlertController, and draws the current alert over that content. A new
 * alert replaces the one showing and restarts the timer; tapping an action runs it and closes the
 * alert.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.delay

/** How long a plain message stays on screen. */
internal const val DISAPPEARING_ALERT_MS = 4_000L

/** How long an alert with actions stays, giving time to reach the button. */
internal const val DISAPPEARING_ALERT_ACTION_MS = 8_000L

/**
 * One alert on screen. A plain class, not a data class, so showing the same text twice counts as
 * a new alert and restarts the timer.
 */
internal class DisappearingAlert(
    val message: String,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
    val secondaryLabel: String? = null,
    val onSecondary: (() -> Unit)? = null,
)

/**
 * The controller of the nearest DisappearingAlertHost. Outside a host it drops every alert.
 */
val LocalDisappearingAlertController = staticCompositionLocalOf {
    DisappearingAlertController(showMessage = {}, showAction = { _, _, _ -> })
}

/**
 * The content fills the host, and the alert is drawn over it at the bottom, clear of the bottom
 * bar and the navigation bar.
 */
@Composable
fun DisappearingAlertHost(content: @Composable () -> Unit) {
    var current by remember { mutableStateOf<DisappearingAlert?>(null) }
    // Keeps the last alert while the exit animation runs after current is cleared.
    var lastShown by remember { mutableStateOf<DisappearingAlert?>(null) }
    val controller = remember {
        DisappearingAlertController(
            showMessage = { message -> current = DisappearingAlert(message) },
            showAction = { message, label, onAction ->
                current = DisappearingAlert(message, label, onAction)
            },
            showTwoActions = { message, label, onAction, secondaryLabel, onSecondary ->
                current = DisappearingAlert(message, label, onAction, secondaryLabel, onSecondary)
            },
        )
    }
    val alert = current
    if (alert != null) lastShown = alert
    LaunchedEffect(alert) {
        if (alert == null) return@LaunchedEffect
        delay(if (alert.actionLabel == null) DISAPPEARING_ALERT_MS else DISAPPEARING_ALERT_ACTION_MS)
        // A newer alert has its own timer, so only this alert is cleared.
        if (current === alert) current = null
    }
    Box(modifier = Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalDisappearingAlertController provides controller) {
            content()
        }
        AnimatedVisibility(
            visible = alert != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = sponicaBottomBarHeight + SponicaSpacing.step2),
        ) {
            lastShown?.let { shown ->
                DisappearingAlertCard(shown, onClose = { if (current === shown) current = null })
            }
        }
    }
}

/** The alert card: the message, then its action buttons at the end of one row. */
@Composable
private fun DisappearingAlertCard(alert: DisappearingAlert, onClose: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SponicaSpacing.screenPadding)
            .testTag("alert.disappearing"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = SponicaSpacing.step4, end = SponicaSpacing.step2),
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = alert.message,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = SponicaSpacing.step3),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (alert.secondaryLabel != null && alert.onSecondary != null) {
                TextButton(onClick = {
                    onClose()
                    alert.onSecondary.invoke()
                }) {
                    Text(alert.secondaryLabel, color = MaterialTheme.colorScheme.inversePrimary)
                }
            }
            if (alert.actionLabel != null && alert.onAction != null) {
                TextButton(onClick = {
                    onClose()
                    alert.onAction.invoke()
                }) {
                    Text(alert.actionLabel, color = MaterialTheme.colorScheme.inversePrimary)
                }
            }
        }
    }
}
