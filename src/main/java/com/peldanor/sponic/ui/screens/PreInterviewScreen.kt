/*
 * The pre-interview wizard (Screen.PreInterview): language, first name, birthday, gender, Warsaw
 * district and intent, then the Meet Fern step that starts the interview in voice or text. The
 * screen owns every answer as remembered state, seeded from the answers already cached in prefs,
 * and draws one step at a time through PreInterviewStepContent with OnboardingNavBar below it. The
 * answers go to the server in one `profile-save` when the intent step is done (retried once with a
 * refreshed token on an auth error) and are cached in prefs, so a member who already gave them
 * starts on Meet Fern. The language step's assistant link opens AgentOnboardScreen in place; when
 * the assistant has captured the basics the wizard moves on to Meet Fern as well.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.SharedPreferences
import android.location.Geocoder
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.peldanor.sponic.location.LocationTracker
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ProfileHeadline
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.model.ProfileQuestionGaps
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Prefs key of the wizard step the member last stood on. */
private const val PRE_INTERVIEW_STEP_KEY = "pre_interview_step"

/**
 * Prefs key holding the email of the account whose basics are stored on the server, so that
 * account's wizard opens on Meet Fern and another account's does not.
 */
internal const val PRE_INTERVIEW_BASICS_CAPTURED_KEY = "pre_interview_basics_captured"

/** Entry point of the `agent-onboarding` route: the wizard opens on the AI-assistant setup. */
const val AGENT_ONBOARDING_ENTRY_POINT = "agent-onboarding"

/** Prefs key of the member's intents, comma separated. */
private const val PRE_INTERVIEW_INTENTS_KEY = "profile_signup_intents"

/** The districts shown first, labelled through the copy map. */
internal val DISTRICT_OPTIONS_TOP: List<String> = listOf(
    "Mokotów", "Śródmieście", "Wola", "Praga-Północ", "Żoliborz", "Ochota", "Ursynów", "Bemowo",
)

/** The remaining Warsaw districts, shown under More. */
internal val DISTRICT_OPTIONS_MORE: List<String> =
    ProfileHeadline.WARSAW_DISTRICTS.filter { it !in DISTRICT_OPTIONS_TOP }

/** Intent values stored in `signup_intents`, in display order. */
internal val INTENT_OPTIONS: List<String> = listOf("meet_people", "join_plans", "host_plans", "explore_city")

/** Gender choices of the wizard; "prefer_not" keeps the member out of single-gender events. */
internal val WIZARD_GENDER_OPTIONS: List<WizardGenderOption> = listOf(
    WizardGenderOption(label = "Woman", value = "female"),
    WizardGenderOption(label = "Man", value = "male"),
    WizardGenderOption(label = "Non-binary", value = "non_binary"),
    WizardGenderOption(label = "Prefer not to say", value = "prefer_not"),
)

/**
 * The pre-interview wizard. [nextMode] is the interview mode the member starts in ("voice" or
 * "text"); [onContinue] receives the mode actually chosen on the Meet Fern step.
 * [awaitInterviewLanguageSettled] waits for a pending interview-language save before the interview
 * starts.
 */
@Composable
fun PreInterviewScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    nextMode: String,
    entryPoint: String?,
    interviewLanguage: Language,
    interviewLanguageSaving: Boolean,
    onInterviewLanguageChanged: (Language) -> Unit,
    profileCompleteness: MutableState<Int?>,
    profileShouldExtend: MutableState<Boolean>,
    profileCompletionUserPrompt: MutableState<String?>,
    onContinue: (String) -> Unit,
    onBack: () -> Unit,
    awaitInterviewLanguageSettled: suspend () -> Boolean = { !interviewLanguageSaving },
    profileSyncClient: ProfileSyncClient = remember { ProfileSyncClient() },
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val storedBirthday = remember { prefs.getString(ProfileKeys.PROFILE_BIRTHDAY, null).orEmpty() }
    val firstName = remember { mutableStateOf(prefs.getString(ProfileKeys.PROFILE_FIRST_NAME, null).orEmpty()) }
    val dobYear = remember { mutableStateOf(storedBirthday.split('-').getOrNull(0).orEmpty()) }
    val dobMonth = remember { mutableStateOf(storedBirthday.split('-').getOrNull(1).orEmpty()) }
    val dobDay = remember { mutableStateOf(storedBirthday.split('-').getOrNull(2).orEmpty()) }
    val gender = remember { mutableStateOf(prefs.getString(ProfileKeys.PROFILE_GENDER, null).orEmpty()) }
    val genderAnswered = remember { mutableStateOf(gender.value.isNotBlank()) }
    val storedLocation = remember { prefs.getString(ProfileKeys.PROFILE_LOCATION_BASE, null).orEmpty() }
    val selectedDistrict = remember {
        mutableStateOf(
            ProfileHeadline.publicDistrict(storedLocation).ifEmpty { if (storedLocation.isNotBlank()) "__other__" else "" },
        )
    }
    val otherLocation = remember {
        mutableStateOf(if (selectedDistrict.value == "__other__") storedLocation else "")
    }
    val districtExpanded = remember { mutableStateOf(false) }
    val selectedIntents = remember {
        mutableStateOf(
            prefs.getString(PRE_INTERVIEW_INTENTS_KEY, null).orEmpty().split(',').filter { it in INTENT_OPTIONS },
        )
    }
    val saveError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // The agent-onboarding route opens the wizard with the assistant setup already showing.
    val agentOnboardOpen = remember { mutableStateOf(entryPoint == AGENT_ONBOARDING_ENTRY_POINT) }
    var agentPasteText by remember { mutableStateOf<String?>(null) }
    // A member whose basics are stored starts on Meet Fern; otherwise where they left off.
    val stepName = remember {
        mutableStateOf(
            if (basicsCapturedForCurrentAccount(prefs)) {
                PreInterviewStep.MeetFern.name
            } else {
                prefs.getString(PRE_INTERVIEW_STEP_KEY, null)
                    ?.takeIf { name -> PreInterviewStep.entries.any { it.name == name } }
                    ?: PreInterviewStep.Language.name
            },
        )
    }
    val step = PreInterviewStep.valueOf(stepName.value)
    val dobIso = birthdayIso(dobDay.value, dobMonth.value, dobYear.value)

    if (agentOnboardOpen.value) {
        AgentOnboardScreen(
            authToken = authToken,
            ownerEmail = prefs.getString(ProfileKeys.USER_EMAIL, null),
            copyStrings = copyStrings,
            pasteText = agentPasteText,
            onPasteTextCreated = { agentPasteText = it },
            refreshAuthToken = refreshAuthToken,
            prefs = prefs,
            onFinished = {
                agentOnboardOpen.value = false
                setStep(saveError, stepName, PreInterviewStep.MeetFern)
            },
            onBack = { agentOnboardOpen.value = false },
        )
        BackHandler { agentOnboardOpen.value = false }
        return
    }

    val order = PreInterviewStep.entries
    val previous = order.getOrNull(order.indexOf(step) - 1)
    val goBack: () -> Unit = {
        if (previous != null) setStep(saveError, stepName, previous) else onBack()
    }
    BackHandler(enabled = previous != null && !saving.value) { goBack() }

    val saveAnswers: () -> Unit = saveAnswers@{
        if (saving.value) return@saveAnswers
        saving.value = true
        saveError.value = null
        val location = if (selectedDistrict.value == "__other__") {
            otherLocation.value.trim()
        } else {
            "${selectedDistrict.value}, Warszawa"
        }
        val payload = mapOf<String, Any>(
            "first_name" to firstName.value.trim(),
            "birthday" to dobIso.orEmpty(),
            "gender" to gender.value,
            "location_base" to location,
            "signup_intents" to selectedIntents.value,
            "interview_language" to interviewLanguage.code,
        )
        scope.launch {
            try {
                var token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
                var result: ProfileSyncClient.Result<ProfileSyncClient.SaveResponse>? =
                    token?.let { profileSyncClient.saveProfile(it, payload) }
                if (result is ProfileSyncClient.Result.Error &&
                    (result.statusCode == 401 || result.errorCode == "invalid_token")
                ) {
                    token = refreshAuthToken()?.takeIf { it.isNotBlank() }
                    if (token != null) result = profileSyncClient.saveProfile(token, payload)
                }
                if (result is ProfileSyncClient.Result.Ok) {
                    prefs.edit()
                        .putString(ProfileKeys.PROFILE_FIRST_NAME, firstName.value.trim())
                        .putString(ProfileKeys.PROFILE_BIRTHDAY, dobIso.orEmpty())
                        .putString(ProfileKeys.PROFILE_GENDER, gender.value)
                        .putString(ProfileKeys.PROFILE_LOCATION_BASE, location)
                        .putString(PRE_INTERVIEW_INTENTS_KEY, selectedIntents.value.joinToString(","))
                        .putString(PRE_INTERVIEW_BASICS_CAPTURED_KEY, prefs.getString(ProfileKeys.USER_EMAIL, null).orEmpty())
                        .apply()
                    setStep(saveError, stepName, PreInterviewStep.MeetFern)
                } else {
                    saveError.value = copyString(
                        copyStrings,
                        "mobile.pre_interview.save_failed",
                        "Couldn't save your answers — check your connection and try again.",
                    )
                }
            } finally {
                saving.value = false
            }
        }
    }

    val alternateMode = if (nextMode == "text") "voice" else "text"
    Column(modifier = Modifier.fillMaxSize().testTag(OnboardingTestTags.step(step))) {
        if (step in PreInterviewStep.QUESTION_STEPS) {
            val index = PreInterviewStep.QUESTION_STEPS.indexOf(step) + 1
            OnboardingProgressBar(
                percent = index * 100f / PreInterviewStep.QUESTION_STEPS.size,
                modifier = Modifier.padding(
                    horizontal = SponicaSpacing.screenPadding,
                    vertical = SponicaSpacing.step3,
                ),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SponicaSpacing.screenPadding, vertical = SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step6),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PreInterviewStepContent(
                step = step,
                topBarActions = topBarActions,
                firstName = firstName,
                dobDay = dobDay,
                dobMonth = dobMonth,
                dobYear = dobYear,
                dobIso = dobIso,
                focusManager = focusManager,
                keyboardController = keyboardController,
                selectedDistrict = selectedDistrict,
                otherLocation = otherLocation,
                districtExpanded = districtExpanded,
                selectedIntents = selectedIntents,
                gender = gender,
                genderAnswered = genderAnswered,
                prefs = prefs,
                copyStrings = copyStrings,
                authToken = authToken.orEmpty(),
                profileCompletionUserPrompt = profileCompletionUserPrompt.value,
                profileShouldExtend = profileShouldExtend.value,
                profileCompleteness = profileCompleteness.value,
                saveError = saveError,
                stepName = stepName,
                agentOnboardOpen = agentOnboardOpen,
                // Once the pick's save settles, a failure (rolled back) shows on this step.
                onInterviewLanguageChanged = { lang ->
                    onInterviewLanguageChanged(lang)
                    scope.launch { saveInterviewLanguage(awaitInterviewLanguageSettled, { saveError.value = null }, copyStrings, saveError) }
                },
                interviewLanguageSaving = interviewLanguageSaving,
                awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
                scope = scope,
                saving = saving,
                onContinue = { onContinue(nextMode) },
                onPreferAlternate = { onContinue(alternateMode) },
                isTextMode = nextMode == "text",
            )
        }
        val backLabel = copyString(copyStrings, "mobile.pre_interview.back", "Back")
        val nextLabel = copyString(copyStrings, "mobile.pre_interview.continue", "Continue")
        val back = previous?.let {
            OnboardingNavButton(
                label = backLabel,
                testTag = backTag(step),
                enabled = !saving.value,
                onClick = goBack,
            )
        }
        val next = when (step) {
            PreInterviewStep.Language -> OnboardingNavButton(
                label = nextLabel,
                testTag = OnboardingTestTags.LANGUAGE_CONTINUE,
                enabled = !saving.value,
                onClick = { setStep(saveError, stepName, PreInterviewStep.Name) },
            )
            PreInterviewStep.Name -> OnboardingNavButton(
                label = nextLabel,
                testTag = OnboardingTestTags.NAME_CONTINUE,
                enabled = firstName.value.isNotBlank(),
                onClick = { setStep(saveError, stepName, PreInterviewStep.Birthday) },
            )
            PreInterviewStep.Birthday -> OnboardingNavButton(
                label = nextLabel,
                testTag = OnboardingTestTags.DOB_CONTINUE,
                enabled = dobIso != null && !isUnderageBirthday(dobIso),
                onClick = { setStep(saveError, stepName, PreInterviewStep.Gender) },
            )
            PreInterviewStep.Gender -> OnboardingNavButton(
                label = nextLabel,
                testTag = OnboardingTestTags.GENDER_CONTINUE,
                enabled = genderAnswered.value && gender.value.isNotBlank(),
                onClick = { setStep(saveError, stepName, PreInterviewStep.Location) },
            )
            PreInterviewStep.Location -> OnboardingNavButton(
                label = nextLabel,
                testTag = OnboardingTestTags.LOCATION_CONTINUE,
                enabled = selectedDistrict.value.isNotBlank() &&
                    (selectedDistrict.value != "__other__" || otherLocation.value.isNotBlank()),
                onClick = { setStep(saveError, stepName, PreInterviewStep.Intent) },
            )
            PreInterviewStep.Intent -> OnboardingNavButton(
                label = nextLabel,
                testTag = OnboardingTestTags.INTENT_CONTINUE,
                enabled = selectedIntents.value.isNotEmpty(),
                busy = saving.value,
                onClick = saveAnswers,
            )
            PreInterviewStep.MeetFern -> null
        }
        OnboardingNavBar(back = back, next = next)
    }
    // Remembers the step so a member who leaves mid-wizard comes back to it.
    androidx.compose.runtime.LaunchedEffect(step) {
        prefs.edit().putString(PRE_INTERVIEW_STEP_KEY, step.name).apply()
    }
}

/** Test tag of the back button on [step]. */
private fun backTag(step: PreInterviewStep): String = when (step) {
    PreInterviewStep.Name -> OnboardingTestTags.NAME_BACK
    PreInterviewStep.Birthday -> OnboardingTestTags.DOB_BACK
    PreInterviewStep.Gender -> OnboardingTestTags.GENDER_BACK
    PreInterviewStep.Location -> OnboardingTestTags.LOCATION_BACK
    PreInterviewStep.Intent -> OnboardingTestTags.INTENT_BACK
    PreInterviewStep.MeetFern -> OnboardingTestTags.MEET_FERN_BACK
    PreInterviewStep.Language -> "onboarding.language.back"
}

/** Moves the wizard to [step]; a save error belongs to the step it was shown on. */
internal fun setStep(
    saveError: MutableState<String?>,
    stepName: MutableState<String>,
    step: PreInterviewStep,
) {
    saveError.value = null
    stepName.value = step.name
}

/** The ISO date (yyyy-MM-dd) of a complete, real birthday, or null while it is incomplete. */
internal fun birthdayIso(day: String, month: String, year: String): String? {
    if (day.isEmpty() || month.isEmpty() || year.length != 4) return null
    return try {
        LocalDate.of(year.toInt(), month.toInt(), day.toInt()).toString()
    } catch (_: Exception) {
        null
    }
}

/** True when the member born on [dobIso] is younger than 18 today. */
internal fun isUnderageBirthday(dobIso: String): Boolean = try {
    Period.between(LocalDate.parse(dobIso), LocalDate.now()).years < 18
} catch (_: DateTimeParseException) {
    false
}

/** Label of a district chip: the copy for its catalog code, else the district name itself. */
internal fun districtLabel(copyStrings: Map<String, String>, district: String): String {
    val code = ProfileQuestionGaps.districtForHome(district)
    return if (code.isEmpty()) district else copyString(copyStrings, "mobile.pre_interview.district.$code", district)
}

/** Label of an intent option through [t] (copy key, fallback). */
internal fun intentLabel(intent: String, t: (String, String) -> String): String = when (intent) {
    "meet_people" -> t("mobile.pre_interview.intent.meet_people", "Meet new people")
    "join_plans" -> t("mobile.pre_interview.intent.join_plans", "Join plans near me")
    "host_plans" -> t("mobile.pre_interview.intent.host_plans", "Host my own plans")
    "explore_city" -> t("mobile.pre_interview.intent.explore_city", "Discover things to do")
    else -> intent
}

/** One row per UI language; picking one switches the app and the interview language. */
@Composable
internal fun ColumnScope.LanguageOptionsContent(
    shownLanguage: String,
    onInterviewLanguageChanged: (Language) -> Unit,
    topBarActions: SponicaTopBarActions,
    saving: MutableState<Boolean>,
) {
    Language.UI_LOCALES.forEach { language ->
        OnboardingChoiceRow(
            label = language.name,
            selected = language.code == shownLanguage,
            enabled = !saving.value,
            testTag = OnboardingTestTags.language(language.code),
            leading = Language.flag(language.code),
            onClick = {
                topBarActions.onLanguageChanged(language)
                Language.INTERVIEW_LOCALES.firstOrNull { it.code == language.code }?.let(onInterviewLanguageChanged)
            },
        )
    }
}

/**
 * One row per gender choice. A pick is cached in prefs and moves on to the location step, so a
 * single tap answers the question.
 */
@Composable
internal fun ColumnScope.GenderOptionsContent(
    copyStrings: Map<String, String>,
    gender: MutableState<String>,
    genderAnswered: MutableState<Boolean>,
    prefs: SharedPreferences,
    stepName: MutableState<String>,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    WIZARD_GENDER_OPTIONS.forEach { option ->
        val value = option.value ?: return@forEach
        OnboardingChoiceRow(
            label = copyString(copyStrings, "mobile.pre_interview.gender.$value", option.label),
            selected = genderAnswered.value && gender.value == value,
            enabled = !saving.value && !option.unavailable,
            testTag = OnboardingTestTags.genderOption(value),
            onClick = {
                gender.value = value
                genderAnswered.value = true
                prefs.edit().putString(ProfileKeys.PROFILE_GENDER, value).apply()
                setStep(saveError, stepName, PreInterviewStep.Location)
            },
        )
    }
}

/** One part of the birthday: a digits-only field of at most [maxDigits] digits. */
@Composable
internal fun DobField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    wheelLabel: String,
    maxDigits: Int,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(maxDigits)) },
        modifier = modifier.semantics { contentDescription = wheelLabel },
        enabled = enabled,
        placeholder = { Text(label, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) },
        textStyle = MaterialTheme.typography.titleLarge.copy(textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Label of the free-text location field shown for "I'm not in Warsaw". */
@Composable
internal fun OtherLocationLabel(copyStrings: Map<String, String>) {
    Text(copyString(copyStrings, "mobile.pre_interview.district_other_label", "Where are you based? (optional)"))
}

/** Label of the Meet Fern start button, naming the mode the interview starts in. */
@Composable
internal fun ContinueButtonLabel(isTextMode: Boolean, copyStrings: Map<String, String>) {
    Text(
        if (isTextMode) {
            copyString(copyStrings, "mobile.pre_interview.start_text", "Chat with Fern")
        } else {
            copyString(copyStrings, "mobile.pre_interview.start_voice", "Talk to Fern")
        },
    )
}

/** Label of the Meet Fern alternate button, naming the other mode. */
@Composable
internal fun AlternateButtonLabel(isTextMode: Boolean, copyStrings: Map<String, String>) {
    Text(
        if (isTextMode) {
            copyString(copyStrings, "mobile.pre_interview.prefer_voice", "I’d rather talk")
        } else {
            copyString(copyStrings, "mobile.pre_interview.prefer_text", "I’d rather type")
        },
    )
}

/**
 * "Use my location": asks for location permission, takes one fix and resolves it to a Warsaw
 * district through the platform geocoder, then reports the district through [onLocation]. A fix
 * outside Warsaw or a failure shows a short note instead. [isBetween] draws the button between
 * the chips and the next step, full width. [accessToken] is the session the answer belongs to;
 * the caller keys this button on it.
 */
@Composable
internal fun ProfileGpsButton(
    accessToken: String,
    copyStrings: Map<String, String>,
    isBetween: Boolean,
    onLocation: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var locating by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val notFound = copyString(
        copyStrings,
        "mobile.pre_interview.gps_not_found",
        "We couldn’t match your location to a Warsaw district. Pick one above.",
    )
    val locate: () -> Unit = {
        locating = true
        note = null
        scope.launch {
            val district = try {
                val fix = LocationTracker(context).currentPosition()
                withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    val places = Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 3).orEmpty()
                    places.asSequence()
                        .flatMap { sequenceOf(it.subLocality, it.subAdminArea, it.locality) }
                        .filterNotNull()
                        .map { ProfileHeadline.publicDistrict(it) }
                        .firstOrNull { it.isNotEmpty() }
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException && e !is kotlinx.coroutines.TimeoutCancellationException) throw e
                null
            }
            locating = false
            if (district != null) onLocation(district) else note = notFound
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) locate() else note = notFound
    }
    Column(
        modifier = if (isBetween) Modifier.fillMaxWidth() else Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        OutlinedButton(
            onClick = {
                if (LocationTracker(context).hasPermission()) {
                    locate()
                } else {
                    permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                }
            },
            enabled = !locating && accessToken.isNotBlank(),
            shape = SponicShapes.button,
            modifier = (if (isBetween) Modifier.fillMaxWidth() else Modifier).testTag("onboarding.location.gps"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                if (locating) {
                    CircularProgressIndicator(modifier = Modifier.size(SponicaIconSize.small), strokeWidth = SponicaSpacing.step1 / 2)
                } else {
                    Icon(Icons.Filled.MyLocation, contentDescription = null, modifier = Modifier.size(SponicaIconSize.small))
                }
                Text(copyString(copyStrings, "mobile.pre_interview.gps", "Use my location"))
            }
        }
        note?.let { OnboardingNote(text = it) }
    }
}

/**
 * True when the server profile holds every basic the wizard asks for: first name, birthday,
 * gender, location and at least one intent.
 */
internal fun serverProfileBasicsCaptured(profile: ProfileSyncClient.ServerProfile): Boolean =
    !profile.first_name.isNullOrBlank() &&
        !profile.birthday.isNullOrBlank() &&
        !profile.gender.isNullOrBlank() &&
        !profile.location_base.isNullOrBlank() &&
        !profile.signup_intents.isNullOrEmpty()

/** Caches the server's basics in prefs and marks them captured, so the wizard opens on Meet Fern. */
internal fun cacheServerBasicsAsCaptured(prefs: SharedPreferences, profile: ProfileSyncClient.ServerProfile) {
    prefs.edit()
        .putString(ProfileKeys.PROFILE_FIRST_NAME, profile.first_name.orEmpty())
        .putString(ProfileKeys.PROFILE_BIRTHDAY, profile.birthday.orEmpty())
        .putString(ProfileKeys.PROFILE_GENDER, profile.gender.orEmpty())
        .putString(ProfileKeys.PROFILE_LOCATION_BASE, profile.location_base.orEmpty())
        .putString(PRE_INTERVIEW_INTENTS_KEY, profile.signup_intents.orEmpty().joinToString(","))
        .putString(PRE_INTERVIEW_BASICS_CAPTURED_KEY, prefs.getString(ProfileKeys.USER_EMAIL, null).orEmpty())
        .apply()
}

/** True when the signed-in account's basics were stored by the wizard or the assistant. */
internal fun basicsCapturedForCurrentAccount(prefs: SharedPreferences): Boolean {
    val capturedFor = prefs.getString(PRE_INTERVIEW_BASICS_CAPTURED_KEY, null) ?: return false
    return capturedFor == prefs.getString(ProfileKeys.USER_EMAIL, null).orEmpty()
}
