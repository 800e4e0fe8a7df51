/*
 * Holds a client and a fixed preset, so callers only supply a token to start playback.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.MusicClient

/**
 * Request block for "play something": asks [MusicClient] to play the
 * given preset with the caller's token and returns the
 * [MusicClient.ReactResult].
 */
internal class PlaySomethingRequest(
    private val client: MusicClient,
    private val preset: Int,
) {
    /**
     * Suspends until playSomething returns. Exceptions pass straight to the caller.
     */
    suspend fun invoke(token: String): MusicClient.ReactResult =
        client.playSomething(token, preset)
}
