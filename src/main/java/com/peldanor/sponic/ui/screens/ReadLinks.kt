/*
 * Starts the two link requests as child coroutines of the caller's scope, so their network time
 * overlaps and the caller gets both outcomes as one pair.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfileSyncClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Run the two read-link calls concurrently and return both results.
 *
 * Suggest-from-social-links and Gather-from-page-links are both started in this
 * scope before either is awaited. Each result is null when its link list is
 * empty or there is no bearer token.
 */
internal suspend fun CoroutineScope.readLinks(
    social: List<String>,
    bearer: String?,
    client: ProfileSyncClient,
    pages: List<String>,
): Pair<ProfileSyncClient.Result<ProfileSyncClient.SuggestResponse>?,
        ProfileSyncClient.Result<ProfileSyncClient.GatherResponse>?> {
    val suggestDeferred = async {
        // The checks run inside the async block, so both Deferreds always exist and simply
        // complete with null when a check fails.
        if (social.isNotEmpty() && bearer != null) client.suggestFromSocialLinks(bearer, social) else null
    }
    val gatherDeferred = async {
        if (pages.isNotEmpty() && bearer != null) client.gatherFromPageLinks(bearer, pages) else null
    }
    // Awaiting suggest first only fixes the pair order; gather keeps running, so total time is
    // roughly the slower call.
    return suggestDeferred.await() to gatherDeferred.await()
}
