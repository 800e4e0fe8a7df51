/*
 * Renders the body of a pre-interview onboarding wizard. It picks one of seven branches by the
 * current step: language, first name, birthday, gender, location, intent and the Meet Fern start
 * screen. The caller owns all state as MutableState holders; this composable reads them to draw
 * and writes user input straight back into them, so the caller sees every change on the next
 * recomposition. Step changes happen here in two ways: choosing a district or receiving a GPS
 * district calls setStep to jump to Intent, and the Meet Fern button launches a coroutine that
 * waits for the interview language to settle before continuing. The saving flag disables controls
 * across all steps, and a save error is shown under whichever step is drawn.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.components.SpotkaAppIcon
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.hideKeyboard
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaControlSize
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one [PreInterviewStep] of the onboarding wizard, followed by the save error
 * when there is one. Every value and callback is passed in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.PreInterviewStepContent(
    step: PreInterviewStep,
    topBarActions: SponicaTopBarActions,
    firstName: MutableState<String>,
    dobDay: MutableState<String>,
    dobMonth: MutableState<String>,
    dobYear: MutableState<String>,
    dobIso: String?,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    selectedDistrict: MutableState<String>,
    otherLocation: MutableState<String>,
    districtExpanded: MutableState<Boolean>,
    selectedIntents: MutableState<List<String>>,
    gender: MutableState<String>,
    genderAnswered: MutableState<Boolean>,
    prefs: SharedPreferences,
    copyStrings: Map<String, String>,
    authToken: String,
    profileCompletionUserPrompt: String?,
    profileShouldExtend: Boolean,
    profileCompleteness: Int?,
    saveError: MutableState<String?>,
    stepName: MutableState<String>,
    agentOnboardOpen: MutableState<Boolean>,
    onInterviewLanguageChanged: (Language) -> Unit,
    interviewLanguageSaving: Boolean,
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    onContinue: () -> Unit,
    onPreferAlternate: (() -> Unit)?,
    isTextMode: Boolean,
) {
    // Only the branch matching step is composed, so moving the wizard means changing the step
    // value that the caller passes in; the local values computed inside a branch do not survive a
    // change of step.
    when (step) {
        // The language step stacks the app icon and welcome heading, then the language choices,
        // then the assistant link, with wider step8 spacing between these three groups than inside
        // them.
        PreInterviewStep.Language -> Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step8),
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step4),
            ) {
                SpotkaAppIcon(
                    modifier = Modifier.size(96.dp),
                    cornerRadius = 24.dp,
                )
                OnboardingHeading(
                    title = copyString(copyStrings, "mobile.pre_interview.welcome_title", "Welcome to Spotka"),
                    subtitle = copyString(copyStrings, "mobile.pre_interview.welcome_tagline", "Good plans bring people together."),
                )
            }

            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            ) {
                Text(
                    text = copyString(copyStrings, "mobile.pre_interview.welcome_hint", "Choose your language"),
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                )
                // OnboardingRowList wraps the options in the shared list styling used by the
                // gender and intent steps as well.
                OnboardingRowList {
                    // The highlighted option comes from topBarActions.language.code, so this list
                    // and the top bar always show the same current language instead of keeping a
                    // second copy of it.
                    LanguageOptionsContent(
                        shownLanguage = topBarActions.language.code,
                        onInterviewLanguageChanged = onInterviewLanguageChanged,
                        topBarActions = topBarActions,
                        saving = saving,
                    )
                }
            }
            // The link only sets agentOnboardOpen to true; whatever opens in response reads that
            // flag elsewhere. It is disabled while saving so it cannot start alongside a save.
            AgentOnboardLink(
                label = copyString(copyStrings, "mobile.pre_interview.agent_link", "Let my AI assistant onboard me"),
                enabled = !saving.value,
                onClick = { agentOnboardOpen.value = true },
            )
        }

        PreInterviewStep.Name -> {
            // The title is kept in a val because it serves twice: as the visible heading and as
            // the text field's content description, so a screen reader announces the question when
            // the field is focused.
            val nameTitle = copyString(copyStrings, "mobile.pre_interview.name_title", "What’s your first name?")
            OnboardingHeading(
                title = nameTitle,
            )
            // Every keystroke is written into firstName as typed, with no trimming or length cap
            // here, unlike the free-text location field, which is cut to 120 characters.
            OutlinedTextField(
                value = firstName.value,
                onValueChange = { firstName.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = SponicaControlSize.lgHeight)
                    .semantics { contentDescription = nameTitle }
                    .testTag("onboarding.name.field"),
                textStyle = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                ),
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                singleLine = true,
            )
        }

        // The birthday step splits the date into three digit fields and shows an age warning and a
        // privacy note beneath them.
        PreInterviewStep.Birthday -> {
            OnboardingHeading(
                title = copyString(copyStrings, "mobile.pre_interview.dob_title", "When were you born?"),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                verticalAlignment = Alignment.Top,
            ) {
                // Day field: when the value reaches exactly two characters, focus moves on to the
                // month field. Example: typing "0" keeps focus, and typing "7" gives "07", which
                // has length 2 and moves focus. Whether DobField enforces maxDigits is decided
                // inside DobField.
                DobField(
                    value = dobDay.value,
                    onValueChange = { value ->
                        dobDay.value = value
                        if (value.length == 2) focusManager.moveFocus(FocusDirection.Next)
                    },
                    label = copyString(copyStrings, "mobile.pre_interview.dob_day", "DD"),
                    wheelLabel = copyString(copyStrings, "mobile.pre_interview.wheel_day", "Day"),
                    maxDigits = 2,
                    enabled = !saving.value,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("onboarding.dob.day"),
                )
                // Month field: behaves like the day field, moving focus on to the year field at
                // two characters.
                DobField(
                    value = dobMonth.value,
                    onValueChange = { value ->
                        dobMonth.value = value
                        if (value.length == 2) focusManager.moveFocus(FocusDirection.Next)
                    },
                    label = copyString(copyStrings, "mobile.pre_interview.dob_month", "MM"),
                    wheelLabel = copyString(copyStrings, "mobile.pre_interview.wheel_month", "Month"),
                    maxDigits = 2,
                    enabled = !saving.value,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("onboarding.dob.month"),
                )
                // Year field: it is the last of the three, so at four characters it hides the
                // keyboard through hideKeyboard instead of moving focus. Its weight of 1.6 against
                // 1 and 1 gives it 1.6/3.6, about 44% of the row width after the gaps.
                DobField(
                    value = dobYear.value,
                    onValueChange = { value ->
                        dobYear.value = value
                        if (value.length == 4) hideKeyboard(focusManager, keyboardController)
                    },
                    label = copyString(copyStrings, "mobile.pre_interview.dob_year", "YYYY"),
                    wheelLabel = copyString(copyStrings, "mobile.pre_interview.wheel_year", "Year"),
                    maxDigits = 4,
                    enabled = !saving.value,
                    modifier = Modifier
                        .weight(1.6f)
                        .testTag("onboarding.dob.year"),
                )
            }
            // dobIso is supplied by the caller, and isUnderageBirthday is only called when it is
            // non-null, so a partly filled date shows no warning. The warning is display only;
            // nothing in this branch blocks progress.
            if (dobIso != null && isUnderageBirthday(dobIso)) {
                Text(
                    text = copyString(
                        copyStrings,
                        "mobile.pre_interview.dob_underage",
                        "Spotka is for adults (18+).",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The privacy note is always shown on this step, whether or not a date has been
            // entered.
            OnboardingNote(
                text = copyString(
                    copyStrings,
                    "mobile.pre_interview.dob_privacy",
                    "Other members never see your birthday or age",
                ),
            )
        }

        // The gender step's subtitle explains why the question is asked.
        PreInterviewStep.Gender -> {
            OnboardingHeading(
                title = copyString(copyStrings, "mobile.pre_interview.gender_title", "How do you describe yourself?"),
                subtitle = copyString(
                    copyStrings,
                    "mobile.pre_interview.gender_hint",
                    "This helps Fern suggest groups where you’ll feel comfortable.",
                ),
            )
            // GenderOptionsContent is handed prefs, stepName and saveError along with the gender
            // states, so any persistence or step change on selection happens inside it rather than
            // in this branch.
            OnboardingRowList {
                GenderOptionsContent(
                    copyStrings = copyStrings,
                    gender = gender,
                    genderAnswered = genderAnswered,
                    prefs = prefs,
                    stepName = stepName,
                    saving = saving,
                    saveError = saveError,
                )
            }
            // The notice appears only when gender holds the exact string "prefer_not", so it
            // depends on GenderOptionsContent writing that same value.
            if (gender.value == "prefer_not") {
                Text(
                    text = copyString(
                        copyStrings,
                        "mobile.pre_interview.gender_na_notice",
                        "We will exclude you from women-only and men-only events.",
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SponicaSpacing.controlGap)
                        .testTag("onboarding.gender.prefer_not.notice"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The location step offers district chips in two groups, a not-in-Warsaw option with an
        // optional free-text field, and a GPS button.
        PreInterviewStep.Location -> {
            OnboardingHeading(
                title = copyString(copyStrings, "mobile.pre_interview.district_title", "Where in Warsaw are you?"),
                subtitle = copyString(copyStrings, "mobile.pre_interview.district_hint", "We’ll show you plans nearby."),
            )
            // The free-text location field is shown only while the "__other__" option is selected.
            if (selectedDistrict.value == "__other__") {
                // Input is cut to its first 120 characters on every change; for example, a pasted
                // 150-character text keeps only the first 120.
                OutlinedTextField(
                    value = otherLocation.value,
                    onValueChange = { otherLocation.value = it.take(120) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("onboarding.location.other"),
                    label = {
                        OtherLocationLabel(copyStrings)
                    },
                    singleLine = true,
                )
            }
            // The extra group is open if the user expanded it or if the current selection belongs
            // to it, so a district picked earlier from the extra list stays visible and
            // highlighted even when districtExpanded is false. In that case, tapping More to
            // collapse it has no visible effect until another district is picked.
            val moreOpen = districtExpanded.value || DISTRICT_OPTIONS_MORE.contains(selectedDistrict.value)
            // A real district is stored, the error is cleared and the wizard jumps to Intent at
            // once. The "__other__" sentinel is stored but keeps the user on this step so the
            // free-text field can be filled in.
            val pickDistrict: (String) -> Unit = { district ->
                selectedDistrict.value = district
                saveError.value = null
                if (district != "__other__") {
                    setStep(saveError, stepName, PreInterviewStep.Intent)
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            ) {
                // Both groups wrap onto their own centred rows.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        SponicaSpacing.step2,
                        Alignment.CenterHorizontally,
                    ),
                ) {
                    // Top districts are labelled through districtLabel using the copy map, whereas
                    // the extra districts below use the raw district string as their label.
                    DISTRICT_OPTIONS_TOP.forEach { district: String ->
                        OnboardingChip(
                            label = districtLabel(copyStrings, district),
                            selected = selectedDistrict.value == district,
                            modifier = Modifier,
                            enabled = !saving.value,
                            onClick = { pickDistrict(district) },
                        )
                    }
                    // The More chip looks selected whenever the extra group is open, including
                    // when it is forced open by the selection, but tapping it only flips
                    // districtExpanded.
                    OnboardingChip(
                        label = copyString(copyStrings, "mobile.pre_interview.district_more", "More…"),
                        selected = moreOpen,
                        enabled = !saving.value,
                        modifier = Modifier,
                        onClick = { districtExpanded.value = !districtExpanded.value },
                    )
                }
                if (moreOpen) {
                    // This second row is composed only while the extra group is open, under the
                    // first row.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(
                            SponicaSpacing.step2,
                            Alignment.CenterHorizontally,
                        ),
                    ) {
                        DISTRICT_OPTIONS_MORE.forEach { district: String ->
                            OnboardingChip(
                                label = district,
                                selected = selectedDistrict.value == district,
                                modifier = Modifier,
                                enabled = !saving.value,
                                onClick = { pickDistrict(district) },
                            )
                        }
                    }
                }
            }
            // This chip sits outside both groups and selects "__other__" through pickDistrict,
            // which reveals the text field above and the note below without leaving the step.
            OnboardingChip(
                label = copyString(copyStrings, "mobile.pre_interview.district_not_warsaw", "I’m not in Warsaw"),
                selected = selectedDistrict.value == "__other__",
                modifier = Modifier.testTag("onboarding.location.not_warsaw"),
                enabled = !saving.value,
                onClick = { pickDistrict("__other__") },
            )
            // This note is shown only for the "__other__" sentinel.
            if (selectedDistrict.value == "__other__") {
                OnboardingNote(
                    text = copyString(
                        copyStrings,
                        "mobile.pre_interview.district_not_warsaw_note",
                        "Ideas are Warsaw-only for now. You can still host your own plans and join events people share with you.",
                    ),
                )
            }
            // key discards and recreates ProfileGpsButton's remembered state whenever the access
            // token or the selected district changes, so a new login or a different pick resets
            // the button.
            androidx.compose.runtime.key(authToken, selectedDistrict.value) {
                // onLocation does the same as pickDistrict for a real district: it stores it,
                // clears the error and always jumps to Intent. It has no "__other__" check,
                // because it receives whatever district the button resolves.
                ProfileGpsButton(
                    accessToken = authToken,
                    copyStrings = copyStrings,
                    isBetween = true,
                    onLocation = { district ->
                        selectedDistrict.value = district
                        saveError.value = null
                        setStep(saveError, stepName, PreInterviewStep.Intent)
                    },
                )
            }
        }

        // The intent step is a multi-select list.
        PreInterviewStep.Intent -> {
            OnboardingHeading(
                title = copyString(copyStrings, "mobile.pre_interview.intent_title", "What brings you here?"),
                subtitle = copyString(copyStrings, "mobile.pre_interview.intent_helper", "Pick all that apply."),
            )
            // IntentOptionsContent reads and writes selectedIntents directly. This branch has no
            // control of its own to move on, so advancing from here is not handled in it.
            OnboardingRowList {
                IntentOptionsContent(
                    copyStrings = copyStrings,
                    selectedIntents = selectedIntents,
                    saving = saving,
                )
            }
        }

        // The Meet Fern step either introduces Fern or, for an existing profile that should be
        // extended, continues with a prompt supplied by the caller.
        PreInterviewStep.MeetFern -> {
            FernPortraitWithBadge(
                badge = copyString(copyStrings, "mobile.pre_interview.fern_ai_badge", "AI host"),
                description = copyString(copyStrings, "mobile.pre_interview.fern_ai_label", "Fern, Spotka’s AI host"),
            )

            // A null prompt or one made only of whitespace becomes an empty string after trim and
            // orEmpty.
            val extensionPrompt = profileCompletionUserPrompt?.trim().orEmpty()
            // Continuing needs both the flag and a non-blank prompt. For example,
            // profileShouldExtend true with a prompt of "  " gives false and falls back to the
            // Meet Fern copy.
            val continuing = profileShouldExtend && extensionPrompt.isNotEmpty()

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            ) {
                // The percentage is shown only when continuing and the completeness is between 1
                // and 99, so null, 0 and 100 show nothing. For 45, "{percent}" is replaced to read
                // "Your profile is 45% complete". Copy without the placeholder is shown unchanged.
                val percentLine = profileCompleteness
                    ?.takeIf { continuing && it in 1..99 }
                    ?.let { percent ->
                        copyString(
                            copyStrings,
                            "mobile.pre_interview.profile_percent",
                            "Your profile is {percent}% complete",
                        ).replace("{percent}", percent.toString())
                    }
                // When there is no percentage, the heading follows the portrait directly.
                if (percentLine != null) {
                    OnboardingNote(text = percentLine)
                }
                // The title and subtitle switch together: when continuing, the subtitle is the
                // caller's trimmed prompt instead of the default hint.
                OnboardingHeading(
                    title = if (continuing) {
                        copyString(copyStrings, "mobile.pre_interview.continue_with_fern", "Continue with Fern")
                    } else {
                        copyString(copyStrings, "mobile.pre_interview.meet_fern", "Meet Fern")
                    },
                    subtitle = if (continuing) extensionPrompt else copyString(
                        copyStrings,
                        "mobile.pre_interview.meet_hint",
                        "A short chat, then ideas made just for you.",
                    ),
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                horizontalAlignment = Alignment.Start,
            ) {
                // The tap launches a coroutine in the caller's scope and hands the waiting and the
                // onContinue call to continueAfterLanguageSettled, along with saveError. The
                // button is disabled while saving or while the interview language is still being
                // saved.
                SponicaPrimaryButton(
                    onClick = { scope.launch { saveInterviewLanguage(awaitInterviewLanguageSettled, onContinue, copyStrings, saveError) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = SponicaControlSize.lgHeight)
                        .testTag("onboarding.meet_fern.start"),
                    enabled = !saving.value && !interviewLanguageSaving,
                    shape = SponicShapes.button,
                ) {
                    // The label wording depends on isTextMode.
                    ContinueButtonLabel(isTextMode = isTextMode, copyStrings = copyStrings)
                }
                // The alternate button exists only when a callback is given. Its enabled state
                // checks only saving, not interviewLanguageSaving as the primary button does.
                if (onPreferAlternate != null) {
                    FilledTonalButton(
                        onClick = { onPreferAlternate() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = SponicaControlSize.lgHeight)
                            .testTag("onboarding.meet_fern.alternate"),
                        enabled = !saving.value,
                        shape = SponicShapes.button,
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        ),
                    ) {
                        // This label also follows isTextMode, matching the primary button's mode.
                        AlternateButtonLabel(isTextMode = isTextMode, copyStrings = copyStrings)
                    }
                }
            }
        }
    }

    // The save error is drawn after every step, including the language step, and stays until
    // something clears it, such as pickDistrict or the GPS callback on the location step.
    saveError.value?.let { message ->
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
