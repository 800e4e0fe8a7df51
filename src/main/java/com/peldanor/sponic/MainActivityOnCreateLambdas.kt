/*
 * Callback bodies for the main screen either update Compose state and save to SharedPreferences,
 * or launch a coroutine on the supplied app scope. The caller owns every MutableState,
 * MutableIntState, atomic counter and mutable set, and passes them in by reference. The session
 * launchers hand all of those objects to a block object, so whatever that block writes lands in
 * the same holders the UI reads. Each function writes its state synchronously before any
 * persistence or launch, so the UI holds the new value first; none of the launchers keeps the
 * returned Job, so cancelling them depends on cancelling the app scope.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.ActivityStyle
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.LanguagePreferences
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ProfileFormState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lambda bodies that the onCreate wiring hands to settings, sign-in,
// invitation and profile callbacks.

internal fun onAudioSettingsChanged(
    activity: MainActivity,
    prefs: SharedPreferences,
    audioSettings: MutableState<AudioSettings>,
    newSettings: AudioSettings
) {
    // The state holder is assigned first so that composables reading audioSettings recompose with
    // the new settings, and the same newSettings object is then handed to the activity to persist.
    audioSettings.value = newSettings
    activity.saveAudioSettings(prefs, newSettings)
}


/**
 * Fire-and-forget: this returns as soon as the coroutine is launched and does not keep the Job.
 * Every argument is forwarded unchanged under the same name, so a new piece of shared session
 * state has to be added both to this parameter list and to the constructor call below.
 */
private fun onSessionLaunch(
    appScope: CoroutineScope,
    prefs: android.content.SharedPreferences,
    activity: MainActivity,
    appAuthTokenState: MutableState<String>,
    googleIdTokenState: MutableState<String>,
    userNameState: MutableState<String>,
    isStaffState: MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: MutableState<Boolean>,
    appLanguageAccountGen: java.util.concurrent.atomic.AtomicInteger,
    appLanguageSavesInFlight: java.util.concurrent.atomic.AtomicInteger,
    client: SubtitleClient,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<com.peldanor.sponic.model.Language?>,
    interviewLanguageConfirmed: MutableState<com.peldanor.sponic.model.Language?>,
    interviewLanguageSeq: MutableState<Int>,
    appLanguagePickedLocally: MutableState<Boolean>,
    userEmailState: MutableState<String>,
    userPhotoUrlState: MutableState<String>,
    serverFirstNameCheckDone: MutableState<com.peldanor.sponic.ui.screens.ServerFirstNameCheck>,
    ideasAcquisitionDone: MutableState<Boolean>,
    pendingIdeasInterestsSearch: MutableState<Boolean>,
    profileStrengthPct: MutableState<Int?>,
    activitiesReadiness: MutableState<com.peldanor.sponic.network.HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: MutableState<List<com.peldanor.sponic.network.HostMvpProfileClient.HomeEvent>>,
    homeEventsForByOthersSeed: MutableState<List<com.peldanor.sponic.network.SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: MutableState<kotlinx.coroutines.Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    onboardingPayoffState: MutableState<com.peldanor.sponic.network.HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: MutableState<com.peldanor.sponic.network.ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: MutableState<String?>,
    acquisitionCompletedSurfaces: MutableState<Set<String>>,
    showActivitiesChip: MutableState<Boolean>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    sessionExpiredNotice: MutableState<Boolean>,
    screenState: MutableState<Screen>,
    interviewInfoClient: DinnerProfileGetClient,
    languageState: MutableState<com.peldanor.sponic.model.Language>
) {
    // The block is the basic-profile interview start (InterviewStartup), which takes this same
    // set of holders in this order.
    appScope.launch {
        InterviewStartup(
            prefs, activity, appAuthTokenState, googleIdTokenState, userNameState, isStaffState,
            sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
            client, activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmailState,
            userPhotoUrlState, serverFirstNameCheckDone, ideasAcquisitionDone,
            pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
            homeEventsForByOthersSeed, onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
            onboardingPayoffState, profileAcquisition, acquisitionSavingSurface,
            acquisitionCompletedSurfaces, showActivitiesChip, abandonedInterviewLanguageSaveSeqs,
            sessionExpiredNotice, screenState, interviewInfoClient, languageState,
        )()
    }
}


/**
 * Runs the same two steps as onAudioSettingsChanged: it assigns the state first, then passes the
 * identical settings object to saveAudioSettings with the given prefs.
 */
private fun onAudioSettingsChanged2(
    activity: MainActivity,
    prefs: SharedPreferences,
    audioSettings: MutableState<AudioSettings>,
    newSettings: AudioSettings
) {
    audioSettings.value = newSettings
    activity.saveAudioSettings(prefs, newSettings)
}


/**
 * Saves a non-blank Google ID token in memory and under the "google_id_token" preference, then
 * exchanges that token for a session (exchangeGoogleTokenForSession) with the nonce, which may be
 * null and is passed on as-is. An empty or whitespace-only token does nothing at all: no state write, no preference
 * write, no coroutine.
 */
private fun onGoogleIdToken(
    appScope: CoroutineScope,
    prefs: android.content.SharedPreferences,
    googleIdTokenState: MutableState<String>,
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    appAuthTokenState: MutableState<String>,
    userNameState: MutableState<String>,
    isStaffState: MutableState<Boolean>,
    token: String,
    nonce: String?
) {
    // takeIf turns a blank token into null, so for a token such as "   " the let block is skipped
    // and the function returns without side effects.
    token.takeIf { it.isNotBlank() }?.let { tok ->
        googleIdTokenState.value = tok
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process see the token before the coroutine even starts.
        prefs.edit().putString("google_id_token", tok).apply()
        // The launch comes after both writes, so the block starts with googleIdTokenState already
        // holding tok.
        appScope.launch {
            exchangeGoogleTokenForSession(
                sessionClient, activity, prefs, appAuthTokenState, userNameState, isStaffState, tok, nonce,
            )
        }
    }
}


/**
 * Unlike onGoogleIdToken, this path writes neither googleIdTokenState nor the "google_id_token"
 * preference and passes no nonce. It only launches the exchange when the token is
 * non-blank; a blank token is ignored.
 */
private fun onGoogleIdTokenReceived(
    appScope: CoroutineScope,
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    prefs: android.content.SharedPreferences,
    appAuthTokenState: MutableState<String>,
    userNameState: MutableState<String>,
    isStaffState: MutableState<Boolean>,
    token: String
) {
    token.takeIf { it.isNotBlank() }?.let { nonBlank ->
        appScope.launch {
            exchangeGoogleTokenForSession(
                sessionClient, activity, prefs, appAuthTokenState, userNameState, isStaffState, nonBlank,
            )
        }
    }
}


/**
 * Leaves the invitation assist and returns to the invitations list. The precondition is that
 * current is a Screen.InvitationAssist, because the non-null cast in the condition throws
 * ClassCastException for any other screen. Three things must all hold to open the draft: the
 * intent, after trimming and lowercasing, equals "create"; assistUsed is true; and invitationId is
 * neither null nor blank. For example, intent " Create " with assistUsed true and id "x1" opens
 * "x1" both as the invitation and as the draft, while assistUsed false or an id of "" gives a
 * plain Screen.Invitations().
 */
internal fun onInvitationAssist(
    current: Screen,
    invitationsReloadToken: MutableIntState,
    screenState: MutableState<Screen>,
    assistUsed: Boolean
) {
    // The counter goes up on every call, before the screen changes and whichever branch is taken
    // below.
    invitationsReloadToken.intValue = invitationsReloadToken.intValue + 1
    // A "create" assist that produced a draft opens that draft directly.
    screenState.value = (if (((current as Screen.InvitationAssist).intent.trim().lowercase() ==
            "create") && (assistUsed && current.invitationId.isNullOrBlank().not())) Screen.Invitations(
            focusInvitationId = current.invitationId,
            openDraftInvitationId = current.invitationId
        ) else Screen.Invitations())
}


/**
 * Does the same forwarding as onSessionLaunch, with the same set of state holders. The Job is not
 * kept here either.
 */
private fun onSessionLaunch2(
    appScope: CoroutineScope,
    prefs: android.content.SharedPreferences,
    activity: MainActivity,
    appAuthTokenState: MutableState<String>,
    googleIdTokenState: MutableState<String>,
    userNameState: MutableState<String>,
    isStaffState: MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: MutableState<Boolean>,
    appLanguageAccountGen: java.util.concurrent.atomic.AtomicInteger,
    appLanguageSavesInFlight: java.util.concurrent.atomic.AtomicInteger,
    client: SubtitleClient,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<com.peldanor.sponic.model.Language?>,
    interviewLanguageConfirmed: MutableState<com.peldanor.sponic.model.Language?>,
    interviewLanguageSeq: MutableState<Int>,
    appLanguagePickedLocally: MutableState<Boolean>,
    userEmailState: MutableState<String>,
    userPhotoUrlState: MutableState<String>,
    serverFirstNameCheckDone: MutableState<com.peldanor.sponic.ui.screens.ServerFirstNameCheck>,
    ideasAcquisitionDone: MutableState<Boolean>,
    pendingIdeasInterestsSearch: MutableState<Boolean>,
    profileStrengthPct: MutableState<Int?>,
    activitiesReadiness: MutableState<com.peldanor.sponic.network.HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: MutableState<List<com.peldanor.sponic.network.HostMvpProfileClient.HomeEvent>>,
    homeEventsForByOthersSeed: MutableState<List<com.peldanor.sponic.network.SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: MutableState<kotlinx.coroutines.Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    onboardingPayoffState: MutableState<com.peldanor.sponic.network.HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: MutableState<com.peldanor.sponic.network.ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: MutableState<String?>,
    acquisitionCompletedSurfaces: MutableState<Set<String>>,
    showActivitiesChip: MutableState<Boolean>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    sessionExpiredNotice: MutableState<Boolean>,
    screenState: MutableState<Screen>,
    interviewInfoClient: DinnerProfileGetClient,
    languageState: MutableState<com.peldanor.sponic.model.Language>
) {
    // As in onSessionLaunch, the launched block runs InterviewStartup.
    appScope.launch {
        InterviewStartup(
            prefs, activity, appAuthTokenState, googleIdTokenState, userNameState, isStaffState,
            sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
            client, activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmailState,
            userPhotoUrlState, serverFirstNameCheckDone, ideasAcquisitionDone,
            pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
            homeEventsForByOthersSeed, onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
            onboardingPayoffState, profileAcquisition, acquisitionSavingSurface,
            acquisitionCompletedSurfaces, showActivitiesChip, abandonedInterviewLanguageSaveSeqs,
            sessionExpiredNotice, screenState, interviewInfoClient, languageState,
        )()
    }
}


/**
 * Turns a saved profile into the visible user name and copies every profile field into
 * SharedPreferences. The user name is displayName when it is non-empty, otherwise firstName. For
 * example, displayName "" with firstName "R" gives "R". Because ifEmpty is used rather than
 * ifBlank, a displayName of " " is kept as is.
 */
internal fun onProfileSaved(
    prefs: android.content.SharedPreferences,
    userNameState: MutableState<String>,
    profile: ProfileFormState
) {
    userNameState.value = profile.displayName.ifEmpty { profile.firstName }
    // "user_name" is read back from the state just assigned, so the stored value matches the
    // fallback chosen above. All fields go into one editor and a single apply(), so they are
    // written together. List fields are joined with commas, and an empty list is stored as "".
    // Language preferences and activity style are stored as the strings their encodeLocal
    // functions return.
    prefs.edit().putString("user_name", userNameState.value)
        .putString("profile_first_name", profile.firstName)
        .putString("profile_last_name", profile.lastName)
        .putString("profile_display_name", profile.displayName)
        .putString("profile_phone", profile.phone)
        .putString("profile_phone2", profile.phone2)
        .putString("profile_whatsapp", profile.whatsapp)
        .putString("profile_gender", profile.gender)
        .putString("profile_bio", profile.bio)
        .putString("profile_personal_url", profile.personalUrl)
        .putBoolean("profile_publish_public_invites", profile.publishPublicInvites)
        .putString("profile_company", profile.company)
        .putString("profile_job_title", profile.jobTitle)
        .putString("profile_nationality", profile.nationality)
        .putString("profile_location_base", profile.locationBase)
        .putString("profile_birthday", profile.birthday)
        .putString("profile_instagram", profile.instagram)
        .putString("profile_telegram", profile.telegram)
        .putString("profile_facebook", profile.facebook)
        .putString("profile_linkedin", profile.linkedin)
        .putString("profile_tiktok", profile.tiktok)
        .putString("profile_language_preferences", LanguagePreferences.encodeLocal(profile.languagePreferences))
        .putString("profile_language_level", profile.languageLevel)
        .putString("profile_dietary_prefs", profile.dietaryPreferences.joinToString(","))
        .putString("profile_dietary_other", profile.dietaryOther)
        .putString("profile_allergies", profile.allergies.joinToString(","))
        .putString("profile_allergies_other", profile.allergiesOther)
        .putString("profile_musical_preferences", profile.musicalPreferences)
        .putString("profile_fitness_goals", profile.fitnessGoals)
        .putString("profile_fitness_preferences", profile.fitnessPreferences)
        .putString("profile_fitness_notes", profile.fitnessNotes)
        .putString("profile_interest_areas", profile.interestAreas.joinToString(","))
        .putString("profile_gathered_information", profile.gatheredInformation)
        .putString("profile_reviewable_information", profile.reviewableInformation)
        .putString("profile_social_energy", profile.socialEnergy)
        .putString("profile_life_stage", profile.lifeStage)
        .putString("profile_activity_style", ActivityStyle.encodeLocal(profile.activityStyle.filterValues { it != null }.mapValues { it.value!! }))
        .apply()
}
