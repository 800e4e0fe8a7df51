package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.network.SubtitleClient

/** Subtitle server status effect for the active screen. */
internal fun subtitleServerEffect(
    @Suppress("UNUSED_PARAMETER") currentScreen: Screen,
    @Suppress("UNUSED_PARAMETER") client: SubtitleClient,
    @Suppress("UNUSED_PARAMETER") serverStatus: MutableState<ServerStatus>,
) {
    // Intentionally does nothing; `serverStatus` keeps its current value.
}
