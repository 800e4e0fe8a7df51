/*
 * Runs three suspending steps in a fixed order, pulling every argument from one
 * StartActivitiesDiscussionGraph so that all of them read and write the same shared state objects.
 * The only value passed from one step to the next is the token string that the first call returns,
 * and only the second call receives it. The chosen interview mode then goes to the third call.
 * Nothing is returned, and if an earlier step throws, the later steps never run.
 */
package com.peldanor.sponic

/**
 * Refreshes the app auth token, asks for the preferred interview mode with it, then starts the basic profile
 * interview on the "activities" surface.
 */
internal suspend fun startActivitiesDiscussion(entryPoint: String, graph: StartActivitiesDiscussionGraph) {
    // This call comes first so that the mode lookup below gets the string it returns. Every
    // argument except the last is a graph field passed in the same order, and the last is always a
    // literal false.
    val trimmed: String? = refreshAppAuthToken(
        graph.preferences,
        graph.activity,
        graph.appAuthToken,
        graph.googleIdToken,
        graph.userName,
        graph.isStaff,
        graph.sessionClient,
        graph.freshSignInRequested,
        graph.appLanguageAccountGen,
        graph.appLanguageSavesInFlight,
        graph.subtitleClient,
        graph.activeInterviewLanguageSaveSeq,
        graph.interviewLanguageSaving,
        graph.interviewLanguagePending,
        graph.interviewLanguageConfirmed,
        graph.interviewLanguageSeq,
        graph.appLanguagePickedLocally,
        graph.userEmail,
        graph.userPhoto,
        graph.serverFirstNameCheck,
        graph.ideasAcquisitionDone,
        graph.pendingIdeasInterestsSearch,
        graph.profileStrengthPct,
        graph.activitiesReadiness,
        graph.homeEvents,
        graph.homeEventsForByOthersSeed,
        graph.onboardingPayoffHandOverJob,
        graph.onboardingPayoffHandOverStarted,
        graph.onboardingPayoff,
        graph.profileAcquisition,
        graph.acquisitionSavingSurface,
        graph.acquisitionCompletedSurfaces,
        graph.showActivitiesChip,
        graph.abandonedInterviewLanguageSaveSeqs,
        graph.sessionExpiredNotice,
        graph.screen,
        false,
    )
    // The refreshed string is passed as token, while graph.appAuthToken is still passed alongside
    // it. Unlike the refresh call, this call also takes interviewInfoClient and language, and its
    // other arguments are named, so their order does not matter.
    val interviewMode = preferredInterviewMode(
        interviewInfoClient = graph.interviewInfoClient,
        language = graph.language,
        prefs = graph.preferences,
        activity = graph.activity,
        appAuthToken = graph.appAuthToken,
        googleIdToken = graph.googleIdToken,
        userName = graph.userName,
        isStaff = graph.isStaff,
        sessionClient = graph.sessionClient,
        freshSignInRequested = graph.freshSignInRequested,
        appLanguageAccountGen = graph.appLanguageAccountGen,
        appLanguageSavesInFlight = graph.appLanguageSavesInFlight,
        client = graph.subtitleClient,
        activeInterviewLanguageSaveSeq = graph.activeInterviewLanguageSaveSeq,
        interviewLanguageSaving = graph.interviewLanguageSaving,
        interviewLanguagePending = graph.interviewLanguagePending,
        interviewLanguageConfirmed = graph.interviewLanguageConfirmed,
        interviewLanguageSeq = graph.interviewLanguageSeq,
        appLanguagePickedLocally = graph.appLanguagePickedLocally,
        userEmail = graph.userEmail,
        userPhoto = graph.userPhoto,
        serverFirstNameCheck = graph.serverFirstNameCheck,
        ideasAcquisitionDone = graph.ideasAcquisitionDone,
        pendingIdeasInterestsSearch = graph.pendingIdeasInterestsSearch,
        profileStrengthPct = graph.profileStrengthPct,
        activitiesReadiness = graph.activitiesReadiness,
        homeEvents = graph.homeEvents,
        homeEventsForByOthersSeed = graph.homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob = graph.onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted = graph.onboardingPayoffHandOverStarted,
        onboardingPayoff = graph.onboardingPayoff,
        profileAcquisition = graph.profileAcquisition,
        acquisitionSavingSurface = graph.acquisitionSavingSurface,
        acquisitionCompletedSurfaces = graph.acquisitionCompletedSurfaces,
        showActivitiesChip = graph.showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs = graph.abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice = graph.sessionExpiredNotice,
        screen = graph.screen,
        token = trimmed,
    )
    // Only the payoff hand-over job and flag, the screen and the mode come from earlier state. The
    // surface is fixed to "activities", and entryPoint is used only as the debug surface tag.
    startBasicProfileInterview(
        onboardingPayoffHandOverJob = graph.onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted = graph.onboardingPayoffHandOverStarted,
        screen = graph.screen,
        mode = interviewMode,
        interviewType = "activities",
        entryPoint = entryPoint,
    )
}
