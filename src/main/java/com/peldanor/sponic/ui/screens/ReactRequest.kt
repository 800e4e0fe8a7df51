/*
 * Holds a client and a fixed action string, so callers only supply a token to send a reaction.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.MusicClient

/**
 * Request block for a music reaction: sends the action string through
 * [MusicClient.react] with the caller's token and returns the
 * [MusicClient.ReactResult]. Same shape as [PlaySomethingRequest].
 */
internal class ReactRequest(
    private val client: MusicClient,
    private val action: String,
) {
    /**
     * Suspends until react returns. Nothing is caught here.
     */
    suspend fun invoke(token: String): MusicClient.ReactResult =
        client.react(token, action)
}
