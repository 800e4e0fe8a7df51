/*
 * Lays out the onboarding wizard's bottom action row as two equal halves, a leading back action
 * and a trailing next action, each taken from an optional OnboardingNavButton. A null button
 * leaves its half empty but still reserves its width, so the other control never spreads across
 * the row. The back control only greys out when disabled or busy. The next control switches
 * between two renderings based on its enabled and busy flags.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaControlSize
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Alpha applied to the primary colour for the next button's disabled container; the content colour
 * stays fully opaque onPrimary.
 */
private const val NEXT_WAITING_ALPHA = 0.35f

/**
 * The onboarding wizard's always-visible primary/secondary actions.
 *
 * Back is a text-style navigation control anchored to the leading side.
 * Next is the primary CTA that balances it visually. Both halves share one
 * width and each label is limited to a single line with an ellipsis.
 */
@Composable
internal fun OnboardingNavBar(
    back: OnboardingNavButton?,
    next: OnboardingNavButton?,
    modifier: Modifier = Modifier
) {
    // The horizontal screen padding and the step3 gap come out of the row's width before the two
    // weighted halves split what remains.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SponicaSpacing.screenPadding, vertical = SponicaSpacing.step3),
        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both halves use weight 1f, so they always get equal width. CenterStart keeps the back
        // text at the leading edge instead of centring it in its half.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // A busy back button is also disabled, so it can't be tapped again while an action is
            // still running.
            back?.let { btn ->
                TextButton(
                    onClick = btn.onClick,
                    modifier = Modifier
                        .heightIn(min = SponicaControlSize.lgHeight)
                        .testTag(btn.testTag),
                    enabled = btn.enabled && !btn.busy,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    Text(
                        text = btn.label,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // Without a content alignment the button fills this half through fillMaxWidth.
        Box(modifier = Modifier.weight(1f)) {
            // Both branches below share nextModifier, so the test tag and minimum height stay the
            // same whether next is ready, disabled or busy.
            next?.let { btn ->
                val nextModifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = SponicaControlSize.lgHeight)
                    .testTag(btn.testTag)
                // A ready next action uses SponicaPrimaryButton. A disabled or busy
                // one renders a disabled Button in faded primary colours, showing a
                // spinner instead of the label while busy.
                if (btn.enabled && !btn.busy) {
                    // Passing true directly is correct because this branch only runs when enabled
                    // is set and busy is not.
                    SponicaPrimaryButton(
                        onClick = btn.onClick,
                        modifier = nextModifier,
                        enabled = true,
                        shape = SponicShapes.button
                    ) {
                        Text(
                            text = btn.label,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else {
                    // Only the disabled colours are set, because the Button below is always
                    // disabled.
                    val waitingColors = ButtonDefaults.buttonColors(
                        disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = NEXT_WAITING_ALPHA),
                        disabledContentColor = MaterialTheme.colorScheme.onPrimary
                    )
                    // With enabled false, this Button never invokes onClick.
                    Button(
                        onClick = btn.onClick,
                        modifier = nextModifier,
                        enabled = false,
                        shape = SponicShapes.button,
                        colors = waitingColors
                    ) {
                        // Busy takes precedence. Disabled and not busy shows the faded label,
                        // while busy shows the spinner whatever enabled says.
                        if (btn.busy) {
                            // The heightIn minimum on nextModifier keeps the button at least
                            // lgHeight tall when the small spinner replaces the label.
                            CircularProgressIndicator(
                                modifier = Modifier.size(SponicaIconSize.small),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = SponicaSpacing.step1 / 2
                            )
                        } else {
                            Text(
                                text = btn.label,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
