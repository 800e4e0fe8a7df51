package com.peldanor.sponic

import com.peldanor.sponic.network.ProfileAcquisitionClient

/** Fetches the profile acquisition data for [token] with a default
 *  [ProfileAcquisitionClient]. */
internal suspend fun profileAcquisitionFetch(
    token: String,
): ProfileAcquisitionClient.Result<ProfileAcquisitionClient.GetResponse> =
    ProfileAcquisitionClient().fetch(token)
