/*
 * The brand lockup at the top of the signed-out screens: the app icon with the wordmark beside it,
 * centred in the width the caller gives. It reuses the header's icon and wordmark sizes scaled up
 * by half, so the two lockups keep the same proportions.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/** The caller's modifier sets the width; the lockup is centred within it. */
@Composable
fun AppTopBrand(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            SpotkaHeaderTitleGap * 1.5f,
            Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpotkaAppIcon(modifier = Modifier.size(SpotkaHeaderAppIconSize * 1.5f))
        SponicaBrandWordmark(
            modifier = Modifier
                .width(SpotkaHeaderWordmarkRenderWidth * 1.5f)
                .height(SpotkaHeaderWordmarkHeight * 1.5f),
            contentScale = ContentScale.Fit,
        )
    }
}
