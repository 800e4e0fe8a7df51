/*
 * The block that ScaffoldContent launches on appScope when the user pulls to refresh a main tab.
 * It is built fresh for every pull and only holds the references it was given: the refresh flag
 * and reload counter, the copy client, and the session state that a token refresh may write.
 * Running it hands all of them, unchanged, to refreshVisibleTabFromOnCreate, which passes them on
 * to refreshVisibleTab.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.CopyRegistryClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope

/**
 * Usable directly as the block of CoroutineScope.launch: a value of a function type without a
 * receiver stands in for one with the receiver as its first parameter. The subtitle client arrives as client,
 * the name the callers use, and goes on as subtitleClient.
 */
internal class RefreshTabsAction(
    private val tabRefreshInFlight: MutableState<Boolean>,
    private val copyRegistryClient: CopyRegistryClient,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val userName: MutableState<String>,
    private val isStaff: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequested: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val userEmail: MutableState<String>,
    private val userPhoto: MutableState<String>,
    private val serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDone: MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: MutableState<Boolean>,
    private val profileStrengthPct: MutableState<Int?>,
    private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJob: MutableState<Job?>,
    private val onboardingPayoffHandOverStarted: MutableState<Boolean>,
    private val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: MutableState<String?>,
    private val acquisitionCompletedSurfaces: MutableState<Set<String>>,
    private val showActivitiesChip: MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNotice: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val language: MutableState<Language>,
    private val copyStrings: MutableState<Map<String, String>>,
    private val tabReloadToken: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    // Lets an instance be handed straight to appScope.launch, which calls this with the new
    // coroutine's scope as the argument. The refresh below is a suspend call made in that same
    // coroutine. Cancelling the launched job therefore cancels the refresh, and the job completes
    // only after the callee returns. No holder value is read here: each holder is passed as the
    // holder itself, so the callee reads the values current when it runs, not those current when
    // this object was built.
    override suspend fun invoke(scope: CoroutineScope) {
        // Arguments are passed by name, so their order here need not match the callee's parameter
        // list. A parameter the callee adds without a default still has to be added here by name,
        // or the call will not compile. The only renamed value is client, which is passed on as
        // subtitleClient. Every invocation passes the same holder objects, so two pulls share one
        // tabRefreshInFlight flag and one tabReloadToken counter. A flag raised by one run is
        // therefore visible to the next.
        refreshVisibleTabFromOnCreate(
            tabRefreshInFlight = tabRefreshInFlight,
            copyRegistryClient = copyRegistryClient,
            prefs = prefs,
            activity = activity,
            appAuthToken = appAuthToken,
            googleIdToken = googleIdToken,
            userName = userName,
            isStaff = isStaff,
            sessionClient = sessionClient,
            freshSignInRequested = freshSignInRequested,
            appLanguageAccountGen = appLanguageAccountGen,
            appLanguageSavesInFlight = appLanguageSavesInFlight,
            subtitleClient = client,
            activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
            interviewLanguageSaving = interviewLanguageSaving,
            interviewLanguagePending = interviewLanguagePending,
            interviewLanguageConfirmed = interviewLanguageConfirmed,
            interviewLanguageSeq = interviewLanguageSeq,
            appLanguagePickedLocally = appLanguagePickedLocally,
            userEmail = userEmail,
            userPhoto = userPhoto,
            serverFirstNameCheck = serverFirstNameCheck,
            ideasAcquisitionDone = ideasAcquisitionDone,
            pendingIdeasInterestsSearch = pendingIdeasInterestsSearch,
            profileStrengthPct = profileStrengthPct,
            activitiesReadiness = activitiesReadiness,
            homeEvents = homeEvents,
            homeEventsForByOthersSeed = homeEventsForByOthersSeed,
            onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
            onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
            onboardingPayoff = onboardingPayoff,
            profileAcquisition = profileAcquisition,
            acquisitionSavingSurface = acquisitionSavingSurface,
            acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
            showActivitiesChip = showActivitiesChip,
            abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
            sessionExpiredNotice = sessionExpiredNotice,
            screen = screen,
            language = language,
            copyStrings = copyStrings,
            tabReloadToken = tabReloadToken,
        )
    }
}
