/*
 * Compose DisposableEffect cleanup that, on dispose, stops any held voice client and then calls
 * setCommAudio with false.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.audio.XaiRealtimeVoiceClient

private class ConSimVoiceDisposable(
    private val voiceClientState: MutableState<XaiRealtimeVoiceClient?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // If the state holds null, no client is stopped.
        voiceClientState.value?.stop()
        setCommAudio(context, false)
    }
}
