/*
 * The Profile destination. It loads the member's profile (profile-get) into one ProfileFormState
 * and the overview, interests, wishes and photos beside it, and lays the sections out in one
 * scrolling column: the header card, the photo grid, "About you", "Who you want to meet", "What
 * you like doing", "What we know about you", privacy, and deleting the account. The sections
 * only write the shared holders; this screen owns the editor dialog their cards open, the improve
 * wizard for overview questions, the photo menu, and every call to the server.
 *
 * Saving works on the save payload: the payload last confirmed by the server is kept, and a save
 * sends only the keys whose value differs from it (profile-save). Privacy switches save as soon
 * as they change; other edits save from the editor or the Save button.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.ActivityStyle
import com.peldanor.sponic.model.LanguagePreferenceEntry
import com.peldanor.sponic.model.LanguagePreferences
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.model.ReviewedProfileQuestions
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfilePictureClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.components.CompactProfileInterests
import com.peldanor.sponic.ui.components.HostProfileSheet
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Most photos a profile keeps. */
private const val MAX_PROFILE_PHOTOS = 12

/** What the member types to confirm deleting the account; also sent as the confirmation. */
private const val DELETE_CONFIRMATION = "DELETE"

/** Cards whose answer lives in the form, edited in the card editor dialog. */
private val FORM_CARD_IDS = setOf(
    "name", "intro", "location", "work", "gender", "lifestage", "nationality", "languages", "goals",
    "food", "allergies", "musicfitness", "social", "private", "signup_intents", "interest_areas",
    "event_style", "practical",
)

/** Cards answered through an overview attribute, for the cards whose id is not the attribute. */
private val CARD_ATTRIBUTES = mapOf(
    "availability" to "act_availability",
    "interests" to "act_interest_coverage",
)

// ---------------------------------------------------------------------------
// Form <-> server profile
// ---------------------------------------------------------------------------

/** The form with every field the server profile carries; fields it lacks keep [base]'s value. */
internal fun ProfileSyncClient.ServerProfile.toFormState(base: ProfileFormState): ProfileFormState = base.copy(
    firstName = first_name ?: base.firstName,
    lastName = last_name ?: base.lastName,
    displayName = display_name ?: base.displayName,
    email = email ?: base.email,
    phone = phone ?: base.phone,
    phone2 = phone2 ?: base.phone2,
    whatsapp = whatsapp ?: base.whatsapp,
    gender = gender ?: base.gender,
    bio = bio ?: base.bio,
    personalUrl = personal_url ?: base.personalUrl,
    publishPublicInvites = publish_public_invites ?: base.publishPublicInvites,
    discoverableByContacts = discoverable_by_contacts ?: base.discoverableByContacts,
    showDistrictToMembers = show_district_to_members ?: base.showDistrictToMembers,
    profileVisibility = profile_visibility ?: base.profileVisibility,
    profileVisibilitySupported = profile_visibility_supported ?: base.profileVisibilitySupported,
    showInterestsToMembers = show_interests_to_members ?: base.showInterestsToMembers,
    company = company ?: base.company,
    jobTitle = job_title ?: base.jobTitle,
    nationality = nationality ?: base.nationality,
    locationBase = location_base ?: base.locationBase,
    birthday = birthday ?: base.birthday,
    instagram = instagram ?: base.instagram,
    telegram = telegram ?: base.telegram,
    facebook = facebook ?: base.facebook,
    linkedin = linkedin ?: base.linkedin,
    tiktok = tiktok ?: base.tiktok,
    languagePreferences = language_preferences?.let { LanguagePreferences.parse(it) } ?: base.languagePreferences,
    languageLevel = language_level ?: base.languageLevel,
    dietaryPreferences = dietary_preferences ?: base.dietaryPreferences,
    dietaryOther = dietary_other ?: base.dietaryOther,
    allergies = allergies ?: base.allergies,
    allergiesOther = allergies_other ?: base.allergiesOther,
    musicalPreferences = musical_preferences ?: base.musicalPreferences,
    fitnessGoals = fitness_goals ?: base.fitnessGoals,
    fitnessPreferences = fitness_preferences ?: base.fitnessPreferences,
    fitnessNotes = fitness_notes ?: base.fitnessNotes,
    interestAreas = interest_areas ?: base.interestAreas,
    communityGoals = community_goals ?: base.communityGoals,
    currentFocus = current_focus ?: base.currentFocus,
    signupIntents = signup_intents ?: base.signupIntents,
    gatheredInformation = gathered_information ?: base.gatheredInformation,
    reviewableInformation = reviewable_information ?: base.reviewableInformation,
    inviteAppearanceDescription = invite_appearance_description ?: base.inviteAppearanceDescription,
    inviteAppearanceStatus = invite_appearance_status ?: base.inviteAppearanceStatus,
    socialEnergy = social_energy ?: base.socialEnergy,
    lifeStage = life_stage ?: base.lifeStage,
    activityStyle = activity_style?.let { ActivityStyle.normalize(it) } ?: base.activityStyle,
)

/** The profile-save keys of everything the member edits on this screen. */
internal fun ProfileFormState.toSavePayload(): Map<String, Any> = buildMap {
    // Trimming here keeps whitespace-only edits from counting as changes, because save() and the
    // Save button compare this map with savedPayload value by value. For example, a first name of
    // "Anna " and "Anna" both become "Anna", so adding a trailing space sends nothing. Lists,
    // booleans and the other untrimmed values are compared as they are stored.
    put("first_name", firstName.trim())
    put("last_name", lastName.trim())
    put("display_name", displayName.trim())
    put("phone", phone.trim())
    put("phone2", phone2.trim())
    put("whatsapp", whatsapp.trim())
    put("gender", gender)
    put("bio", bio.trim())
    put("personal_url", personalUrl)
    put("publish_public_invites", publishPublicInvites)
    put("discoverable_by_contacts", discoverableByContacts)
    put("show_district_to_members", showDistrictToMembers)
    // The key is only written when the server reported the setting as supported. Otherwise it is
    // missing from both this payload and savedPayload, so save() can never send it.
    if (profileVisibilitySupported) put("profile_visibility", profileVisibility)
    // A null choice leaves the key out rather than sending null, so an unknown setting never shows
    // up as a change.
    showInterestsToMembers?.let { put("show_interests_to_members", it) }
    put("company", company.trim())
    put("job_title", jobTitle.trim())
    put("nationality", nationality.trim())
    put("location_base", locationBase.trim())
    put("birthday", birthday.trim())
    put("instagram", instagram.trim())
    put("telegram", telegram.trim())
    put("facebook", facebook.trim())
    put("linkedin", linkedin.trim())
    put("tiktok", tiktok.trim())
    // The preferences are compared in serialized form. Two lists that serialize to the same value
    // count as unchanged.
    put("language_preferences", LanguagePreferences.serialize(languagePreferences))
    put("language_level", languageLevel)
    put("dietary_preferences", dietaryPreferences)
    put("dietary_other", dietaryOther.trim())
    put("allergies", allergies)
    put("allergies_other", allergiesOther.trim())
    put("musical_preferences", musicalPreferences.trim())
    put("fitness_goals", fitnessGoals.trim())
    put("fitness_preferences", fitnessPreferences.trim())
    put("fitness_notes", fitnessNotes.trim())
    put("interest_areas", interestAreas)
    put("community_goals", communityGoals.trim())
    put("current_focus", currentFocus.trim())
    put("signup_intents", signupIntents)
    put("gathered_information", gatheredInformation)
    put("reviewable_information", reviewableInformation)
    put("invite_appearance_description", inviteAppearanceDescription.trim())
    put("social_energy", socialEnergy)
    put("life_stage", lifeStage)
    // Null entries are dropped before the map reaches ActivityStyle.savePayload, so the value-only
    // mapValues never meets a null. A cleared field and a field that was never set produce the
    // same payload and so compare as equal.
    put(
        "activity_style",
        ActivityStyle.savePayload(activityStyle.filterValues { it != null }.mapValues { it.value!! }),
    )
}

/** Runs [call] with the session token, once more with a refreshed one after a 401; null without a session. */
private suspend fun <T> withProfileToken(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    call: suspend (String) -> ProfileSyncClient.Result<T>,
): ProfileSyncClient.Result<T>? {
    // The token is the session token when it is not blank, otherwise a refreshed one when that is
    // not blank; with neither, null is returned and callers treat it as "no session". For example,
    // with authToken "" and a refresh that returns "abc", the call runs with "abc".
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return null
    val first = call(token)
    // Only a 401 earns a second attempt, and there is at most one retry. Other errors are returned
    // from the first call. If the refresh yields nothing usable, the original 401 is returned, not
    // null.
    if (first is ProfileSyncClient.Result.Error && first.statusCode == 401) {
        val fresh = refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return first
        return call(fresh)
    }
    return first
}

// ---------------------------------------------------------------------------
// Screen
// ---------------------------------------------------------------------------

/**
 * [profile] is the locally stored form, shown until the server's copy arrives. [onSaved] gets
 * the form after every confirmed save. The focus requests open the location editor, the private
 * details editor, or the delete-account confirmation when their count goes up.
 */
@Composable
internal fun ProfileScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    profileSyncClient: ProfileSyncClient,
    profile: ProfileFormState,
    userPhoto: MutableState<String>,
    hasCompletedInterview: Boolean,
    profileCompleteness: Int?,
    profileStrengthPct: Int?,
    profileShouldExtend: Boolean,
    profileCompletionUserPrompt: String?,
    profileCompletionSegments: List<ProfileReflectionSegmentWire>,
    acquisition: ProfileAcquisitionClient.GetResponse?,
    locationFocusRequest: MutableIntState,
    personalDetailsFocusRequest: MutableIntState,
    deleteAccountFocusRequest: MutableIntState,
    savedScroll: MutableState<Int>,
    restoreScroll: MutableState<Int>,
    reloadToken: Int,
    onSaved: (ProfileFormState) -> Unit,
    onExtendInterview: (String) -> Unit,
    onAddCustomInterest: suspend (String) -> String,
    onOpenMedia: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenSettings: () -> Unit,
    onAccountDeleted: () -> Unit,
    onBack: () -> Unit,
) {
    // The context is needed later to read a picked photo. Both clients are created inside
    // remember, so one instance is kept for as long as this screen stays composed.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val pictureClient = remember { ProfilePictureClient() }
    val sessionClient = remember { SupabaseSessionClient() }

    // --- Profile data ---
    val form = remember { mutableStateOf(profile) }
    // savedPayload stands for what the server last confirmed. It starts from the locally stored
    // form, so the Save button stays hidden until something differs. applyProfile replaces it and
    // every successful save merges the sent keys into it.
    val savedPayload = remember { mutableStateOf(profile.toSavePayload()) }
    // Null until the first profile-get reply that carries an overview. The card dispatch below
    // uses it to decide whether an opened id is an overview attribute.
    val profileOverview = remember { mutableStateOf<ProfileSyncClient.ProfileOverview?>(null) }
    val wishes = remember { mutableStateOf<List<ProfileSyncClient.MemberWish>?>(null) }
    val savedInterests = remember { mutableStateOf<List<ProfileSyncClient.SavedInterest>>(emptyList()) }
    val interviewInterests = remember { mutableStateOf<List<ProfileSyncClient.SavedInterest>>(emptyList()) }
    val interviewNotForMe = remember { mutableStateOf<List<ProfileSyncClient.SavedInterest>>(emptyList()) }
    val profileUserId = remember { mutableStateOf<String?>(null) }
    // Loading starts as true so that the privacy effect's first run, and the runs caused by
    // applyProfile writing server values, skip saving.
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }

    // --- Photos ---
    val profilePhotos = remember { mutableStateOf<List<ProfilePictureClient.Photo>>(emptyList()) }
    val photoUploading = remember { mutableStateOf(false) }
    val photoBusy = remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val photoMenuTarget = remember { mutableStateOf<ProfilePictureClient.Photo?>(null) }
    val photosExpanded = remember { mutableStateOf(false) }
    val photosOffset = remember { mutableIntStateOf(0) }

    // --- Sections and editors ---
    val aboutExpanded = remember { mutableStateOf(false) }
    val peopleExpanded = remember { mutableStateOf(false) }
    val activitiesExpanded = remember { mutableStateOf(false) }
    // editorRunIds is the sequence of card ids an editor run walks through, and editorRunIndex is
    // the current position in it. peopleEditorId is the card whose editor is open, or null when
    // none is. editorDraft is the copy of the form being edited, or null when no draft exists.
    val editorRunIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val editorRunIndex = remember { mutableIntStateOf(0) }
    val peopleEditorId = remember { mutableStateOf<String?>(null) }
    val editorDraft = remember { mutableStateOf<ProfileFormState?>(null) }
    // A null attribute with wizardOpen set opens the wizard without a target attribute, which is
    // how the Improve button opens it.
    val wizardAttributeId = remember { mutableStateOf<String?>(null) }
    val wizardOpen = remember { mutableStateOf(false) }
    val knownDialogOpen = remember { mutableStateOf(false) }
    val knownBusy = remember { mutableStateOf(false) }
    val knownError = remember { mutableStateOf<String?>(null) }
    val hostProfileTarget = remember { mutableStateOf<HostProfileTarget?>(null) }

    // --- Saving ---
    val saveState = remember { mutableStateOf(SaveState.Idle) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // The privacy effect reads this as the form to put back after a failed privacy save, and
    // clears it after every attempt. It is passed to the privacy section, which holds the code
    // that fills it.
    val visibilityBeforeChange = remember { mutableStateOf<ProfileFormState?>(null) }
    val personalUrlCharsetHint = remember { mutableStateOf(false) }
    val privacySavedKey = remember { mutableStateOf<String?>(null) }
    // The lock makes privacy saves run one at a time. A second switch flip waits for the first
    // save to finish, so it compares against the savedPayload that save left behind.
    val privacySaveMutex = remember { Mutex() }

    // --- Account ---
    val deleteConfirmOpen = remember { mutableStateOf(false) }
    val deleteOffset = remember { mutableIntStateOf(0) }

    // The server profile is laid over the current form, so fields the server omits keep their
    // on-screen values. savedPayload is reset from the merged form, so nothing reads as unsaved
    // afterwards. The overview is only replaced when the reply carries one. Wishes are copied even
    // when null.
    fun applyProfile(response: ProfileSyncClient.ProfileGetResponse) {
        val server = response.profile
        if (server != null) {
            val next = server.toFormState(form.value)
            form.value = next
            savedPayload.value = next.toSavePayload()
            profileUserId.value = server.id
            savedInterests.value = server.saved_interests.orEmpty()
            interviewInterests.value = server.interview_interests.orEmpty()
            interviewNotForMe.value = server.interview_not_for_me.orEmpty()
            wishes.value = server.wishes
            server.photos?.let { profilePhotos.applyPhotos(it) }
            // The shared photo is only written when the server sends a non-blank avatar that
            // differs from the current one, which skips a state write that would change nothing.
            server.avatar_url?.takeIf { it.isNotBlank() && it != userPhoto.value }?.let { userPhoto.value = it }
        }
        response.overview?.let { profileOverview.value = it }
    }

    // On an error or a missing session the form keeps its current values and only the message
    // changes. loading is cleared on every outcome.
    suspend fun load() {
        loading.value = true
        when (val result = withProfileToken(authToken, refreshAuthToken) { fetchFreshProfile(it, profileSyncClient) }) {
            is ProfileSyncClient.Result.Ok -> {
                applyProfile(result.data)
                loadError.value = null
            }
            is ProfileSyncClient.Result.Error -> loadError.value =
                copyText(copyStrings, "mobile.profile.load_failed", fallback = "Could not load your profile. Pull to try again.")
            null -> loadError.value =
                copyText(copyStrings, "mobile.profile.sign_in_required", fallback = "Sign in again to see your profile.")
        }
        loading.value = false
    }

    /**
     * Sends the keys of [next] that differ from the last confirmed payload (all of them, or only
     * [keys]); returns true when the server saved them. A save with nothing changed succeeds at once.
     */
    suspend fun save(next: ProfileFormState, keys: Set<String>? = null): Boolean {
        // The payload is narrowed to keys that are allowed (any key when keys is null) and that
        // differ from the confirmed payload. For example, with the privacy keys and only
        // publish_public_invites flipped from false to true, changed is
        // {publish_public_invites=true}. An empty diff returns true without a request and without
        // touching saveState.
        val payload = next.toSavePayload()
        val changed = payload.filter { (key, value) ->
            (keys == null || key in keys) && savedPayload.value[key] != value
        }
        if (changed.isEmpty()) return true
        saveState.value = SaveState.Saving
        saveError.value = null
        val result = withProfileToken(authToken, refreshAuthToken) { profileSyncClient.saveProfile(it, changed) }
        val ok = result is ProfileSyncClient.Result.Ok && result.data.saved
        if (ok) {
            // Only the keys that were sent are merged, so other unsaved edits still show as dirty.
            // onSaved receives form.value, not next. The editor flow sets form.value to next
            // before calling save, so the two match there.
            savedPayload.value = savedPayload.value + changed
            saveState.value = SaveState.Saved
            onSaved(form.value)
        } else {
            saveState.value = SaveState.Error
            // An Ok reply with saved false shows the server's reason when it gives one. A null
            // result means no session could be found. Any other error gets the generic retry line.
            saveError.value = when {
                result is ProfileSyncClient.Result.Ok -> result.data.reason
                    ?: copyText(copyStrings, "mobile.profile.save_failed", fallback = "Couldn\u2019t save. Try again.")
                result == null -> copyText(copyStrings, "mobile.profile.sign_in_required", fallback = "Sign in again to see your profile.")
                else -> copyText(copyStrings, "mobile.profile.save_failed", fallback = "Couldn\u2019t save. Try again.")
            }
        }
        return ok
    }

    // The profile loads again whenever the token changes or the caller bumps reloadToken.
    LaunchedEffect(authToken, reloadToken) { load() }

    // Privacy switches and visibility eyes save on change; a failed save puts the form back.
    val privacyKeys = setOf("discoverable_by_contacts", "publish_public_invites", "profile_visibility", "show_district_to_members")
    // The effect is keyed on the four privacy fields, so each flip restarts it. NonCancellable
    // lets a save already in flight finish even when the effect restarts or the screen leaves, so
    // savedPayload still matches the server. The next run waits on the mutex and then saves the
    // latest form.value.
    LaunchedEffect(
        form.value.discoverableByContacts,
        form.value.publishPublicInvites,
        form.value.profileVisibility,
        form.value.showDistrictToMembers,
    ) {
        // Skipped while loading, so the values applyProfile writes from the server are not sent
        // back as edits.
        if (loading.value) return@LaunchedEffect
        val before = visibilityBeforeChange.value
        val ok = privacySaveMutex.withLock { withContext(NonCancellable) { save(form.value, privacyKeys) } }
        // The form is put back only when the save failed and a pre-change form was recorded. A
        // success, or a failure with nothing recorded, leaves the form as it is.
        if (!ok && before != null) form.value = before
        visibilityBeforeChange.value = null
    }

    // Focus requests from other screens.
    LaunchedEffect(locationFocusRequest.intValue) {
        // A count above zero acts as a one-time request. Setting it back to 0 makes the effect run
        // again with the new key, and that run does nothing. The About section is expanded, the
        // run state goes through clearEditorRun, and then the location card is opened.
        if (locationFocusRequest.intValue > 0) {
            aboutExpanded.value = true
            clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft)
            peopleEditorId.value = "location"
            locationFocusRequest.intValue = 0
        }
    }
    LaunchedEffect(personalDetailsFocusRequest.intValue) {
        // This works like the location request, but it opens the private details card.
        if (personalDetailsFocusRequest.intValue > 0) {
            aboutExpanded.value = true
            clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft)
            peopleEditorId.value = "private"
            personalDetailsFocusRequest.intValue = 0
        }
    }
    LaunchedEffect(deleteAccountFocusRequest.intValue) {
        if (deleteAccountFocusRequest.intValue > 0) {
            // deleteOffset comes from onGloballyPositioned on the delete column, so the scroll
            // lands on it before the dialog opens. Before the first layout the offset is still 0.
            scrollState.animateScrollTo(deleteOffset.intValue)
            deleteConfirmOpen.value = true
            deleteAccountFocusRequest.intValue = 0
        }
    }
    // The scroll position survives leaving the screen and coming back.
    LaunchedEffect(Unit) {
        // The position is restored once, on first composition, and then cleared so it is not
        // applied again. onDispose records the current position for the next visit.
        if (restoreScroll.value > 0) {
            scrollState.scrollTo(restoreScroll.value)
            restoreScroll.value = 0
        }
    }
    DisposableEffect(Unit) { onDispose { savedScroll.value = scrollState.value } }

    // A card's editor: form cards open the editor dialog, overview attributes the wizard.
    val openedId = peopleEditorId.value
    // The attribute comes from CARD_ATTRIBUTES first, otherwise from the opened id when the
    // overview lists an attribute with that id. The when checks form cards first, so an id found
    // both in FORM_CARD_IDS and among the attributes opens the dialog. For example, "availability"
    // maps to "act_availability" and opens the wizard. An id matching nothing just clears
    // peopleEditorId.
    if (openedId != null) {
        val attributeId = CARD_ATTRIBUTES[openedId]
            ?: openedId.takeIf { id -> profileOverview.value?.attributes.orEmpty().any { it.id == id } }
        when {
            openedId in FORM_CARD_IDS -> {
                // The draft starts as a copy of the form each time an editor opens.
                LaunchedEffect(openedId) { if (editorDraft.value == null) editorDraft.value = form.value }
                ProfileCardEditorDialog(
                    cardId = openedId,
                    draft = editorDraft,
                    copyStrings = copyStrings,
                    saving = saveState.value == SaveState.Saving,
                    error = saveError.value,
                    authToken = authToken,
                    refreshAuthToken = refreshAuthToken,
                    profileSyncClient = profileSyncClient,
                    scope = scope,
                    onCancel = { clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft) },
                    onSave = { next ->
                        scope.launch {
                            // The form takes the edit before the request, so the screen shows it
                            // at once. On failure the previous form is restored. The draft stays,
                            // so the dialog keeps the member's edits next to the save error.
                            val before = form.value
                            form.value = next
                            if (save(next)) {
                                editorDraft.value = null
                                // An editor run moves on to its next card; otherwise the editor closes.
                                val run = editorRunIds.value
                                // Example: with run ["name","intro"] and index 0, a successful
                                // save moves to index 1 and opens "intro". Saving "intro" gives
                                // nextIndex 2, which equals run.size, so the run ends.
                                val nextIndex = editorRunIndex.intValue + 1
                                if (nextIndex < run.size) {
                                    editorRunIndex.intValue = nextIndex
                                    peopleEditorId.value = run[nextIndex]
                                } else {
                                    clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft)
                                }
                            } else {
                                form.value = before
                            }
                        }
                    },
                )
            }
            // These ids open no editor. peopleEditorId is cleared and the "what we know" dialog
            // opens in its place.
            openedId == "what_we_know" || openedId == "wishes" -> {
                peopleEditorId.value = null
                knownDialogOpen.value = true
            }
            // The avoid-topics editor returns a profile-get response, and applyProfile merges it
            // the same way a load does.
            openedId == ReviewedProfileQuestions.AVOID_TOPICS -> ProfileAvoidTopicsEditor(
                profileOverview.value, savedInterests.value, authToken, refreshAuthToken, copyStrings,
                onSaved = { applyProfile(it) },
                onDismiss = { peopleEditorId.value = null },
            )
            // The card id is swapped for the wizard, and wizardAttributeId tells it which
            // attribute to edit.
            attributeId != null -> {
                peopleEditorId.value = null
                wizardAttributeId.value = attributeId
                wizardOpen.value = true
            }
            else -> peopleEditorId.value = null
        }
    }

    // Dismissing clears the target attribute and reloads the profile. Apart from onOverview, the
    // wizard's results only reach this screen through that reload.
    if (wizardOpen.value) {
        ProfileImproveWizard(
            initialOverview = profileOverview.value,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            copyStrings = copyStrings,
            onOverview = { profileOverview.value = it },
            onDismiss = {
                wizardOpen.value = false
                wizardAttributeId.value = null
                scope.launch { load() }
            },
            editAttributeId = wizardAttributeId.value,
            homeDistrict = form.value.locationBase,
        )
    }

    if (knownDialogOpen.value) {
        // The model is rebuilt on every composition from the four lists. The local updates made by
        // actOnWhatWeKnow therefore show up without a reload.
        val model = buildWhatWeKnow(savedInterests.value, interviewInterests.value, interviewNotForMe.value, wishes.value.orEmpty())
        // The dialog cannot be dismissed while an edit is being sent. The Done button is disabled
        // for the same period.
        AlertDialog(
            onDismissRequest = { if (!knownBusy.value) knownDialogOpen.value = false },
            title = { Text(copyText(copyStrings, "mobile.profile.known.title", fallback = "What we know about you")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    WhatWeKnowSection(
                        model = model,
                        copyStrings = copyStrings,
                        busy = knownBusy.value,
                        error = knownError.value,
                        onAct = { op, row ->
                            scope.launch {
                                actOnWhatWeKnow(
                                    op, row, authToken, refreshAuthToken, knownBusy, knownError, copyStrings,
                                    savedInterests, interviewInterests, interviewNotForMe, wishes,
                                )
                            }
                        },
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { knownDialogOpen.value = false }, enabled = !knownBusy.value) {
                    Text(copyText(copyStrings, "mobile.common.done", fallback = "Done"))
                }
            },
        )
    }

    // The menu hands back a suspend request that takes a token. The menu is closed and photoBusy
    // is set before the call. withPhotoAuth returns null when there is no session, and that gets
    // its own sign-in message. Every outcome ends by clearing photoBusy.
    photoMenuTarget.value?.let { photo ->
        PhotoMenuDialog(
            photo = photo,
            copyStrings = copyStrings,
            busy = photoBusy.value,
            onDismiss = { photoMenuTarget.value = null },
            onAction = { request ->
                photoMenuTarget.value = null
                photoBusy.value = true
                photoError.value = null
                scope.launch {
                    when (val result = withPhotoAuth(authToken, refreshAuthToken, request)) {
                        is ProfilePictureClient.Result.Ok -> applyPhotosResult(
                            { avatar -> prefs.edit().putString(ProfileKeys.USER_PHOTO, avatar).apply() },
                            profilePhotos, userPhoto, result.data.photosOrEmpty(), result.data.avatar_url,
                        )
                        is ProfilePictureClient.Result.Error ->
                            photoError.value = profilePhotoErrorMessage(result) { k, f -> copyText(copyStrings, k, fallback = f) }
                        null -> photoError.value =
                            copyText(copyStrings, "mobile.profile.photo.sign_in_required", fallback = "Sign in again to change your photo.")
                    }
                    photoBusy.value = false
                }
            },
            client = pictureClient,
        )
    }

    hostProfileTarget.value?.let { target ->
        HostProfileSheet(
            target = target,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            copyStrings = copyStrings,
            showSafetyActions = false,
            onDismiss = { hostProfileTarget.value = null },
        )
    }

    // onConfirm returns null when the account is gone, or the message for the dialog to show. With
    // no session token and a null refresh it returns the sign-in message and sends no request. On
    // success the dialog closes, onAccountDeleted runs, and null is returned.
    if (deleteConfirmOpen.value) {
        DeleteAccountDialog(
            copyStrings = copyStrings,
            onDismiss = { deleteConfirmOpen.value = false },
            onConfirm = {
                val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
                    ?: return@DeleteAccountDialog copyText(copyStrings, "mobile.profile.sign_in_required", fallback = "Sign in again to see your profile.")
                when (val result = sessionClient.deleteMyAccount(DELETE_CONFIRMATION, token)) {
                    is SupabaseSessionClient.ActionResult.Ok -> {
                        deleteConfirmOpen.value = false
                        onAccountDeleted()
                        null
                    }
                    is SupabaseSessionClient.ActionResult.Error ->
                        copyText(copyStrings, "mobile.profile.delete.failed", fallback = "Could not delete your account. Try again.")
                }
            },
        )
    }

    // A null uri, which is what the picker returns when nothing is picked, does nothing. The
    // uploading flag is set before the coroutine starts, so the grid reflects it in the same
    // frame. The refresh is wrapped with orEmpty, so pickProfilePhoto receives "" instead of null.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            photoUploading.value = true
            photoError.value = null
            scope.launch {
                pickProfilePhoto(
                    context, uri, photoUploading, copyStrings, photoError, pictureClient, authToken,
                    { refreshAuthToken().orEmpty() }, profilePhotos,
                    { avatar -> prefs.edit().putString(ProfileKeys.USER_PHOTO, avatar).apply() },
                    userPhoto,
                )
            }
        }
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = copyText(copyStrings, "mobile.profile.title", fallback = "Profile"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = copyText(copyStrings, "mobile.common.back", fallback = "Back"))
                    }
                },
                titleTestTag = ProfileTestTags.HEADING,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(horizontal = SponicaSpacing.step4)
                .testTag(ProfileTestTags.SCREEN),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            // The bar shows for every load, including a retry, while the existing form stays on
            // screen underneath.
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The retry button runs the same load() as the first load.
            loadError.value?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    TextButton(onClick = { scope.launch { load() } }) {
                        Text(copyText(copyStrings, "common.try_again", fallback = "Try again"))
                    }
                }
            }

            // Header: photo, name, district, headline, intro.
            Card(modifier = Modifier.fillMaxWidth().testTag(ProfileTestTags.SECTION_HEADER)) {
                Column {
                    // The shared holders are passed rather than their values, so the header's
                    // edits and the editors it opens write straight into this screen's state.
                    ProfileCardContent(
                        authToken = authToken,
                        photosExpanded = photosExpanded,
                        profileScope = scope,
                        profileScrollState = scrollState,
                        copyStrings = copyStrings,
                        displayedPhoto = userPhoto,
                        form = form,
                        photoUploading = photoUploading,
                        photoBusy = photoBusy,
                        photosOffset = photosOffset,
                        editorRunIds = editorRunIds,
                        editorRunIndex = editorRunIndex,
                        peopleEditorId = peopleEditorId,
                        aboutExpanded = aboutExpanded,
                        profileOverview = profileOverview,
                        editorDraft = editorDraft,
                        profileUserId = profileUserId,
                        hostProfileTarget = hostProfileTarget,
                    ).run { invoke() }
                    Box(Modifier.padding(horizontal = SponicaSpacing.step4).padding(bottom = SponicaSpacing.step3)) {
                        // The interest chips save through their own request. The screen then
                        // writes the returned list into both the form and savedPayload, so
                        // interest_areas does not count as unsaved and the Save button stays
                        // hidden for it.
                        CompactProfileInterests(
                            values = form.value.interestAreas,
                            targetUserId = profileUserId.value,
                            editable = true,
                            authToken = authToken,
                            refreshAuthToken = refreshAuthToken,
                            copyStrings = copyStrings,
                            onSaved = { list ->
                                form.value = form.value.copy(interestAreas = list)
                                savedPayload.value = savedPayload.value + ("interest_areas" to list)
                                onSaved(form.value)
                            },
                        )
                    }
                }
            }

            // The percent comes from the overview's painted value first, then profileStrengthPct,
            // then profileCompleteness. For example, with no overview yet, a null strength and
            // completeness 40, the row shows 40%. The extend action shows when the server asks for
            // it or the interview is not finished.
            ProfileStrengthRow(
                copyStrings = copyStrings,
                percent = profileOverview.value?.strength?.painted_pct ?: profileStrengthPct ?: profileCompleteness,
                prompt = profileCompletionUserPrompt,
                shouldExtend = profileShouldExtend || !hasCompletedInterview,
                onImprove = {
                    wizardAttributeId.value = null
                    wizardOpen.value = true
                },
                onExtendInterview = { onExtendInterview("profile") },
            )

            // Photos.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { photosOffset.intValue = it.positionInParentOffsetY() }
                    .testTag(ProfileTestTags.SECTION_PHOTOS),
            ) {
                Column(Modifier.padding(SponicaSpacing.step4), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            copyText(copyStrings, "mobile.profile.photos.title", fallback = "Photos"),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { photosExpanded.value = !photosExpanded.value }) {
                            Text(
                                if (photosExpanded.value) copyText(copyStrings, "mobile.profile.photos.hide", fallback = "Hide")
                                else copyText(copyStrings, "mobile.profile.photos.show", fallback = "Show"),
                            )
                        }
                    }
                    // The grid is shown when expanded, and always when there are no photos, so an
                    // empty gallery is never hidden behind Show.
                    if (photosExpanded.value || profilePhotos.value.isEmpty()) {
                        ProfilePhotosColumn(
                            maxProfilePhotos = MAX_PROFILE_PHOTOS,
                            profilePhotos = profilePhotos,
                            authToken = authToken,
                            pickProfilePhoto = pickPhoto,
                            photoScope = scope,
                            refreshAuthToken = refreshAuthToken,
                            profilePictureClient = pictureClient,
                            displayedPhoto = userPhoto,
                            onAvatarChanged = { avatar -> prefs.edit().putString(ProfileKeys.USER_PHOTO, avatar).apply() },
                            copyStrings = copyStrings,
                            photoUploading = photoUploading,
                            photoBusy = photoBusy,
                            photoMenuTarget = photoMenuTarget,
                            photoError = photoError,
                            form = form,
                        ).run { Content() }
                        TextButton(onClick = onOpenMedia) {
                            Text(copyText(copyStrings, "mobile.profile.photos.open_media", fallback = "All my media"))
                        }
                    }
                }
            }

            // About you.
            Card(modifier = Modifier.fillMaxWidth().testTag(ProfileTestTags.section("about"))) {
                // The section receives the shared holders, so opening one of its cards sets
                // peopleEditorId and the dispatch above picks the editor.
                AboutYouSection(
                    copyStrings, aboutExpanded, editorRunIds, editorRunIndex, peopleEditorId, form,
                    profileOverview, editorDraft, authToken,
                ).run { invoke() }
            }

            // Who you want to meet.
            Card(modifier = Modifier.fillMaxWidth().testTag(ProfileTestTags.section("people"))) {
                // The call returns content that is then applied to the card's ColumnScope receiver
                // through this.
                ProfileScreenCardColumnContent(
                    copyStrings, peopleExpanded, editorRunIds, editorRunIndex, peopleEditorId,
                    { onExtendInterview("profile_people") }, profileOverview, form, editorDraft,
                )(this)
            }

            // What you like doing.
            Card(modifier = Modifier.fillMaxWidth().testTag(ProfileTestTags.section("activities"))) {
                // The activities section gets the same editor holders plus the wish and interest
                // lists, the same lists the "what we know" dialog edits.
                ProfileScreenColumnContent(
                    copyStrings = copyStrings,
                    activitiesExpanded = activitiesExpanded,
                    editorRunIds = editorRunIds,
                    editorRunIndex = editorRunIndex,
                    peopleEditorId = peopleEditorId,
                    onExtendInterview = { onExtendInterview("profile_activities") },
                    wishes = wishes,
                    profileOverview = profileOverview,
                    form = form,
                    savedInterests = savedInterests,
                    interviewInterests = interviewInterests,
                    interviewNotForMe = interviewNotForMe,
                    editorDraft = editorDraft,
                )
            }

            // Unsaved edits made outside an editor (such as how you look in invitations).
            val dirty = form.value.toSavePayload().any { (key, value) -> savedPayload.value[key] != value }
            if (dirty) {
                Button(
                    onClick = { scope.launch { save(form.value) } },
                    enabled = saveState.value != SaveState.Saving,
                    modifier = Modifier.fillMaxWidth().testTag("profile.save"),
                ) {
                    Text(copyText(copyStrings, "mobile.profile.save", fallback = "Save"))
                }
            }

            // Privacy.
            Card(modifier = Modifier.fillMaxWidth().testTag(ProfileTestTags.SECTION_PRIVACY)) {
                Column(Modifier.padding(SponicaSpacing.step4), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text(
                            copyText(copyStrings, "mobile.profile.group.privacy", fallback = "Privacy"),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(start = SponicaSpacing.step2),
                        )
                    }
                    // Privacy gets the pre-change holder and the save state and error, which lets
                    // the effect above save and roll back its switches.
                    ProfileScreenColumnContent(
                        copyStrings, form, visibilityBeforeChange, saveError, personalUrlCharsetHint, saveState, privacySavedKey,
                    )(this)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                OutlinedButton(onClick = onOpenLibrary) {
                    Icon(Icons.Filled.Psychology, contentDescription = null)
                    Text(copyText(copyStrings, "mobile.profile.open_library", fallback = "Interviews"), modifier = Modifier.padding(start = SponicaSpacing.step1))
                }
                OutlinedButton(onClick = onOpenSettings) {
                    Text(copyText(copyStrings, "mobile.profile.open_settings", fallback = "Settings"))
                }
            }

            // Deleting the account.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { deleteOffset.intValue = it.positionInParentOffsetY() }
                    .padding(bottom = SponicaSpacing.step6),
            ) {
                TextButton(onClick = { deleteConfirmOpen.value = true }, modifier = Modifier.testTag("profile.delete_account")) {
                    Text(
                        copyText(copyStrings, "mobile.settings.account.delete_account", fallback = "Delete your account"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/** The top of a laid-out child inside its parent, in whole pixels. */
private fun androidx.compose.ui.layout.LayoutCoordinates.positionInParentOffsetY(): Int =
    (parentCoordinates?.localPositionOf(this, androidx.compose.ui.geometry.Offset.Zero)?.y ?: 0f).toInt()

/** Profile strength with the improve and extend-interview actions. */
@Composable
private fun ProfileStrengthRow(
    copyStrings: Map<String, String>,
    percent: Int?,
    prompt: String?,
    shouldExtend: Boolean,
    onImprove: () -> Unit,
    onExtendInterview: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().testTag(ProfileTestTags.STRENGTH)) {
        Column(Modifier.padding(SponicaSpacing.step4), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            // The bar is clamped to the range 0..100 while the text shows the raw number. For
            // example, 130 fills the bar and reads "130%", and -5 gives an empty bar.
            if (percent != null) {
                Text(
                    copyText(copyStrings, "mobile.profile.strength", mapOf("pct" to percent.toString()), "Profile strength: {pct}%"),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.testTag(ProfileTestTags.STRENGTH_PCT),
                )
                LinearProgressIndicator(progress = { percent.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
            }
            // A blank prompt is treated the same as a missing one.
            prompt?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                Button(onClick = onImprove, modifier = Modifier.testTag("profile.improve")) {
                    Text(copyText(copyStrings, "mobile.profile.improve.open", fallback = "Improve your profile"))
                }
                if (shouldExtend) {
                    TextButton(onClick = onExtendInterview) {
                        Text(copyText(copyStrings, "mobile.profile.extend_interview", fallback = "Answer a few more questions"))
                    }
                }
            }
        }
    }
}

/**
 * Sends one "what we know" edit (remove an interest or wish, or flip it) and, once the server took
 * it, applies it to the local lists so the section updates at once.
 */
private suspend fun actOnWhatWeKnow(
    op: WhatWeKnowOp,
    row: WhatWeKnowRow,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    copyStrings: Map<String, String>,
    savedInterests: MutableState<List<ProfileSyncClient.SavedInterest>>,
    interviewInterests: MutableState<List<ProfileSyncClient.SavedInterest>>,
    interviewNotForMe: MutableState<List<ProfileSyncClient.SavedInterest>>,
    wishes: MutableState<List<ProfileSyncClient.MemberWish>?>,
) {
    // A row with no matching request returns before busy is set, so nothing changes on screen.
    val request = whatWeKnowRequest(op, row) ?: return
    busy.value = true
    error.value = null
    // send reports success and a status code. Any Ok from the ideas client counts as 200. An
    // acquisition Ok still fails when its ok flag is false, and that failure carries 200, not 401,
    // so it is never retried.
    suspend fun send(token: String): Pair<Boolean, Int> = when (request) {
        is WhatWeKnowRequest.RemoveInterest -> when (val r = removeInterestForRequest(token, SpotkaIdeasClient(), request)) {
            is SpotkaIdeasClient.Result.Ok -> true to 200
            is SpotkaIdeasClient.Result.Error -> false to r.statusCode
        }
        is WhatWeKnowRequest.RemoveWish -> when (val r = removeWishForRequest(token, SpotkaIdeasClient(), request)) {
            is SpotkaIdeasClient.Result.Ok -> true to 200
            is SpotkaIdeasClient.Result.Error -> false to r.statusCode
        }
        is WhatWeKnowRequest.Acquisition -> when (
            val r = ProfileAcquisitionClient().submit(
                token, request.action, request.attributeId, request.values, request.surface, request.channel, request.replace,
            )
        ) {
            is ProfileAcquisitionClient.Result.Ok -> r.data.ok to 200
            is ProfileAcquisitionClient.Result.Error -> false to r.statusCode
        }
    }
    // With no usable session token the refresh is tried. A null token produces a 401-style
    // failure, which the retry below handles.
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
    var outcome = token?.let { send(it) } ?: (false to 401)
    // One retry with a freshly refreshed token, only after a 401. When the refresh yields nothing,
    // the earlier outcome stands.
    if (!outcome.first && outcome.second == 401) {
        outcome = refreshAuthToken()?.takeIf { it.isNotBlank() }?.let { send(it) } ?: outcome
    }
    // The local lists change only after the server has accepted the edit. A failure leaves them as
    // they were and sets the shared error line.
    if (outcome.first) {
        val next = applyWhatWeKnowLocally(
            WhatWeKnowLists(savedInterests.value, interviewInterests.value, interviewNotForMe.value, wishes.value.orEmpty()),
            op,
            row,
        )
        savedInterests.value = next.saved
        interviewInterests.value = next.guessedLikes
        interviewNotForMe.value = next.guessedNot
        wishes.value = next.wishes
    } else {
        error.value = copyText(copyStrings, "mobile.profile.known.failed", fallback = "Could not change that just now. Try again.")
    }
    busy.value = false
}

/** The actions on one photo: make it the profile picture, illustrate it, or delete it. */
@Composable
private fun PhotoMenuDialog(
    photo: ProfilePictureClient.Photo,
    copyStrings: Map<String, String>,
    busy: Boolean,
    client: ProfilePictureClient,
    onDismiss: () -> Unit,
    onAction: (suspend (String) -> ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse>) -> Unit,
) {
    // Keyed on the photo id, so the confirm step resets when the menu opens for a different photo.
    val confirmDelete = remember(photo.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(copyText(copyStrings, "mobile.profile.photo.menu_title", fallback = "Photo")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
                // No "make primary" action is offered for the photo that is already primary.
                if (!photo.is_primary) {
                    TextButton(
                        onClick = { onAction { token -> setPrimaryPhoto(token, client, photo) } },
                        enabled = !busy,
                        modifier = Modifier.testTag("profile.photo.make_primary"),
                    ) { Text(copyText(copyStrings, "mobile.profile.photo.make_primary", fallback = "Make profile picture")) }
                }
                // The illustrate action is offered only when the photo's canIllustrate is true.
                if (photo.canIllustrate) {
                    TextButton(
                        onClick = { onAction(illustratePhotoRequest(client, photo)) },
                        enabled = !busy,
                    ) { Text(copyText(copyStrings, "mobile.profile.photo.illustrate", fallback = "Make an illustration")) }
                }
                // Deleting takes two taps. The first one only reveals the confirmation text and
                // the real delete button.
                if (confirmDelete.value) {
                    Text(copyText(copyStrings, "mobile.profile.photo.delete_confirm", fallback = "Delete this photo?"))
                    TextButton(onClick = { onAction(deletePhotoRequest(client, photo)) }, enabled = !busy) {
                        Text(copyText(copyStrings, "mobile.profile.photo.delete", fallback = "Delete"), color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    TextButton(onClick = { confirmDelete.value = true }, enabled = !busy) {
                        Text(copyText(copyStrings, "mobile.profile.photo.delete", fallback = "Delete"), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(copyText(copyStrings, "mobile.common.cancel", fallback = "Cancel")) }
        },
    )
}

/**
 * The confirm step before deleting the account: the member types DELETE. [onConfirm] returns null
 * when the account is gone, or the message to show.
 */
@Composable
private fun DeleteAccountDialog(
    copyStrings: Map<String, String>,
    onDismiss: () -> Unit,
    onConfirm: suspend () -> String?,
) {
    // The typed text, busy flag and error belong to the dialog. Closing the dialog and opening it
    // again starts them fresh.
    val typed = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(copyText(copyStrings, "mobile.profile.delete.title", fallback = "Delete your account?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.profile.delete.body",
                        mapOf("word" to DELETE_CONFIRMATION),
                        "This removes your profile, photos and plans for good. Type {word} to confirm.",
                    ),
                )
                OutlinedTextField(
                    value = typed.value,
                    onValueChange = { typed.value = it },
                    singleLine = true,
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth().testTag("profile.delete.confirm_text"),
                )
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // A null result clears the error. On success the caller has already closed
                        // the dialog.
                        error.value = onConfirm()
                        busy.value = false
                    }
                },
                enabled = !busy.value && typed.value.trim() == DELETE_CONFIRMATION,
                modifier = Modifier.testTag("profile.delete.confirm"),
            ) {
                // The confirm button is enabled only when the trimmed text equals "DELETE"
                // exactly, case included. " DELETE " enables it and "delete" does not.
                if (busy.value) CircularProgressIndicator(Modifier.padding(end = SponicaSpacing.step1).heightIn(max = 18.dp), strokeWidth = 2.dp)
                Text(copyText(copyStrings, "mobile.profile.delete.confirm", fallback = "Delete for good"), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) {
                Text(copyText(copyStrings, "mobile.common.cancel", fallback = "Cancel"))
            }
        },
    )
}

// ---------------------------------------------------------------------------
// Card editor
// ---------------------------------------------------------------------------

@Composable
private fun EditorField(
    label: String,
    value: String,
    tag: String,
    minLines: Int = 1,
    onChange: (String) -> Unit,
) {
    // A field is single-line only with the default minLines of 1. Every tag gets the
    // "profile.editor." prefix.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = minLines == 1,
        minLines = minLines,
        modifier = Modifier.fillMaxWidth().testTag("profile.editor.$tag"),
    )
}

/**
 * The editor of one form card, working on [draft] (a copy of the form). Save hands the edited copy
 * to [onSave]; Cancel drops it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileCardEditorDialog(
    cardId: String,
    draft: MutableState<ProfileFormState?>,
    copyStrings: Map<String, String>,
    saving: Boolean,
    error: String?,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    profileSyncClient: ProfileSyncClient,
    scope: CoroutineScope,
    onCancel: () -> Unit,
    onSave: (ProfileFormState) -> Unit,
) {
    // Nothing is drawn until the draft exists. The opening effect fills it after the first
    // composition, so the dialog appears one frame later.
    val d = draft.value ?: return
    // Each change starts from the latest draft.value rather than the captured d, so two edits in
    // the same frame both apply. d is only the fallback when the draft has been cleared.
    fun edit(change: (ProfileFormState) -> ProfileFormState) {
        draft.value = change(draft.value ?: d)
    }
    fun t(key: String, fallback: String) = copyText(copyStrings, key, fallback = fallback)
    // The link-reading state is keyed on cardId, so it resets when an editor run moves to another
    // card.
    val readingLinks = remember(cardId) { mutableStateOf(false) }
    val linksNote = remember(cardId) { mutableStateOf<String?>(null) }
    val pageLink = remember(cardId) { mutableStateOf("") }

    // Outside taps cannot cancel while a save is running.
    AlertDialog(
        onDismissRequest = { if (!saving) onCancel() },
        title = { Text(profileEditorTitle(cardId, ::t)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).testTag("profile.editor"),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            ) {
                when (cardId) {
                    "name" -> {
                        // Draft fields keep whatever the member types. Trimming happens in
                        // toSavePayload, so leading and trailing spaces never reach the server.
                        EditorField(t("mobile.profile.first_name", "First name"), d.firstName, "first_name") { v -> edit { it.copy(firstName = v) } }
                        EditorField(t("mobile.profile.last_name", "Last name"), d.lastName, "last_name") { v -> edit { it.copy(lastName = v) } }
                        EditorField(t("mobile.profile.display_name", "Nickname"), d.displayName, "display_name") { v -> edit { it.copy(displayName = v) } }
                    }
                    "intro" -> EditorField(t("mobile.profile.card.intro", "Intro"), d.bio, "bio", minLines = 3) { v -> edit { it.copy(bio = v) } }
                    "location" -> EditorField(t("mobile.profile.card.location", "Where I'm based"), d.locationBase, "location_base") { v -> edit { it.copy(locationBase = v) } }
                    "work" -> {
                        EditorField(t("mobile.profile.job_title", "Job title"), d.jobTitle, "job_title") { v -> edit { it.copy(jobTitle = v) } }
                        EditorField(t("mobile.profile.company", "Company"), d.company, "company") { v -> edit { it.copy(company = v) } }
                    }
                    "nationality" -> EditorField(t("mobile.profile.card.nationality", "Nationality"), d.nationality, "nationality") { v -> edit { it.copy(nationality = v) } }
                    "gender" -> SelectedOptionsEditor(
                        options = GENDER_OPTIONS.map { it.value to catalogOptionLabel(copyStrings, "gender", it.value, it.fallbackLabel) },
                        selected = listOfNotNull(canonicalGenderValue(d.gender).takeIf { it.isNotEmpty() }),
                        maxItems = 1,
                        onChange = { picked -> edit { it.copy(gender = picked.firstOrNull().orEmpty()) } },
                        copyStrings = copyStrings,
                    )
                    "lifestage" -> SelectedOptionsEditor(
                        options = MATCH_LIFE_STAGE_FIELD.options.map {
                            // Option values are turned into strings here and matched against the
                            // stored lifeStage string, so a non-string option value still compares
                            // as text.
                            it.value.toString() to t("mobile.profile.match_style.life_stage.${it.value}", it.fallbackLabel)
                        },
                        selected = listOfNotNull(d.lifeStage.takeIf { it.isNotBlank() }),
                        maxItems = 1,
                        onChange = { picked -> edit { it.copy(lifeStage = picked.firstOrNull().orEmpty()) } },
                        copyStrings = copyStrings,
                    )
                    "languages" -> SelectedOptionsEditor(
                        options = LANGUAGE_OPTIONS.map { it.value to languageDisplayLabel(copyStrings, it.value) },
                        selected = d.languagePreferences.mapNotNull { normalizeCatalogValue(it.language, LANGUAGE_OPTIONS, LANGUAGE_LEGACY) },
                        maxItems = LANGUAGE_OPTIONS.size,
                        onChange = { picked -> edit { it.copy(languagePreferences = picked.map { code -> LanguagePreferenceEntry(code) }) } },
                        copyStrings = copyStrings,
                    )
                    "goals" -> EditorField(t("mobile.profile.card.goals", "What I hope to find"), d.communityGoals, "community_goals", minLines = 2) { v -> edit { it.copy(communityGoals = v) } }
                    "food" -> {
                        // maxItems equals the option count, so the cap is never reached and every
                        // option can be picked.
                        SelectedOptionsEditor(
                            options = DIETARY_OPTIONS.map { it.value to catalogOptionLabel(copyStrings, "dietary", it.value, it.fallbackLabel) },
                            selected = normalizeCatalogValues(d.dietaryPreferences, DIETARY_OPTIONS, DIETARY_LEGACY),
                            maxItems = DIETARY_OPTIONS.size,
                            onChange = { picked -> edit { it.copy(dietaryPreferences = picked) } },
                            copyStrings = copyStrings,
                        )
                        EditorField(t("mobile.profile.dietary_other", "Anything else"), d.dietaryOther, "dietary_other") { v -> edit { it.copy(dietaryOther = v) } }
                    }
                    "allergies" -> {
                        SelectedOptionsEditor(
                            options = ALLERGY_OPTIONS.map { it.value to catalogOptionLabel(copyStrings, "allergy", it.value, it.fallbackLabel) },
                            selected = normalizeCatalogValues(d.allergies, ALLERGY_OPTIONS, ALLERGY_LEGACY),
                            maxItems = ALLERGY_OPTIONS.size,
                            onChange = { picked -> edit { it.copy(allergies = picked) } },
                            copyStrings = copyStrings,
                        )
                        EditorField(t("mobile.profile.allergies_other", "Anything else"), d.allergiesOther, "allergies_other") { v -> edit { it.copy(allergiesOther = v) } }
                    }
                    "musicfitness" -> {
                        EditorField(t("mobile.profile.music", "Music you like"), d.musicalPreferences, "musical_preferences") { v -> edit { it.copy(musicalPreferences = v) } }
                        EditorField(t("mobile.profile.movement", "How you like to move"), d.fitnessPreferences, "fitness_preferences") { v -> edit { it.copy(fitnessPreferences = v) } }
                    }
                    "social" -> {
                        EditorField("Instagram", d.instagram, "instagram") { v -> edit { it.copy(instagram = v) } }
                        EditorField("Facebook", d.facebook, "facebook") { v -> edit { it.copy(facebook = v) } }
                        EditorField("LinkedIn", d.linkedin, "linkedin") { v -> edit { it.copy(linkedin = v) } }
                        EditorField("TikTok", d.tiktok, "tiktok") { v -> edit { it.copy(tiktok = v) } }
                        EditorField("Telegram", d.telegram, "telegram") { v -> edit { it.copy(telegram = v) } }
                        // The page link lives only in this dialog's state and is not part of the
                        // form. It is used just by the link reader below.
                        EditorField(t("mobile.profile.links.page", "A page about you (optional)"), pageLink.value, "page_link") { pageLink.value = it }
                        OutlinedButton(
                            onClick = {
                                readingLinks.value = true
                                linksNote.value = null
                                scope.launch {
                                    // The read starts from the latest draft, and its filled copy
                                    // then becomes the draft. The note explains what happened.
                                    val (note, next) = readProfileLinks(
                                        draft.value ?: d, pageLink.value, authToken, refreshAuthToken, profileSyncClient, copyStrings,
                                    )
                                    draft.value = next
                                    linksNote.value = note
                                    readingLinks.value = false
                                }
                            },
                            enabled = !readingLinks.value && !saving,
                            modifier = Modifier.testTag("profile.editor.read_links"),
                        ) {
                            // The spinner replaces nothing. It is drawn before the label while the
                            // read is running.
                            if (readingLinks.value) CircularProgressIndicator(Modifier.heightIn(max = 18.dp), strokeWidth = 2.dp)
                            Text(t("mobile.profile.links.read", "Fill in from my links"))
                        }
                        linksNote.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    "private" -> {
                        EditorField(t("mobile.profile.phone", "Phone"), d.phone, "phone") { v -> edit { it.copy(phone = v) } }
                        EditorField("WhatsApp", d.whatsapp, "whatsapp") { v -> edit { it.copy(whatsapp = v) } }
                        EditorField(t("mobile.profile.birthday", "Birthday (YYYY-MM-DD)"), d.birthday, "birthday") { v -> edit { it.copy(birthday = v) } }
                    }
                    "signup_intents" -> SelectedOptionsEditor(
                        options = INTENT_OPTIONS.map { it to intentLabel(it) { k, f -> t(k, f) } },
                        selected = d.signupIntents,
                        maxItems = INTENT_OPTIONS.size,
                        onChange = { picked -> edit { it.copy(signupIntents = picked) } },
                        copyStrings = copyStrings,
                    )
                    "interest_areas" -> {
                        // The raw text is kept apart from the parsed list, so commas and spaces
                        // stay in the field while typing. For example, "hiking, , jazz" stores
                        // [hiking, jazz] in the draft.
                        val interestText = remember(cardId) { mutableStateOf(d.interestAreas.joinToString(", ")) }
                        EditorField(
                            t("mobile.profile.interest_areas.prompt", "Things you like doing, in your own words"),
                            interestText.value,
                            "interest_areas",
                            minLines = 2,
                        ) { v ->
                            interestText.value = v
                            edit { it.copy(interestAreas = v.split(',').map(String::trim).filter(String::isNotEmpty)) }
                        }
                    }
                    "event_style", "practical" -> {
                        // event_style uses the enjoy fields and practical uses the logistics
                        // fields. Fields without options are skipped.
                        val fields = if (cardId == "event_style") PROFILE_ENJOY_FIELDS else PROFILE_LOGISTICS_FIELDS
                        fields.filter { it.options.isNotEmpty() }.forEach { field ->
                            Text(t("mobile.profile.match_style.${field.key}", field.fallbackLabel), style = MaterialTheme.typography.labelLarge)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
                                field.options.forEach { option ->
                                    val on = d.activityStyle[field.key]?.toString() == option.value.toString()
                                    FilterChip(
                                        selected = on,
                                        onClick = {
                                            edit {
                                                // Each field holds at most one value. Tapping the
                                                // picked chip removes the key, and tapping another
                                                // replaces it. For example, with size=small, tapping
                                                // "large" gives size=large, and tapping "large"
                                                // again removes size.
                                                it.copy(
                                                    activityStyle = if (on) it.activityStyle - field.key
                                                    else it.activityStyle + (field.key to option.value),
                                                )
                                            }
                                        },
                                        label = { Text(t("mobile.profile.match_style.${field.key}.${option.value}", option.fallbackLabel)) },
                                    )
                                }
                            }
                        }
                    }
                }
                // The error comes from the screen's last failed save and is shown under the fields
                // until the next save attempt clears it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { draft.value?.let(onSave) },
                enabled = !saving,
                modifier = Modifier.testTag("profile.editor.save"),
            ) {
                // The label switches to the saving text while the request runs. The button is
                // disabled for that time.
                Text(if (saving) t("mobile.profile.saving", "Saving\u2026") else t("mobile.profile.save", "Save"))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !saving) { Text(t("mobile.common.cancel", "Cancel")) }
        },
    )
}

/**
 * An id with no case here falls back to the raw card id as its title.
 */
private fun profileEditorTitle(cardId: String, t: (String, String) -> String): String = when (cardId) {
    "name" -> t("mobile.profile.card.name", "Name")
    "intro" -> t("mobile.profile.card.intro", "Intro")
    "location" -> t("mobile.profile.card.location", "Where I'm based")
    "work" -> t("mobile.profile.card.work", "Work")
    "gender" -> t("mobile.profile.card.gender", "Gender")
    "lifestage" -> t("mobile.profile.card.lifestage", "Life stage")
    "nationality" -> t("mobile.profile.card.nationality", "Nationality")
    "languages" -> t("mobile.profile.languages_section", "Languages")
    "goals" -> t("mobile.profile.card.goals", "What I hope to find")
    "food" -> t("mobile.profile.subhead.food", "Food")
    "allergies" -> t("mobile.profile.allergies_section", "Allergies")
    "musicfitness" -> t("mobile.profile.disclosure.music_fitness", "Music and movement")
    "social" -> t("mobile.profile.disclosure.social", "Social accounts")
    "private" -> t("mobile.profile.disclosure.private", "Private details")
    "signup_intents" -> t("mobile.pre_interview.intent_title", "What brings you here?")
    "interest_areas" -> t("mobile.profile.interest_areas", "Interest areas")
    "event_style" -> t("mobile.profile.match_style.event_style_section", "Your event style")
    "practical" -> t("mobile.profile.subhead.logistics", "Size, cost and distance")
    else -> cardId
}

/** A social handle as a link the link reader can open; full links pass through. */
private fun socialLink(network: String, handle: String): String? {
    val h = handle.trim().removePrefix("@")
    if (h.isEmpty()) return null
    if (h.startsWith("http://") || h.startsWith("https://")) return h
    return when (network) {
        "instagram" -> "https://instagram.com/$h"
        "facebook" -> "https://facebook.com/$h"
        "linkedin" -> "https://linkedin.com/in/$h"
        "tiktok" -> "https://tiktok.com/@$h"
        "telegram" -> "https://t.me/$h"
        else -> null
    }
}

/**
 * Reads the member's social links (social-profile-enrich) and an optional page about them
 * (gather-profile-info) together, and fills the fields of [form] that are still empty with what
 * came back. Returns a note for the member and the filled form.
 */
private suspend fun readProfileLinks(
    form: ProfileFormState,
    page: String,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    client: ProfileSyncClient,
    copyStrings: Map<String, String>,
): Pair<String, ProfileFormState> {
    // Only the handles that produced a link are kept, so empty networks add nothing.
    val social = listOfNotNull(
        socialLink("instagram", form.instagram),
        socialLink("facebook", form.facebook),
        socialLink("linkedin", form.linkedin),
        socialLink("tiktok", form.tiktok),
        socialLink("telegram", form.telegram),
    )
    val pages = listOfNotNull(page.trim().takeIf { it.startsWith("http://") || it.startsWith("https://") })
    // With nothing to read, the note is returned with the form unchanged and no request is made.
    if (social.isEmpty() && pages.isEmpty()) {
        return copyText(copyStrings, "mobile.profile.links.none", fallback = "Add a link or handle first.") to form
    }
    // The token may still be null here. It is passed on to readLinks as it is.
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
    // coroutineScope returns only after every child coroutine readLinks starts inside it has
    // finished, so both results are ready on the next line.
    val (suggest, gather) = kotlinx.coroutines.coroutineScope { readLinks(social, token, client, pages) }
    var next = form
    val suggestions = (suggest as? ProfileSyncClient.Result.Ok)?.data?.suggestions
    // Suggestions fill only blank fields. Interests are appended and de-duplicated in first-seen
    // order. For example, [hiking] plus [jazz, hiking] gives [hiking, jazz].
    if (suggestions != null) {
        next = next.copy(
            bio = next.bio.ifBlank { suggestions.bio.orEmpty() },
            jobTitle = next.jobTitle.ifBlank { suggestions.job_title.orEmpty() },
            locationBase = next.locationBase.ifBlank { suggestions.location_base.orEmpty() },
            interestAreas = (next.interestAreas + suggestions.interests.orEmpty().mapNotNull { it.slug }).distinct(),
        )
    }
    // This runs after the suggestions, so a field the suggestions filled is not overwritten. The
    // gathered and reviewable information replace the form's values whenever the reply carries
    // them.
    val gathered = (gather as? ProfileSyncClient.Result.Ok)?.data
    if (gathered != null) {
        val fill = gathered.fill
        next = next.copy(
            bio = next.bio.ifBlank { fill?.bio.orEmpty() },
            jobTitle = next.jobTitle.ifBlank { fill?.job_title.orEmpty() },
            locationBase = next.locationBase.ifBlank { fill?.location_base.orEmpty() },
            nationality = next.nationality.ifBlank { fill?.nationality.orEmpty() },
            interestAreas = (next.interestAreas + fill?.interest_areas.orEmpty()).distinct(),
            gatheredInformation = gathered.gathered_information ?: next.gatheredInformation,
            reviewableInformation = gathered.reviewable_information ?: next.reviewableInformation,
        )
    }
    // Any change to the form outranks errors. For example, one failed request and one that filled
    // the bio still gives the "filled" note. The failure note appears only when nothing changed.
    val note = when {
        next != form -> copyText(copyStrings, "mobile.profile.links.filled", fallback = "We filled in what we found. Check it, then save.")
        suggest is ProfileSyncClient.Result.Error || gather is ProfileSyncClient.Result.Error ->
            copyText(copyStrings, "mobile.profile.links.failed", fallback = "Could not read those links just now.")
        else -> copyText(copyStrings, "mobile.profile.links.nothing", fallback = "Nothing new found in those links.")
    }
    return note to next
}
