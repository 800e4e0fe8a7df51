/*
 * Loads the home ideas section once, and only when the home screen is showing, onboarding is not
 * holding it back and a non-blank auth token exists. The section state is moved to loading, then
 * to success with the mapped previews or to failure.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.screens.HomeIdeaPreview
import com.peldanor.sponic.ui.screens.homeIdeaPreviews

/** Loads ideas for the home section. */
internal suspend fun refreshHomeIdeas(
    homeOnboardingHold: Boolean,
    screen: State<Screen>,
    appAuthToken: State<String?>,
    homeIdeasSection: MutableState<HomeSectionLoadState<List<HomeIdeaPreview>>>,
) {
    // Each guard returns before begin(), so a skipped refresh leaves the section state untouched.
    if (screen.value !is Screen.Home) return
    if (homeOnboardingHold) return
    val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
    homeIdeasSection.value = homeIdeasSection.value.begin()
    try {
        // A new client is created on every call; Ok maps the ideas, and a null ideas list becomes
        // an empty one.
        when (val r = SpotkaIdeasClient().list(token)) {
            is SpotkaIdeasClient.Result.Ok -> {
                val ideas = r.data.ideas.orEmpty()
                homeIdeasSection.value = homeIdeasSection.value.succeed(homeIdeaPreviews(ideas))
            }
            is SpotkaIdeasClient.Result.Error -> {
                homeIdeasSection.value = homeIdeasSection.value.fail()
            }
        }
    } finally {
        // Runs on every exit, including an exception or coroutine cancellation during list(); if
        // the state still reports loading, cancel() is applied so the section does not stay
        // loading.
        if (homeIdeasSection.value.loading) {
            homeIdeasSection.value = homeIdeasSection.value.cancel()
        }
    }
}
