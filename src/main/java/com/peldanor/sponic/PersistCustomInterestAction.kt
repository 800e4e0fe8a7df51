/*
 * Wraps the shared persistCustomInterest routine in a callable object that a coroutine invokes
 * with a single custom value. Each call reads the current copy strings and bearer token from
 * Compose state. It then builds a PersistCustomInterestFailure around the session, language,
 * profile, onboarding and navigation state holders that the class receives, and passes that as the
 * routine's persistFailure argument. The class owns none of this state: it keeps references to
 * holders owned elsewhere, so any writes made through them are seen by every other reader. Only a
 * null result from the routine clears the Ideas and Invitations caches and then bumps the shared
 * tab reload token, in that order.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.persistCustomInterest
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job

// Saves a custom interest. On success the cached Ideas and Invitations state is cleared and
// the tab reload token is bumped so the tabs refetch; otherwise the failure message is returned.
internal class PersistCustomInterestAction(
    private val prefs: SharedPreferences,
    private val copyStringsState: MutableState<Map<String, String>>,
    private val appAuthTokenState: MutableState<String>,
    private val activity: MainActivity,
    private val googleIdTokenState: MutableState<String>,
    private val userNameState: MutableState<String>,
    private val isStaffState: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequestedState: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocallyState: MutableState<Boolean>,
    private val userEmailState: MutableState<String>,
    private val userPhotoState: MutableState<String>,
    private val serverFirstNameCheckState: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDoneState: MutableState<Boolean>,
    private val pendingIdeasInterestsSearchState: MutableState<Boolean>,
    private val profileStrengthPctState: MutableState<Int?>,
    private val activitiesReadinessState: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEventsState: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeedState: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJobState: MutableState<Job?>,
    private val onboardingPayoffHandOverStartedState: MutableState<Boolean>,
    private val onboardingPayoffState: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisitionState: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurfaceState: MutableState<String?>,
    private val acquisitionCompletedSurfacesState: MutableState<Set<String>>,
    private val showActivitiesChipState: MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNoticeState: MutableState<Boolean>,
    private val screenState: MutableState<Screen>,
    private val tabReloadToken: MutableIntState,
) {
    // Declared as a suspend operator, so a caller inside a coroutine writes action(value) rather
    // than naming a method. A null return is the only case the code treats as success. Any other
    // string comes from persistCustomInterest and is returned to the caller untouched.
    suspend operator fun invoke(customValue: String): String? {
        // The copy map and bearer are read from their states at the moment of the call, so a token
        // that was refreshed since construction is used. A new PersistCustomInterestFailure is
        // created on every call, but it wraps the same state holders each time.
        val failure = persistCustomInterest(
            text = customValue,
            copyStrings = copyStringsState.value,
            authToken = appAuthTokenState.value,
            refreshAuthToken = PersistCustomInterestFailure(
                prefs = prefs,
                activity = activity,
                appAuthTokenState = appAuthTokenState,
                googleIdTokenState = googleIdTokenState,
                userNameState = userNameState,
                isStaffState = isStaffState,
                sessionClient = sessionClient,
                freshSignInRequestedState = freshSignInRequestedState,
                appLanguageAccountGen = appLanguageAccountGen,
                appLanguageSavesInFlight = appLanguageSavesInFlight,
                client = client,
                activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
                interviewLanguageSaving = interviewLanguageSaving,
                interviewLanguagePending = interviewLanguagePending,
                interviewLanguageConfirmed = interviewLanguageConfirmed,
                interviewLanguageSeq = interviewLanguageSeq,
                appLanguagePickedLocallyState = appLanguagePickedLocallyState,
                userEmailState = userEmailState,
                userPhotoState = userPhotoState,
                serverFirstNameCheckState = serverFirstNameCheckState,
                ideasAcquisitionDoneState = ideasAcquisitionDoneState,
                pendingIdeasInterestsSearchState = pendingIdeasInterestsSearchState,
                profileStrengthPctState = profileStrengthPctState,
                activitiesReadinessState = activitiesReadinessState,
                homeEventsState = homeEventsState,
                homeEventsForByOthersSeedState = homeEventsForByOthersSeedState,
                onboardingPayoffHandOverJobState = onboardingPayoffHandOverJobState,
                onboardingPayoffHandOverStartedState = onboardingPayoffHandOverStartedState,
                onboardingPayoffState = onboardingPayoffState,
                profileAcquisitionState = profileAcquisitionState,
                acquisitionSavingSurfaceState = acquisitionSavingSurfaceState,
                acquisitionCompletedSurfacesState = acquisitionCompletedSurfacesState,
                showActivitiesChipState = showActivitiesChipState,
                abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
                sessionExpiredNoticeState = sessionExpiredNoticeState,
                screenState = screenState,
            ),
        )
        // A failed save leaves both caches and the reload token untouched, so the tabs keep
        // whatever they had before.
        if (failure == null) {
            // Both caches are cleared before the token changes, so anything that reacts to the new
            // token value finds the caches already empty.
            SpotkaIdeasStateCache.clearAll(prefs)
            // Cleared through the same prefs instance as the Ideas cache, so both caches are
            // emptied from the same preferences store.
            SpotkaInvitationsStateCache.clearAll(prefs)
            // Every successful save yields a value different from the last one, for example 4
            // becomes 5, so two saves in a row each register as a change. At Int.MAX_VALUE the
            // increment wraps to Int.MIN_VALUE, which is still a new value.
            tabReloadToken.intValue++
        }
        // The string is passed back as the routine produced it and is not reworded here.
        return failure
    }
}
