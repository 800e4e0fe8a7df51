/*
 * Runs a bounded background check that switches a Compose flag on once the server reports the
 * Activities section ready.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient
import kotlinx.coroutines.delay

/**
 * Polls the host profile for the Activities section and reveals its chip once it is ready.
 *
 * Does nothing while [activitiesChipPollKey] is 0. Otherwise makes up to 9 attempts, each after a
 * 10-second delay, calling [HostMvpProfileClient.fetchProfile]. The chip is shown only when
 * `activities.enabled == true` and `activities.state == "ready"`. Stops early when there is no
 * usable auth token or the Activities section is absent or not enabled; fetch errors and a
 * not-yet-ready section keep polling until the attempts run out.
 */
suspend fun pollActivitiesChip(
    activitiesChipPollKey: MutableState<Int>,
    appAuthToken: MutableState<String>,
    language: MutableState<Language>,
    activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    showActivitiesChip: MutableState<Boolean>,
) {
    // The key is read only on entry, so changing it later does not stop a loop already running.
    if (activitiesChipPollKey.value == 0) return
    val maxAttempts = 9
    for (attempt in 0 until maxAttempts) {
        // The delay comes before each fetch, so the first request goes out after 10 seconds and
        // the ninth after about 90, plus request time.
        delay(10_000)
        // The token is re-read on every attempt, so clearing or blanking it mid-poll ends the loop
        // and leaves the chip untouched.
        val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
        when (val result = HostMvpProfileClient().fetchProfile(token, language.value.code)) {
            is HostMvpProfileClient.Result.Ok -> {
                val activities = result.response.activities
                if (activities == null || activities.enabled != true) return
                if (activities.state == "ready") {
                    activitiesReadiness.value = activities
                    showActivitiesChip.value = true
                    return
                }
                // enabled == true but not yet ready — keep polling
            }
            // Fetch error: keep polling.
            is HostMvpProfileClient.Result.Error -> {}
        }
    }
}
