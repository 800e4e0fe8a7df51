/*
 * Shows a filled or outlined heart for a match, depending on item.is_favorite(). The accessibility
 * description names what a tap would do: remove when already a favorite, add otherwise. Texts come
 * from copyStrings with English fallbacks, and the filled heart uses the primary color while the
 * outline uses the muted onSurfaceVariant.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient

@Composable
internal fun FavoriteIcon(item: SpotkaInvitationsClient.Match, copyStrings: Map<String, String>) {
    // The flag is read once, so the icon, description and tint all agree within one composition.
    val isFav = item.is_favorite
    Icon(
        if (isFav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = if (isFav) {
            copyText(copyStrings, "mobile.invitations.matches.unfavorite", fallback = "Remove from favorites")
        } else {
            copyText(copyStrings, "mobile.invitations.matches.favorite", fallback = "Add to favorites")
        },
        tint = if (isFav) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
