/*
 * Picks the favorite icon for an idea card from item.is_favorite. When it is set, the icon is a
 * filled heart tinted with the theme's error color; otherwise it is an outlined heart in
 * onSurface.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient

@Composable
internal fun IdeaCardFavoriteIcon(
    item: SpotkaIdeasClient.Idea,
    unfavoriteLabel: String,
    copyStrings: Map<String, String>
) {
    // The description names the opposite change: a favorited item gets the caller's
    // unfavoriteLabel, others the copyText string with fallback "Add to favorites".
    Icon(
        if (item.is_favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = if (item.is_favorite) unfavoriteLabel else copyText(
            copyStrings,
            "mobile.invitations.ideas.favorite",
            fallback = "Add to favorites"
        ),
        tint = if (item.is_favorite) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurface
    )
}
