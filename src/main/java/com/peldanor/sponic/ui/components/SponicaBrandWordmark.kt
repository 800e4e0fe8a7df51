/*
 * Draws the app's brand marks, a wordmark and an app icon, in Compose. Both composables first read
 * the backend environment from the current context. In staging, each shows a white "STAGING" label
 * on the theme's primary color instead of artwork. Otherwise the wordmark loads a runtime URL from
 * RuntimeBrandColors, using the bundled drawable when there is no URL or the load fails, and the
 * icon draws a bundled image. Both clip to rounded corners and use the runtime display name, or
 * "Spotka", as the content description.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.peldanor.sponic.R
import com.peldanor.sponic.SponicaBackendEnvironment
import com.peldanor.sponic.SponicaEnvironment
import com.peldanor.sponic.ui.theme.RuntimeBrandColors

/**
 * The caller's modifier sets the size. The contentScale and alignment apply to the artwork, and
 * alignment also places the staging label inside its box.
 */
@Composable
fun SponicaBrandWordmark(
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
    cornerRadius: Dp = 6.dp,
    fallback: @Composable (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Staging builds show a marker on the primary color instead of the brand artwork.
    if (SponicaBackendEnvironment.current(context) == SponicaEnvironment.STAGING) {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(cornerRadius))
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = alignment
        ) {
            // Reads the incoming max width and height so the label's size and limits follow the
            // space the caller gives.
            BoxWithConstraints {
                // Sets the font size: 9.5% of the shorter side, kept between 2.2 and 6.5. A 40dp
                // side gives 3.8sp, a 100dp side is capped at 6.5sp, and a 20dp side is raised to
                // 2.2sp.
                val shortestSide = minOf(maxWidth, maxHeight)
                val horizontalPadding = 12.dp
                val verticalPadding = 3.dp
                // The limit is kept at zero or above, so a 20dp-wide box, 20 minus 24, gives 0dp
                // instead of a negative width.
                val innerWidth = (maxWidth - horizontalPadding * 2).coerceAtLeast(0.dp)
                val innerHeight = (maxHeight - verticalPadding * 2).coerceAtLeast(0.dp)
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // With one line, no soft wrap and clipping, a label too wide for innerWidth is
                    // cut off rather than broken onto a second line.
                    Text(
                        text = "STAGING",
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Default,
                        letterSpacing = 1.2.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                        style = TextStyle(
                            fontSize = (
                                shortestSide.value
                                    .times(0.095f)
                                    .coerceIn(2.2f, 6.5f)
                                ).sp,
                            lineHeight = 0.sp,
                            textAlign = TextAlign.Center
                        ),
                        modifier = Modifier
                            .widthIn(max = innerWidth)
                            .heightIn(max = innerHeight)
                            .fillMaxSize()
                            .wrapContentHeight(Alignment.CenterVertically)
                    )
                }
            }
        }
        // Returns early so the brand artwork is never composed in staging.
        return
    }

    val localName = RuntimeBrandColors.displayName ?: "Spotka"
    Box(
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        // The image fills the clipped box. Its own alignment and contentScale decide where the
        // artwork sits inside it.
        val imageModifier = Modifier.fillMaxSize()
        val remote = RuntimeBrandColors.wordmarkUrl
        if (remote != null) {
            // No placeholder is given, so nothing is drawn while the URL loads. The bundled
            // wordmark appears only if the load fails.
            AsyncImage(
                model = remote,
                contentDescription = localName,
                modifier = imageModifier,
                error = painterResource(R.drawable.app_wordmark_ab207_tight),
                alignment = alignment,
                contentScale = contentScale
            )
        } else {
            Image(
                painter = painterResource(R.drawable.app_wordmark_ab207_tight),
                contentDescription = localName,
                modifier = imageModifier,
                alignment = alignment,
                contentScale = contentScale
            )
        }
    }
}

/**
 * In staging, this hands off to the wordmark with this icon's corner radius, so the icon slot
 * shows the same label.
 */
@Composable
fun SpotkaAppIcon(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 7.dp,
    fallback: @Composable (() -> Unit)? = null
) {
    val context = LocalContext.current
    if (SponicaBackendEnvironment.current(context) == SponicaEnvironment.STAGING) {
        SponicaBrandWordmark(
            modifier = modifier,
            cornerRadius = cornerRadius
        )
        return
    }

    // Crop fills the whole clipped area, trimming any part of the icon that doesn't match its
    // aspect ratio.
    Image(
        painter = painterResource(R.drawable.spotka_app_icon),
        contentDescription = RuntimeBrandColors.displayName ?: "Spotka",
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
        contentScale = ContentScale.Crop
    )
}
