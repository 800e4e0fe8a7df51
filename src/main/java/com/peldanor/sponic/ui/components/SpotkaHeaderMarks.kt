/*
 * The brand marks of SponicaTopAppBar's two lockups. The standard lockup shows the app icon and
 * the wordmark artwork, the wordmark drawn at its render width inside a narrower clipping
 * viewport. The compact lockup shows a drawn icon mark, a filled dot inside a ring in the caller's
 * colours, and the brand name as text, which shrinks with an ellipsis before anything else does.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.RuntimeBrandColors

/** The app icon at a square size. */
@Composable
internal fun SpotkaMarkDotIcon(size: Dp) {
    SpotkaAppIcon(modifier = Modifier.size(size))
}

/**
 * The wordmark artwork drawn renderWidth wide and cropped to a viewportWidth × height box, so only
 * its middle shows when the render width is larger. The test tag, when given, sits on the box.
 */
@Composable
internal fun SpotkaWordmark(
    testTag: String?,
    renderWidth: Dp,
    viewportWidth: Dp,
    height: Dp,
) {
    Box(
        modifier = Modifier
            .width(viewportWidth)
            .height(height)
            .clipToBounds()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        SponicaBrandWordmark(
            modifier = Modifier
                .requiredWidth(renderWidth)
                .height(height),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * A ring filled with emptyColor and outlined in emptyStrokeColor, with a dot in activeColor at its
 * centre; the whole mark is iconSizeDp square.
 */
@Composable
internal fun SpotkaIconMark(
    iconSizeDp: Int,
    activeColor: Color,
    emptyColor: Color,
    emptyStrokeColor: Color,
) {
    Canvas(modifier = Modifier.size(iconSizeDp.dp)) {
        val stroke = 1.5.dp.toPx()
        val ringRadius = size.minDimension / 2f - stroke / 2f
        drawCircle(color = emptyColor, radius = ringRadius)
        drawCircle(color = emptyStrokeColor, radius = ringRadius, style = Stroke(width = stroke))
        drawCircle(color = activeColor, radius = size.minDimension * 0.22f)
    }
}

/** The brand name as one line of title text, from the runtime display name or "Spotka". */
@Composable
internal fun SponicaWordmarkText(
    testTag: String?,
    modifier: Modifier = Modifier,
) {
    Text(
        text = RuntimeBrandColors.displayName ?: "Spotka",
        modifier = modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
