/*
 * The shared session state that startActivitiesDiscussion reads, gathered in one object so the
 * activities entry point takes a single argument. Every field is the same holder the rest of the
 * app uses, so writes through it are seen everywhere.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

/** The session holders startActivitiesDiscussion refreshes the token with and starts from. */
internal class StartActivitiesDiscussionGraph(
    val preferences: SharedPreferences,
    val activity: MainActivity,
    val appAuthToken: MutableState<String>,
    val googleIdToken: MutableState<String>,
    val userName: MutableState<String>,
    val isStaff: MutableState<Boolean>,
    val sessionClient: SupabaseSessionClient,
    val freshSignInRequested: MutableState<Boolean>,
    val appLanguageAccountGen: AtomicInteger,
    val appLanguageSavesInFlight: AtomicInteger,
    val subtitleClient: SubtitleClient,
    val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    val interviewLanguageSaving: MutableState<Boolean>,
    val interviewLanguagePending: MutableState<Language?>,
    val interviewLanguageConfirmed: MutableState<Language?>,
    val interviewLanguageSeq: MutableState<Int>,
    val appLanguagePickedLocally: MutableState<Boolean>,
    val userEmail: MutableState<String>,
    val userPhoto: MutableState<String>,
    val serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    val ideasAcquisitionDone: MutableState<Boolean>,
    val pendingIdeasInterestsSearch: MutableState<Boolean>,
    val profileStrengthPct: MutableState<Int?>,
    val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    val onboardingPayoffHandOverJob: MutableState<Job?>,
    val onboardingPayoffHandOverStarted: MutableState<Boolean>,
    val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    val acquisitionSavingSurface: MutableState<String?>,
    val acquisitionCompletedSurfaces: MutableState<Set<String>>,
    val showActivitiesChip: MutableState<Boolean>,
    val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    val sessionExpiredNotice: MutableState<Boolean>,
    val screen: MutableState<Screen>,
    val interviewInfoClient: DinnerProfileGetClient,
    val language: MutableState<Language>,
)
