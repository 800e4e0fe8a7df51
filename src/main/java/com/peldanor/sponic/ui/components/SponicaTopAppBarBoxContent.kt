/*
 * Draws the app's top bar row: an optional navigation slot, a tappable brand mark with a build
 * label beneath it, the screen title and trailing actions. The invoke operator first measures the
 * title at full size and passes that width to resolveHeaderDensity. The resulting HeaderDensity
 * then picks the brand mark kind, the title font scale, the spacing and the label variant. Staging
 * builds override that choice with the standard density. Construction only captures the inputs,
 * and invoke needs a BoxWithConstraints scope because the available width drives the choice.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.SponicaBackendEnvironment
import com.peldanor.sponic.SponicaEnvironment
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Holds the bar's inputs and is called like a composable; nothing is computed until invoke runs,
 * so each recomposition resolves the density again from the current width.
 */
internal class SponicaTopAppBarBoxContent(
    private val title: String,
    private val navigationIcon: (@Composable () -> Unit)?,
    private val extraActions: @Composable RowScope.() -> Unit,
    private val topBarActions: SponicaTopBarActions,
    private val titleTestTag: String?,
) {
    /**
     * Only maxWidth is read from the scope; the measured title width and whether a navigation icon
     * exists complete what resolveHeaderDensity receives.
     */
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        val configuration = LocalConfiguration.current
        // The flag is true when the smallest screen width is at least 600dp, and that value does
        // not change with orientation, so rotating keeps the same prefix.
        val devicePrefix = androidBuildLabelPrefix(configuration.smallestScreenWidthDp >= 600)
        val density = LocalDensity.current
        val headerDensity = resolveHeaderDensity(
            title = title,
            maxWidth = scope.maxWidth,
            hasNavigationIcon = navigationIcon != null,
            titleWidthDp = with(density) {
                // Measures with the unscaled titleLarge style on a single line, so the width is
                // the whole title before any titleScale shrink.
                rememberTextMeasurer()
                    .measure(AnnotatedString(title), MaterialTheme.typography.titleLarge, maxLines = 1)
                    .size.width.toDp().value
            },
        ).let { resolved ->
            // Staging always shows the standard header.
            if (
                SponicaBackendEnvironment.current(LocalContext.current) == SponicaEnvironment.STAGING
            ) {
                HeaderDensity.Standard
            } else {
                resolved
            }
        }
        // Only the font size is scaled; for example, a titleScale of 0.9 on a 22sp size gives
        // 19.8sp.
        val titleStyle = MaterialTheme.typography.titleLarge.copy(
            fontSize = MaterialTheme.typography.titleLarge.fontSize * headerDensity.titleScale,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(
                    start = if (navigationIcon == null) {
                        20.dp
                    } else {
                        0.dp
                    },
                    end = 10.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (navigationIcon != null) {
                Box(
                    modifier = Modifier.size(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    navigationIcon()
                }
            }
            // This height feeds the alignment lambda below, so the wordmark and the app icon each
            // align by their own height.
            val brandMarkHeight = when (headerDensity.brandMark) {
                HeaderBrandMark.Wordmark -> SpotkaHeaderWordmarkHeight
                HeaderBrandMark.AppIcon -> SpotkaHeaderAppIconSize
            }

            // Takes all width left after the navigation slot and the trailing actions; the end
            // padding keeps the title off those actions.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier
                        .padding(
                            end = when (headerDensity.brandMark) {
                                HeaderBrandMark.Wordmark -> SpotkaHeaderTitleGap
                                HeaderBrandMark.AppIcon -> headerDensity.brandMarkSpacer
                            },
                        )
                        // Aligns the brand mark's vertical center with the title's.
                        .alignBy(
                            remember<(Measured) -> Int>(brandMarkHeight, density) {
                                { measured: Measured ->
                                    if (brandMarkHeight > 0.dp) {
                                        // The line sits half the mark's height below the column
                                        // top, not half the column's height, so the build label
                                        // underneath does not pull the mark off the title's
                                        // center; for example, a 32dp mark at density 2.0 gives a
                                        // 32px line.
                                        with(density) { (brandMarkHeight / 2).roundToPx() }
                                    } else {
                                        // A zero or negative height falls back to the column's own
                                        // measured midpoint.
                                        measured.measuredHeight / 2
                                    }
                                }
                            },
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = when (headerDensity.brandMark) {
                        HeaderBrandMark.Wordmark -> Alignment.CenterHorizontally
                        HeaderBrandMark.AppIcon -> Alignment.Start
                    },
                ) {
                    // The spoken label is whatever copyText returns for mobile.nav.home, with
                    // "Home" passed as its fallback.
                    val homeDescription = topBarActions.copyStrings.copyText(
                        key = "mobile.nav.home",
                        fallback = "Home",
                    )
                    // Merging descendants makes the mark read as one button carrying that label,
                    // and the same modifier is shared by both brand variants.
                    val homeModifier = Modifier
                        .clickable(onClick = topBarActions.onHomeClick)
                        .semantics(mergeDescendants = true) {
                            contentDescription = homeDescription
                            role = Role.Button
                        }
                    when (headerDensity.brandMark) {
                        HeaderBrandMark.Wordmark -> {
                            // The box is a fixed-width viewport that clips, while the wordmark
                            // inside is drawn at its render width with Crop centered; when the
                            // render width is larger, only the middle of the wordmark shows.
                            Box(
                                modifier = homeModifier
                                    .width(SpotkaHeaderWordmarkViewportWidth)
                                    .height(SpotkaHeaderWordmarkHeight)
                                    .clipToBounds(),
                                contentAlignment = Alignment.Center,
                            ) {
                                SponicaBrandWordmark(
                                    modifier = Modifier
                                        .requiredWidth(SpotkaHeaderWordmarkRenderWidth)
                                        .height(SpotkaHeaderWordmarkHeight),
                                    contentScale = ContentScale.Crop,
                                    alignment = Alignment.Center,
                                )
                            }
                        }
                        HeaderBrandMark.AppIcon -> {
                            SpotkaAppIcon(
                                modifier = homeModifier.size(SpotkaHeaderAppIconSize),
                            )
                        }
                    }
                    // The app icon gets the compact label and the wordmark gets the full one, and
                    // both are built from the same device prefix.
                    HeaderBuildLabel(
                        label = if (headerDensity.brandMark == HeaderBrandMark.AppIcon) {
                            compactHeaderBuildLabel(
                                devicePrefix = devicePrefix,
                            )
                        } else {
                            headerBuildLabel(
                                devicePrefix = devicePrefix,
                            )
                        },
                        modifier = Modifier.padding(
                            top = when (headerDensity.brandMark) {
                                HeaderBrandMark.Wordmark -> SpotkaHeaderVersionTopPadding
                                HeaderBrandMark.AppIcon -> 0.dp
                            },
                        ),
                        maxWidth = when (headerDensity.brandMark) {
                            HeaderBrandMark.Wordmark -> SpotkaHeaderWordmarkViewportWidth
                            HeaderBrandMark.AppIcon -> CompactBuildLabelWidth
                        },
                    )
                }
                // Single line with an ellipsis; weight(1f) lets the title absorb whatever width
                // the brand column leaves.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (titleTestTag != null) {
                                Modifier.testTag(titleTestTag)
                            } else {
                                Modifier
                            },
                        )
                        .alignBy { it.measuredHeight / 2 },
                    color = MaterialTheme.colorScheme.onBackground,
                    style = titleStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Caller-supplied actions are placed before the shared ones that Render draws, so they
            // always appear to the left of them.
            extraActions()
            topBarActions.Render()
        }
    }
}
