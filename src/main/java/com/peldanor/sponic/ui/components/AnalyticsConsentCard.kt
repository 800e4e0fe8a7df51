/*
 * Shows a bottom-anchored analytics consent card whose body text, link label and button labels
 * come from the caller's copy map, each with a built-in fallback. The card holds no consent state:
 * Accept and Decline only forward to the caller's callbacks, so the caller decides what to record
 * and whether to keep showing the card. The learn-more link is the only action handled here, and
 * it opens the privacy page outside the app. Every interactive element carries a fixed test tag
 * for UI tests.
 */
package com.peldanor.sponic.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Opened through a generic view intent, so the device decides which app handles it.
 */
private const val PRIVACY_URL = "https://app.example/privacy"

@Composable
fun AnalyticsConsentCard(
    copyStrings: Map<String, String>,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Looks up a copy string, falling back to the given default text.
    fun t(key: String, fallback: String): String = copyStrings.copyText(key, fallback = fallback)

    // Read once per composition and used both as a key of the remembered click handler and to
    // start the external activity.
    val context = LocalContext.current
    // Filling the available space with bottom-center alignment pins the card to the bottom edge
    // however tall the parent is.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The navigation bar inset is applied before the screen padding, so the card sits a full
        // screen padding above the system bar rather than under it.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(SponicaSpacing.screenPadding)
                    .testTag("analytics_consent.card"),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                modifier = Modifier.padding(SponicaSpacing.panelPadding),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.stackGap),
            ) {
                Text(
                    text = t(
                        key = "mobile.analytics_consent.body",
                        fallback = "We'd like to collect app usage statistics to improve Fernleaf. Nothing is sent until you accept.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Remembered against the column scope and the context, so recompositions keep the
                // same lambda until either key changes.
                val openPrivacyPolicy =
                    remember(this, context) {
                        {
                            // Any exception from launching the intent, such as no installed app
                            // able to open the page, is discarded, so the tap then does nothing
                            // instead of crashing.
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                            // Makes the lambda return Unit instead of the Result from runCatching,
                            // matching the () -> Unit type that onClick expects.
                            Unit
                        }
                    }
                TextButton(
                    onClick = openPrivacyPolicy,
                    modifier = Modifier.testTag("analytics_consent.learn_more"),
                    contentPadding = ButtonDefaults.TextButtonWithIconContentPadding,
                ) {
                    Text(
                        text = t(
                            key = "mobile.analytics_consent.learn_more",
                            fallback = "Learn more",
                        ),
                    )
                }
                // Top alignment keeps the buttons' tops level if one label wraps onto more lines
                // than the other.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons use weight 1, so they split the row width left after the gap
                    // equally; with a 300dp row and a 12dp gap, each gets 144dp.
                    Button(
                        onClick = onAccept,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("analytics_consent.accept"),
                        shape = SponicShapes.button,
                    ) {
                        Text(
                            text = t(
                                key = "mobile.analytics_consent.accept",
                                fallback = "Accept",
                            ),
                        )
                    }
                    // The outlined style gives Decline less emphasis than the filled Accept, while
                    // the equal weights give both the same width.
                    OutlinedButton(
                        onClick = onDecline,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("analytics_consent.decline"),
                        shape = SponicShapes.button,
                    ) {
                        Text(
                            text = t(
                                key = "mobile.analytics_consent.decline",
                                fallback = "Decline",
                            ),
                        )
                    }
                }
            }
        }
    }
}
