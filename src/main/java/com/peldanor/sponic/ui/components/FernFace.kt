/*
 * Shows Fern's face: rememberFernFaceUrl picks today's rotating Fern image through
 * FernAvatarClient, first from its cache and then from the image catalog, and FernFace draws that
 * URL as a round picture. Until a URL is known, or when the image fails to load, a plain circle in
 * the primary container colour holds the space.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.peldanor.sponic.network.FernAvatarClient

/**
 * Starts with the cached pick for today, or null, and replaces it once the catalog fetch returns
 * a URL. A failed or empty fetch keeps whatever value was there.
 */
@Composable
fun rememberFernFaceUrl(): String? {
    var url by remember { mutableStateOf(FernAvatarClient.peekPrimaryAvatarUrl()) }
    LaunchedEffect(Unit) {
        runCatching { FernAvatarClient.fetchPrimaryAvatarUrl() }.getOrNull()?.let { url = it }
    }
    return url
}

/** The caller's modifier sets the size; the picture is cropped into a circle inside it. */
@Composable
fun FernFace(
    url: String?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
    ) {
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = "Fern",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
