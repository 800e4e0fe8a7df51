/*
 * Waits after focus leaves a link. It marks the link as read only if the focus is still on the
 * same index, and then hands off to readLinksOnLeave.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import android.content.SharedPreferences
import com.peldanor.sponic.network.ProfileSyncClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private suspend fun reviewedOnboardingLinkLeave(
    index: Int,
    focusedIndex: MutableState<Int?>,
    idleJobs: Array<Job>,
    unreadLinks: MutableState<Map<String, List<String>>>,
    readJobs: Array<Job>,
    linkScope: CoroutineScope,
    linkRead: MutableState<LinkRead>,
    authToken: String,
    refreshToken: suspend () -> String,
    prefix: String,
    preferences: SharedPreferences,
    uid: String,
    profileSyncClient: ProfileSyncClient,
) {
    // The delay is 1_500 ms.
    delay(1_500)
    // If focus moved from 2 to 3 within the 1.5 s, the check fails and nothing is read; moving
    // back to 2 before it ends still passes.
    if (focusedIndex.value == index) {
        readLinksOnLeave(
            idleJobs,
            unreadLinks,
            readJobs,
            linkScope,
            linkRead,
            authToken,
            refreshToken,
            prefix,
            preferences,
            uid,
            profileSyncClient,
        )
    }
}
