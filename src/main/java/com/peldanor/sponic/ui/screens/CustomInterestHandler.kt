package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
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
