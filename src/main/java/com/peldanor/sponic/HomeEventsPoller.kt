/*
 * Repeatedly fetches the host profile while home events are flagged as pending on the home screen.
 * It copies any returned events into shared state and stops when the server says they are no
 * longer pending or time runs out. Either way, it clears the pending flag.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient
import kotlinx.coroutines.delay

/**
 * Polls the host profile every 4s while home events are pending (max 5 min).
 */
suspend fun pollHomeEvents(
    homeEventsPending: MutableState<Boolean>,
    screen: State<Screen>,
    appAuthToken: State<String?>,
    language: State<Language>,
    homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
) {
    if (!homeEventsPending.value || screen.value !is Screen.Home) return
    // 5 * 60 * 1000 = 300,000 ms, so with the 4,000 ms wait before each fetch there are at most
    // about 75 attempts.
    val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
    while (System.currentTimeMillis() < deadline) {
        delay(4_000L)
        // A missing token skips only this round; the loop keeps waiting until the deadline.
        val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: continue
        when (val result = HostMvpProfileClient().fetchProfile(token, language.value.code)) {
            is HostMvpProfileClient.Result.Ok -> {
                val resp = result.response
                // An empty list with no source keeps the events already shown rather than blanking
                // them.
                if (resp.home_events.isNotEmpty() || resp.home_events_source != null) {
                    homeEvents.value = resp.home_events
                }
                if (!resp.home_events_pending) {
                    break
                }
            }
            else -> {}
        }
    }
    // Reached after a break, a timeout or rounds that were all errors.
    homeEventsPending.value = false
}
