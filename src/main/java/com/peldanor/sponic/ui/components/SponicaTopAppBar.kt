/*
 * Renders the app's top bar: a full-width surface with a backend badge above one row that holds an
 * optional navigation icon, a title lockup and the trailing actions. The title is measured but
 * never drawn. Its one-line width and the row's available width go to spotkaHeaderPrefersWordmark,
 * and the result picks the Standard or Compact lockup. Standard shows the app icon, the wordmark
 * and the full build label. Compact shows a smaller icon mark, a weighted wordmark text and a
 * narrower build label. The build label strings come from a version name through
 * visibleBuildLabel.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only the title's measured width matters here, so a long title pushes the bar into the compact
 * lockup. extraActions are placed before the account action in the trailing row.
 */
@Composable
fun SponicaTopAppBar(
    title: String,
    topBarActions: SponicaTopBarActions,
    modifier: Modifier = Modifier,
    navigationIcon: (@Composable () -> Unit)? = null,
    titleTestTag: String? = null,
    extraActions: @Composable RowScope.() -> Unit = {},
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 6.dp)
        ) {
            SponicaBackendBadge()
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The measure call lays the title out on a single line at headlineMedium, so the
                // result is the full unwrapped width in pixels.
                val measurer = rememberTextMeasurer()
                val titleStyle = MaterialTheme.typography.headlineMedium
                val titleWidth = measurer
                    .measure(text = title, style = titleStyle, maxLines = 1)
                    .size
                // Converting with the current density makes the width comparable with maxWidth,
                // which BoxWithConstraints reports in dp.
                val titleWidthDp = with(LocalDensity.current) { titleWidth.width.toDp() }
                val density = resolveHeaderDensity(
                    title,
                    maxWidth,
                    navigationIcon != null,
                    titleWidthDp.value
                )

                // The gap between the navigation icon, the lockup and the actions narrows from
                // 12dp to 8dp in the compact layout.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        if (density == HeaderDensity.Standard) 12.dp else 8.dp
                    )
                ) {
                    navigationIcon?.invoke()
                    // With weight(1f) the lockup takes whatever width is left after the navigation
                    // icon and the trailing actions are measured.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(
                            if (density == HeaderDensity.Standard)
                                SpotkaHeaderTitleGap
                            else
                                4.dp
                        )
                    ) {
                        if (density == HeaderDensity.Standard) {
                            SpotkaMarkDotIcon(size = SpotkaHeaderAppIconSize)
                            SpotkaWordmark(
                                testTag = titleTestTag,
                                renderWidth = SpotkaHeaderWordmarkRenderWidth,
                                viewportWidth = SpotkaHeaderWordmarkViewportWidth,
                                height = SpotkaHeaderWordmarkHeight
                            )
                            HeaderBuildLabel(modifier = Modifier.padding(top = SpotkaHeaderVersionTopPadding))
                        } else {
                            SpotkaIconMark(
                                iconSizeDp = 24,
                                activeColor = MaterialTheme.colorScheme.secondary,
                                emptyColor = MaterialTheme.colorScheme.outline,
                                emptyStrokeColor = MaterialTheme.colorScheme.secondary
                            )
                            // Inside the compact lockup the wordmark text takes the remaining
                            // space, so it gives way first while the build label keeps its 48dp
                            // cap.
                            SponicaWordmarkText(
                                testTag = titleTestTag,
                                modifier = Modifier.weight(1f)
                            )
                            HeaderBuildLabel(
                                label = compactHeaderBuildLabel(),
                                maxWidth = CompactBuildLabelWidth
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        content = {
                            extraActions()
                            topBarActions.Render()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Passes every field of the actions object to SponicaAccountAction. Fast capture is shown only
 * when its callback is non-null. remember(this) keeps the same wrapper lambda across
 * recompositions while the actions object compares equal.
 */
@Composable
internal fun SponicaTopBarActions.Render() {
    SponicaAccountAction(
        language = language,
        copyStrings = copyStrings,
        onLanguageChanged = onLanguageChanged,
        userName = userName,
        userEmail = userEmail,
        userPhoto = userPhoto,
        onProfileClick = onProfileClick,
        onSettingsClick = onSettingsClick,
        onReportBugClick = onReportBugClick,
        onRequestFeatureClick = onRequestFeatureClick,
        showFastCapture = onFastCaptureClick != null,
        onFastCaptureClick = remember(this) { { onFastCaptureClick?.invoke() } },
        showCheckForUpdate = showCheckForUpdate,
        onCheckForUpdateClick = onCheckForUpdateClick,
        onLogout = onLogout,
        showInterviewTest = isStaff,
        onInterviewTestClick = onInterviewTestClick,
        onMessagesClick = onMessagesClick,
        unreadCount = unreadCount
    )
}

/**
 * Whether the full wordmark lockup and the measured title both fit in the
 * header once the fixed insets, the optional navigation icon and the trailing
 * actions are subtracted. A width that is not yet known (<= 0) keeps the
 * wordmark.
 */
fun spotkaHeaderPrefersWordmark(
    maxWidthDp: Float,
    titleWidthDp: Float,
    hasNavigationIcon: Boolean = false,
    wordmarkWidthWithSpacerDp: Float = SpotkaWordmarkWidthWithSpacer.value,
    headerFixedInsetsDp: Float = HeaderFixedInsets.value,
    headerNavigationWidthDp: Float = HeaderNavigationWidth.value,
    headerTrailingActionsWidthDp: Float = HeaderTrailingActionsWidth.value,
    minimumIconTitleBudgetDp: Float = MinimumIconTitleBudget.value
): Boolean {
    if (maxWidthDp <= 0f) return true
    // For example, at 411dp with no navigation icon: 411 - 38 - 132 = 241dp available. That passes
    // the 120dp floor, so the title may be up to 241 - 99.75 = 141.25dp wide. A navigation icon
    // lowers that limit to 93.25dp.
    val availableTitleDp = maxWidthDp - headerFixedInsetsDp -
        (if (hasNavigationIcon) headerNavigationWidthDp else 0f) -
        headerTrailingActionsWidthDp
    return availableTitleDp >= minimumIconTitleBudgetDp &&
        availableTitleDp >= wordmarkWidthWithSpacerDp + titleWidthDp
}

internal fun resolveHeaderDensity(
    title: String,
    maxWidth: Dp,
    hasNavigationIcon: Boolean,
    titleWidthDp: Float
): HeaderDensity {
    // Passes the same module constants that serve as the defaults, so the composable and direct
    // callers of the predicate agree.
    val keepsWordmark = spotkaHeaderPrefersWordmark(
        maxWidth.value,
        titleWidthDp,
        hasNavigationIcon,
        SpotkaWordmarkWidthWithSpacer.value,
        HeaderFixedInsets.value,
        HeaderNavigationWidth.value,
        HeaderTrailingActionsWidth.value,
        MinimumIconTitleBudget.value
    )
    return if (keepsWordmark) HeaderDensity.Standard else HeaderDensity.Compact
}

/**
 * Takes the version up to the first space and the first '(', splits it on dots, and uses the third
 * part, or the last part when there are fewer than three. Only the leading digits of that part are
 * kept, with "0" when there are none. "0.6.395 (debug)" gives "ap.395", "1.2" gives "ap.2",
 * "0.6.12rc" gives "ap.12" and a blank version gives "ap.0".
 */
fun visibleBuildLabel(
    versionName: String,
    devicePrefix: String = "ap"
): String {
    val projectVersion = versionName.trim()
        .substringBefore(' ')
        .substringBefore('(')
    val parts = projectVersion.split('.')
    val branch = parts.getOrNull(2) ?: parts.lastOrNull().orEmpty()
    val revision = branch.takeWhile { it.isDigit() }.ifEmpty { "0" }
    return "$devicePrefix.$revision"
}

/**
 * Tablets get "at" and all other devices "ap"; the result is meant for the devicePrefix arguments
 * below.
 */
fun androidBuildLabelPrefix(isTablet: Boolean): String =
    if (isTablet) "at" else "ap"

fun headerBuildLabel(
    versionName: String = "0.6.395",
    devicePrefix: String = "ap"
): String = visibleBuildLabel(
    versionName = versionName,
    devicePrefix = devicePrefix
)

/**
 * Delegates with the same arguments, so it yields the same string as headerBuildLabel. The compact
 * look comes only from the narrower maxWidth at the call site.
 */
fun compactHeaderBuildLabel(
    versionName: String = "0.6.395",
    devicePrefix: String = "ap"
): String = headerBuildLabel(
    versionName = versionName,
    devicePrefix = devicePrefix
)

/**
 * The whole version followed by the short build label, for places with room for both, such as the
 * settings screen: "0.6.395" gives "0.6.395 (ap.395)".
 */
fun fullVersionLabel(versionName: String): String =
    "${versionName.trim()} (${visibleBuildLabel(versionName)})"

/**
 * The size 9.dp.toSp() divides by the font scale, so the label renders at 9dp whatever the user's
 * text size. The line height equals the font size and font padding is off, which keeps the label
 * tight next to the wordmark. The cleared semantics hide it from accessibility services.
 */
@Composable
fun HeaderBuildLabel(
    label: String = headerBuildLabel(),
    modifier: Modifier = Modifier,
    maxWidth: Dp = 104.dp
) {
    val density = LocalDensity.current
    // The label is drawn at 32% alpha, so it stays faint against the background.
    val devicePixelFontSize = with(density) { 9.dp.toSp() }
    Text(
        text = label,
        modifier = modifier
            .widthIn(max = maxWidth)
            .clearAndSetSemantics {},
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.32f),
        style = TextStyle(
            fontSize = devicePixelFontSize,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            lineHeight = devicePixelFontSize,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * These widths are subtracted from the bar width before the title fit is checked.
 * HeaderNavigationWidth counts only when a navigation icon is present.
 */
private val HeaderFixedInsets = 38.dp
private val HeaderNavigationWidth = 48.dp
private val HeaderTrailingActionsWidth = 132.dp

/**
 * Sizes of the full header lockup: app icon, gap, wordmark and build label.
 * The wordmark width plus the gap is the budget used when deciding between
 * the standard and the compact header.
 */
internal val SpotkaHeaderWordmarkRenderWidth = 120.dp
/**
 * The viewport width, not the 120dp render width, enters the fit budget.
 */
val SpotkaHeaderWordmarkViewportWidth = 93.75.dp
val SpotkaHeaderWordmarkHeight = 28.dp
internal val SpotkaHeaderAppIconSize = 26.dp
internal val SpotkaHeaderTitleGap = 6.dp
internal val SpotkaHeaderVersionTopPadding = 0.5.dp
/**
 * This evaluates to 93.75 + 6 = 99.75dp.
 */
private val SpotkaWordmarkWidthWithSpacer =
    SpotkaHeaderWordmarkViewportWidth + SpotkaHeaderTitleGap

/**
 * This cap is much narrower than the 104dp default in HeaderBuildLabel, so long labels end in an
 * ellipsis in compact mode.
 */
internal val CompactBuildLabelWidth = 48.dp

/**
 * Below this much available width the header goes compact even for an empty title.
 */
private val MinimumIconTitleBudget = 120.dp
