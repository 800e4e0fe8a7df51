/*
 * Lets a Compose DisposableEffect return this object; Compose calls dispose when the effect leaves
 * composition or its keys change.
 */
package com.peldanor.sponic

import androidx.compose.runtime.DisposableEffectResult

import com.peldanor.sponic.network.SubtitleClient

/**
 * Disposable returned inside DisposableEffect so that the client is disconnected
 * when the effect is disposed.
 */
class SubtitleClientDisposer(private val client: SubtitleClient) :
    DisposableEffectResult {
    override fun dispose() {
        client.disconnect()
    }
}
