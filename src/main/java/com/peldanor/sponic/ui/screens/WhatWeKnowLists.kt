package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfileSyncClient

/** The four source lists the screen's rows are built from. */
data class WhatWeKnowLists(
    val saved: List<ProfileSyncClient.SavedInterest>,
    val guessedLikes: List<ProfileSyncClient.SavedInterest>,
    val guessedNot: List<ProfileSyncClient.SavedInterest>,
    val wishes: List<ProfileSyncClient.MemberWish>
)
