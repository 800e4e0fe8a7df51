/*
 * Handles user actions from the main screen by taking Compose state holders and a coroutine scope
 * as arguments and writing results back into those holders. Each handler first changes state on
 * the calling thread, such as a pending waitlist state, a new language or a locally flipped
 * favorite, and then, where a network call is needed, launches it on the given scope. When the
 * call returns, the coroutine writes the outcome back into the same holders. Favorite toggles also
 * keep a per-invitation counter in a caller-owned map, which is bumped before the save is launched
 * and passed along with it.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AppMode
import com.peldanor.sponic.model.BetaWaitlistJoin
import com.peldanor.sponic.model.BetaWaitlistJoinResult
import com.peldanor.sponic.model.BetaWaitlistJoinState
import com.peldanor.sponic.model.CopyRegistryStore
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.brandMobileStrings
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.MyGatheringsClient
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.network.SubtitleClient
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers that the onCreate screen hands to its UI; they update state and
// launch coroutines on the app scope.
internal class OnCreateLambdaHandlers {
    /**
     * The handlers live in the companion and keep no fields, so every piece of state they read or
     * change is passed in by the caller, and two calls share state only through the holders they
     * are given.
     */
    companion object {
        // The consent text shown beside the waitlist checkbox is sent with
        // the join request.
        private fun onBetaJoinConsent(
            appScope: CoroutineScope,
            betaJoin: MutableState<BetaWaitlistJoinState?>,
            emailField: MutableState<String>,
            language: MutableState<Language>,
            consentCopy: String,
        ) {
            // A null from onPress ends the handler with no state change and no request, so a press
            // that onPress rejects does nothing at all.
            val pending = BetaWaitlistJoin.onPress(betaJoin.value) ?: return
            // Setting the pending state before launching means the UI shows it at once, before the
            // coroutine has been scheduled.
            betaJoin.value = pending
            // Capture the e-mail at press time, before the request starts.
            val consentingEmail = emailField.value
            // The result is merged with betaJoin.value as read when the request finishes, not with
            // the pending value set above, so any change made to the state in between is what
            // onResult receives.
            appScope.launch {
                // The language code is read inside the coroutine, so it reflects the language when
                // the coroutine runs. Any failure, whatever its cause, goes through onResult as
                // BetaWaitlistJoinResult.Failure, so a failed call and a reported failure take the
                // same state transition.
                joinBetaWaitlist(BetaWaitlistJoin.Env, consentingEmail, language.value.code, consentCopy).fold(
                    onSuccess = { betaJoin.value = BetaWaitlistJoin.onResult(betaJoin.value, it) },
                    onFailure = {
                        betaJoin.value = BetaWaitlistJoin.onResult(
                            betaJoin.value, BetaWaitlistJoinResult.Failure,
                        )
                    },
                )
            }
        }

        /**
         * Runs entirely on the caller's thread with no coroutine, so all three state changes and
         * the preference write are issued before it returns.
         */
        private fun onLanguagePicked(
            prefs: SharedPreferences,
            appLanguagePickedByUser: MutableState<Boolean>,
            language: MutableState<Language>,
            copyStrings: MutableState<CopyStrings?>,
            lang: Language,
        ) {
            // Mark the pick as a user choice before applying it.
            appLanguagePickedByUser.value = true
            // The language is set before the strings are rebuilt, and the strings are loaded from
            // prefs by lang.code rather than by the previous language.
            language.value = lang
            // Reload the stored mobile strings for the new language and apply
            // the brand names.
            copyStrings.value = brandMobileStrings(
                CopyRegistryStore.loadMobileStrings(prefs, lang.code),
                "Spotka", "spotka",
            )
            // Remember the pick on this device.
            prefs.edit().putString("user_lang", lang.code).apply()
        }

        // Picking a gathering currently changes nothing.
        private fun onGatheringPicked(
            screen: MutableState<AppScreen?>,
            g: MyGatheringsClient.Gathering,
        ) {
        }

        /**
         * Starts a dinner-profile fetch for the current session and language.
         */
        private fun onInterviewInfoRefresh(
            appScope: CoroutineScope,
            prefs: SharedPreferences,
            activity: MainActivity,
            appAuthToken: MutableState<String?>,
            googleIdToken: MutableState<String?>,
            userName: MutableState<String?>,
            isStaff: MutableState<Boolean>,
            sessionClient: SupabaseSessionClient,
            freshSignInRequested: MutableState<Boolean>,
            appLanguageAccountGen: AtomicInteger,
            appLanguageSavesInFlight: AtomicInteger,
            subtitleClient: SubtitleClient,
            langSaveSeq: MutableState<Int>,
            langSaveInFlight: MutableState<Boolean>,
            langPending: MutableState<LangPending?>,
            langConfirmed: MutableState<LangConfirmed?>,
            gen: MutableState<Int>,
            appLanguagePickedByUser: MutableState<Boolean>,
            userEmail: MutableState<String?>,
            userAvatarUrl: MutableState<String?>,
            serverFirstNameCheck: MutableState<*>,
            ideasAcquisitionDone: MutableState<Boolean>,
            pendingIdeasInterestsSearch: MutableState<*>,
            profileStrengthPct: MutableState<*>,
            activitiesReadiness: MutableState<*>,
            homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
            homeEventsForByOthersSeed: MutableState<*>,
            onboardingPayoffHandOverJob: MutableState<*>,
            onboardingPayoffHandOverStarted: MutableState<Boolean>,
            onboardingPayoff: MutableState<*>,
            profileAcquisition: MutableState<*>,
            acquisitionSavingSurface: MutableState<*>,
            acquisitionCompletedSurfaces: MutableState<*>,
            showActivitiesChip: MutableState<Boolean>,
            abandonedLangSaveSeqs: MutableSet<Int>,
            sessionExpiredNotice: MutableState<Boolean>,
            screen: MutableState<AppScreen?>,
            dinnerInfoClient: DinnerProfileGetClient,
            language: MutableState<Language>,
        ) {
            // The launch returns immediately, so the handler itself never waits on the network.
            appScope.launch {
                // The token and the language code are read when the coroutine starts, not when the
                // handler is called, and a null token is passed to fetch unchanged.
                dinnerInfoClient.fetch(appAuthToken.value, language.value.code)
            }
        }

        /**
         * Reloads the calendar items for the current token and rebuilds the home calendar section
         * from them.
         */
        private fun onCalendarSectionRefresh(
            appScope: CoroutineScope,
            prefs: SharedPreferences,
            activity: MainActivity,
            appAuthToken: MutableState<String?>,
            googleIdToken: MutableState<String?>,
            userName: MutableState<String?>,
            isStaff: MutableState<Boolean>,
            sessionClient: SupabaseSessionClient,
            freshSignInRequested: MutableState<Boolean>,
            appLanguageAccountGen: AtomicInteger,
            appLanguageSavesInFlight: AtomicInteger,
            subtitleClient: SubtitleClient,
            langSaveSeq: MutableState<Int>,
            langSaveInFlight: MutableState<Boolean>,
            langPending: MutableState<LangPending?>,
            langConfirmed: MutableState<LangConfirmed?>,
            gen: MutableState<Int>,
            appLanguagePickedByUser: MutableState<Boolean>,
            userEmail: MutableState<String?>,
            userAvatarUrl: MutableState<String?>,
            serverFirstNameCheck: MutableState<*>,
            ideasAcquisitionDone: MutableState<Boolean>,
            pendingIdeasInterestsSearch: MutableState<*>,
            profileStrengthPct: MutableState<*>,
            activitiesReadiness: MutableState<*>,
            homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
            homeEventsForByOthersSeed: MutableState<*>,
            onboardingPayoffHandOverJob: MutableState<*>,
            onboardingPayoffHandOverStarted: MutableState<Boolean>,
            onboardingPayoff: MutableState<*>,
            profileAcquisition: MutableState<*>,
            acquisitionSavingSurface: MutableState<*>,
            acquisitionCompletedSurfaces: MutableState<*>,
            showActivitiesChip: MutableState<Boolean>,
            abandonedLangSaveSeqs: MutableSet<Int>,
            sessionExpiredNotice: MutableState<Boolean>,
            screen: MutableState<AppScreen?>,
            calendarClient: SpotkaCalendarClient,
            homeCalendarSection: MutableState<HomeCalendarSection>,
        ) {
            // Like the other refreshes, this does not block the caller, and overlapping calls each
            // write their own result, so the last to finish sets the section.
            appScope.launch {
                // On success the whole section is replaced by calendarSectionDerive(items), with
                // nothing merged from the previous value.
                calendarClient.load(appAuthToken.value).fold(
                    onSuccess = { items ->
                        homeCalendarSection.value = calendarSectionDerive(items)
                    },
                    // Leave the current section unchanged.
                    onFailure = { },
                )
            }
        }

        /**
         * Flips one invitation's favorite flag on screen and starts a save tagged with a
         * per-invitation generation number.
         */
        private fun onFavoriteToggled(
            homeFavGeneration: HashMap<String, Int>,
            appScope: CoroutineScope,
            homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
            prefs: SharedPreferences,
            activity: MainActivity,
            appAuthToken: MutableState<String?>,
            googleIdToken: MutableState<String?>,
            userName: MutableState<String?>,
            isStaff: MutableState<Boolean>,
            sessionClient: SupabaseSessionClient,
            freshSignInRequested: MutableState<Boolean>,
            appLanguageAccountGen: AtomicInteger,
            appLanguageSavesInFlight: AtomicInteger,
            subtitleClient: SubtitleClient,
            langSaveSeq: MutableState<Int>,
            langSaveInFlight: MutableState<Boolean>,
            langPending: MutableState<LangPending?>,
            langConfirmed: MutableState<LangConfirmed?>,
            langSeq: MutableState<Int>,
            appLanguagePickedByUser: MutableState<Boolean>,
            userEmail: MutableState<String?>,
            userAvatarUrl: MutableState<String?>,
            serverFirstNameCheck: MutableState<*>,
            ideasAcquisitionDone: MutableState<Boolean>,
            pendingIdeasInterestsSearch: MutableState<*>,
            profileStrengthPct: MutableState<*>,
            activitiesReadiness: MutableState<*>,
            homeEventsForByOthersSeed: MutableState<*>,
            onboardingPayoffHandOverJob: MutableState<*>,
            onboardingPayoffHandOverStarted: MutableState<Boolean>,
            onboardingPayoff: MutableState<*>,
            profileAcquisition: MutableState<*>,
            acquisitionSavingSurface: MutableState<*>,
            acquisitionCompletedSurfaces: MutableState<*>,
            showActivitiesChip: MutableState<Boolean>,
            abandonedLangSaveSeqs: MutableSet<Int>,
            sessionExpiredNotice: MutableState<Boolean>,
            screen: MutableState<AppScreen?>,
            invitationId: String,
            favorite: Boolean,
        ) {
            // Apply the change locally first. The per-invitation generation
            // lets the save ignore results superseded by a newer toggle on
            // the same row.
            homeEvents.value = homeEvents.value.map {
                // Only rows whose invitation_id equals invitationId are copied with the new flag.
                // map always builds a new list, so the state is reassigned even when no row
                // matches.
                if (it.invitation_id == invitationId) it.copy(is_favorite = favorite) else it
            }
            // The counter starts from 0 for an unseen id. For example, the first toggle of an id
            // gives 1, and a second toggle before the first save returns gives 2, so the save
            // launched with 1 then holds a number that no longer matches the map entry.
            val gen = (homeFavGeneration[invitationId] ?: 0) + 1
            // The map is updated before the launch, so by the time any save runs, the entry
            // already holds the newest generation for that row.
            homeFavGeneration[invitationId] = gen

            appScope.launch {
                // The save receives the generation captured here by value, plus the live map, the
                // events state and the token holder, so it can compare its number against the
                // current entry and write back into the list.
                homeFavoriteToggle(invitationId, favorite, gen, homeFavGeneration, homeEvents, appAuthToken)
            }
        }

        // Choosing a mode currently changes nothing.
        private fun onModeSelected(
            appScreen: MutableState<AppScreen?>,
            mode: AppMode,
        ) {
        }
    }
}
