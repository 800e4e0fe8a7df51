/*
 * Passes the current Google ID token from Compose state to the subtitle client.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SubtitleClient

internal suspend fun setSubtitleIdToken(
    client: SubtitleClient,
    googleIdToken: MutableState<String>,
) {
    client.setIdToken(googleIdToken.value)
}
