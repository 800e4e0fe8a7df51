/*
 * Opens a Fern interview in the chosen input mode. A pending hand-over to the onboarding payoff
 * belongs to the interview that just ended, so it is cancelled first. The basic-profile interview
 * goes through the pre-interview wizard, which skips the answers the member already gave and ends
 * on the Meet Fern step; other interview types (interests, activities) open the interview itself.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Moves [screen] to the interview of [interviewType] in [mode] ("voice" or "text"), tagged with
 * [entryPoint] for the server's analytics.
 */
internal fun startBasicProfileInterview(
    onboardingPayoffHandOverJob: MutableState<Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    screen: MutableState<Screen>,
    mode: String,
    interviewType: String = "basic_profile",
    entryPoint: String? = null,
) {
    onboardingPayoffHandOverJob.value?.cancel()
    onboardingPayoffHandOverJob.value = null
    onboardingPayoffHandOverStarted.value = false
    val textMode = mode == INTERVIEW_MODE_TEXT
    screen.value = when {
        interviewType == "basic_profile" ->
            Screen.PreInterview(nextMode = if (textMode) INTERVIEW_MODE_TEXT else INTERVIEW_MODE_VOICE, entryPoint = entryPoint)
        textMode -> Screen.TextInterview(interviewType = interviewType, entryPoint = entryPoint)
        else -> Screen.VoiceHost(
            mode = "interview",
            autoStart = true,
            interviewType = interviewType,
            entryPoint = entryPoint,
        )
    }
}
