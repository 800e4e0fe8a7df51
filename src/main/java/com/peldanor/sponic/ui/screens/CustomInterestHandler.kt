package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaIdeasClient

/** Handler adding a custom interest to the profile. */
fun customInterestHandler(
    copyStrings: Map<String, String>,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    wishes: MutableState<List<ProfileSyncClient.MemberWish>>
): suspend (String) -> String? =
    { interest -> addProfileCustomInterest(copyStrings, ideasClient, authToken, refreshAuthToken, wishes, interest) }

/**
 * Adds [interest] (trimmed) to the profile as a wish. On success the member's wishes take the
 * server's list and null is returned; otherwise the message to show.
 */
internal suspend fun addProfileCustomInterest(
    copyStrings: Map<String, String>,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    wishes: MutableState<List<ProfileSyncClient.MemberWish>>,
    interest: String,
): String? {
    val text = interest.trim()
    if (text.isEmpty()) return null
    return when (val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token -> ideasClient.addWish(token, text) }) {
        is SpotkaIdeasClient.Result.Ok -> {
            result.data.wishes?.let { wishes.value = it }
            null
        }
        is SpotkaIdeasClient.Result.Error -> when (result.errorCode) {
            IDEAS_SIGNED_OUT -> copyText(copyStrings, "mobile.signal_gap.sign_in", fallback = "Sign in again and try once more.")
            "wish_limit" -> copyText(copyStrings, "mobile.profile.wishes.limit", fallback = "You've reached the wish limit. Remove one to add another.")
            else -> copyText(copyStrings, "mobile.profile.wishes.add_failed", fallback = "Couldn't add that right now. Try again.")
        }
    }
}
