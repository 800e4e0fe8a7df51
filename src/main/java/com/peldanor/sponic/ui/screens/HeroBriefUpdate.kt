/*
 * Keeps three hero-brief text states in step with an invitation, and resets them only when a
 * fingerprint of that invitation changes.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun updateHeroBrief(
    invitation: SpotkaInvitationsClient.Invitation,
    heroBriefFingerprint: MutableState<String?>,
    heroBriefAttire: MutableState<String>,
    heroBriefScene: MutableState<String>,
    heroBriefStyle: MutableState<String>,
) {
    // A null or blank activity_title falls back to title, and the result feeds both the
    // fingerprint and the defaults.
    val activityKey = invitation.activity_title?.takeIf { it.isNotBlank() } ?: invitation.title
    // The brief is only reset when one of these invitation fields changes.
    val fp = "${invitation.id}:${invitation.version}:${invitation.capacity}:${invitation.min_capacity}:$activityKey"
    if (fp == heroBriefFingerprint.value) return
    val saved = savedHeroBriefFromPrompt(invitation.hero_image_prompt)
    // Values saved in the hero image prompt take priority; when there are none, defaults come from
    // the activity.
    heroBriefAttire.value = saved?.attire ?: defaultAttireForActivity(activityKey)
    heroBriefScene.value = saved?.sceneMood ?: defaultSceneMoodForActivity(activityKey)
    heroBriefStyle.value = savedHeroStyleFromPrompt(invitation.hero_image_prompt)
    // The fingerprint is written last, so the three states are already filled before a later call
    // can match it and skip.
    heroBriefFingerprint.value = fp
}
