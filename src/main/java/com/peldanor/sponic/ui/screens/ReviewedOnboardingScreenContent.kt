/*
 * Shows the reviewed onboarding screen in the language the user picked, and keeps that choice in
 * the private "sponic_backend_session" preferences. The stored choice is read once, and every
 * change is written back. The screen content sits inside ProvideSponicaCopy, which gets the
 * session token, the uid and the stored backend role.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.peldanor.sponic.model.Language

@Composable
internal fun ReviewedOnboardingScreen(
    authToken: String,
    refreshAuthToken: suspend () -> String,
    uid: String,
    onFinish: () -> Unit,
    onSwitchSignup: () -> Unit,
) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("sponic_backend_session", Context.MODE_PRIVATE)
    // remember keeps the choice across recompositions; with nothing stored it starts from English,
    // and a stored name that matches no constant makes enumValueOf throw.
    var languageChoice by remember {
        mutableStateOf(
            normalizeOnboardingLanguage(
                enumValueOf<OnboardingLanguageChoice>(
                    preferences.getString("onboarding_language_choice", null) ?: OnboardingLanguageChoice.English.name
                )
            )
        )
    }
    val onboardingLanguage = when (languageChoice) {
        OnboardingLanguageChoice.Italian -> Language.Italian
        OnboardingLanguageChoice.French -> Language.French
        OnboardingLanguageChoice.English -> Language.English
    }
    // This runs on first composition and again on every change of choice, so the preference always
    // holds the current choice.
    LaunchedEffect(languageChoice) {
        preferences.edit().putString("onboarding_language_choice", languageChoice.name).apply()
    }
    // The text is rebuilt only when the mapped language changes, not on every recomposition.
    val onboardingText = remember(onboardingLanguage) { OnboardingImporterText.forLanguage(onboardingLanguage) }
    // When no role is stored, "Guest" is passed.
    ProvideSponicaCopy(
        preferences,
        authToken,
        refreshAuthToken,
        uid,
        preferences.getString("backend_role", "Guest").orEmpty(),
        SponicaCopySuggestionArea.Onboarding,
    ) {
        // The top-bar callback updates languageChoice, which both persists it and swaps the text;
        // the empty lambdas are no-op callbacks.
        ReviewedOnboardingScreenContent(
            text = onboardingText,
            preferences = preferences,
            actions = readLinksTopBarActions(
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                onboardingLanguageChoice = languageChoice,
                onOnboardingLanguageChoiceChange = { languageChoice = it },
            ),
            language = onboardingLanguage,
            {},
            {},
            {},
            onFinish,
            onSwitchSignup,
            {},
            {},
        )
    }
}
