/*
 * The Settings destination: one scrolling column of cards for the account (login methods, set or
 * change password, delete account), the audio input, the interview language, the developer
 * switches and the about card. The screen owns only transient UI state: the auth-user lookup,
 * the password dialog's fields, the backend picker's selection and the edited subtitle URL.
 * Everything that outlives the screen goes through the caller: audio settings and the server URL
 * through their callbacks, the password through onSetPassword, the debug switches through the
 * shared MutableState holders plus their preference keys, and debug mode also into the profile
 * (profile-save). Every string comes from copyStrings through settingsScreenText with an English
 * fallback.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.peldanor.sponic.SponicaBackendEnvironment
import com.peldanor.sponic.SponicaEnvironment
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.audioDeviceDisplayName
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Preference keys of the developer switches (read at start-up by MainActivity). */
private const val PREF_DEBUG_MODE = "debug_mode"
/**
 * Two toggles write this key. The debug-mode toggle stores `enabled && remoteDiagnosticsEnabled`,
 * so it is false whenever debug is off. The remote-diagnostics toggle stores its switch value
 * directly. Both writers must keep using this same constant.
 */
private const val PREF_REMOTE_DIAGNOSTICS = "remote_diagnostics_enabled"
/**
 * Only the show-interview-prompt toggle writes this key. Turning debug mode off disables that
 * switch but leaves the stored value as it was.
 */
private const val PREF_SHOW_INTERVIEW_PROMPT = "debug_show_interview_prompt"

/** Shortest password the account-password function accepts. */
private const val MIN_PASSWORD_LENGTH = 8

/**
 * Screen-side copy lookup used by the settings panels: the string under [key] with [vars] filled
 * in, or [fallback].
 */
internal fun translate(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
    vars: Map<String, String> = emptyMap(),
): String = copyText(copyStrings, key, vars, fallback)

/** Settings copy lookup: the string stored under [key], or [fallback]. */
internal fun settingsScreenText(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)

/**
 * [onSetPassword] returns null when the password was saved and a message otherwise; a null
 * callback disables the password button. [onOpenDeleteAccount] leads to the profile's delete
 * step, which asks for confirmation there. The developer card shows for staff and for anyone
 * with debug mode already on, so it can be switched off again.
 */
@Composable
fun SettingsScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    userEmail: String,
    isStaff: Boolean,
    devices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
    onDeviceSelected: (AudioDevice?) -> Unit,
    audioSettings: AudioSettings,
    onAudioSettingsChanged: (AudioSettings) -> Unit,
    serverUrl: String,
    onServerUrlChanged: (String) -> Unit,
    debugMode: MutableState<Boolean>,
    remoteDiagnosticsEnabled: MutableState<Boolean>,
    showInterviewPrompt: MutableState<Boolean>,
    interviewLanguage: Language,
    onInterviewLanguageChanged: (Language) -> Unit,
    onSetPassword: (suspend (String) -> String?)?,
    onRedoInterview: () -> Unit,
    onOpenDeleteAccount: () -> Unit,
    onBack: () -> Unit,
) {
    // The context serves two lookups: the backend environment (current and select) and the
    // login_history preferences read below.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val focusManager = LocalFocusManager.current
    // Launches for the password save, the snackbars and the profile save run in this
    // composition-bound scope. They are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Both clients are remembered, so recompositions reuse one instance for as long as the screen
    // stays composed.
    val sessionClient = remember { SupabaseSessionClient() }
    val profileSyncClient = remember { ProfileSyncClient() }

    // authUser stays null while loading and after a failed lookup. authUserLoaded tells "still
    // loading" apart from "finished with no user".
    val authUser = remember { mutableStateOf<SupabaseSessionClient.AuthUser?>(null) }
    val authUserLoaded = remember { mutableStateOf(false) }
    // The draft fields live here rather than inside the dialog, so text typed before Cancel is
    // still there when the dialog is reopened. Only a successful save clears them.
    val passwordDraft = remember { mutableStateOf("") }
    val passwordConfirm = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val showPassword = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val passwordSaving = remember { mutableStateOf(false) }
    // This is read once from the current environment. Dismissing the picker does not reset it, so
    // an unconfirmed choice is still preselected the next time the picker opens.
    val pickerBackend = remember { mutableStateOf(SponicaBackendEnvironment.current(context)) }
    val showBackendPicker = remember { mutableStateOf(false) }
    // The state is keyed on serverUrl. When the caller passes a new URL, the edit state restarts
    // from it and any unsaved text in the field is dropped.
    val editedServerUrl = remember(serverUrl) { mutableStateOf(serverUrl) }
    // The preference is read once per entry into composition. It is null when nothing was recorded
    // under LAST_LOGIN_METHOD_KEY.
    val lastLoginMethod = remember {
        context.getSharedPreferences("login_history", android.content.Context.MODE_PRIVATE)
            .getString(LAST_LOGIN_METHOD_KEY, null)
    }

    // The login methods come from the auth user; one refresh is tried when the token is stale.
    // The list leaves its loading line whatever the outcome.
    LaunchedEffect(authToken) {
        val token = authToken
        // With no usable token there is nothing to fetch. The loaded flag is still set, so the
        // account card leaves its loading state with authUser null.
        if (token.isNullOrBlank()) {
            authUserLoaded.value = true
            return@LaunchedEffect
        }
        var result = sessionClient.fetchUser(token)
        // Only a 401 triggers a refresh, and only once. Any other error goes straight to the null
        // result below.
        if (result is SupabaseSessionClient.UserResult.Error && result.statusCode == 401) {
            // If the refresh yields null, the original 401 result is kept. If the retry fails as
            // well, its error replaces it. Either way no user is set.
            refreshAuthToken()?.let { result = sessionClient.fetchUser(it) }
        }
        // Any non-Ok result maps to null. hasPassword then falls back entirely to the last login
        // method.
        authUser.value = (result as? SupabaseSessionClient.UserResult.Ok)?.user
        authUserLoaded.value = true
    }

    // Suppose the lookup failed but the last login was "password": the result is true. Suppose the
    // user loaded with hasPassword false and the last login used another method: the result is
    // false. This choice picks the dialog title between Change and Set.
    val hasPassword = authUser.value?.hasPassword == true || lastLoginMethod == "password"

    // The dialog is composed outside the Scaffold whenever the flag is true. The account card
    // receives that flag's holder.
    if (showPasswordDialog.value) {
        PasswordDialog(
            copyStrings = copyStrings,
            hasPassword = hasPassword,
            draft = passwordDraft,
            confirm = passwordConfirm,
            error = passwordError,
            showPassword = showPassword,
            saving = passwordSaving.value,
            onDismiss = { if (!passwordSaving.value) showPasswordDialog.value = false },
            onSave = save@{
                // The draft is read once. The coroutine below then sends exactly the value that
                // was validated, even if the field changes during the call.
                val draft = passwordDraft.value
                // The checks run in order. A 5-character draft reports "too short" even when the
                // confirmation differs. An 8-character draft with a different confirmation reports
                // the mismatch.
                passwordError.value = when {
                    draft.length < MIN_PASSWORD_LENGTH ->
                        settingsScreenText(copyStrings, "mobile.settings.account.password_too_short", "Use at least 8 characters.")
                    draft != passwordConfirm.value ->
                        settingsScreenText(copyStrings, "mobile.settings.account.password_mismatch", "The passwords do not match.")
                    else -> null
                }
                if (passwordError.value != null) return@save
                // With no callback, validation still runs but nothing is saved and the dialog
                // stays open.
                val setPassword = onSetPassword ?: return@save
                // The flag is set before launching. Fields and buttons disable at once, and
                // onDismiss refuses to close the dialog while the call is running.
                passwordSaving.value = true
                scope.launch {
                    // A null result means saved. Any string is the message to show.
                    val failure = setPassword(draft)
                    // The flag is cleared on both outcomes, so after a failure the user can edit
                    // and retry.
                    passwordSaving.value = false
                    if (failure == null) {
                        // On success the fields are emptied, so a reopened dialog starts blank.
                        // hasPassword is then set locally, so the title switches to Change
                        // password without a refetch. If authUser is null it stays null, and the
                        // title depends on the last login method.
                        showPasswordDialog.value = false
                        passwordDraft.value = ""
                        passwordConfirm.value = ""
                        authUser.value = authUser.value?.copy(hasPassword = true)
                        // showSnackbar suspends until the message goes away. Putting it last keeps
                        // it from delaying the state changes above.
                        snackbarHostState.showSnackbar(
                            settingsScreenText(copyStrings, "mobile.settings.account.password_saved", "Password saved"),
                        )
                    } else {
                        // The backend's message appears in the dialog's error line, and both
                        // fields keep their text.
                        passwordError.value = failure
                    }
                }
            },
        )
    }

    if (showBackendPicker.value) {
        // The picker writes straight into pickerBackend. onConfirm reads that holder after hiding
        // the dialog.
        BackendPickerDialog(
            copyStrings = copyStrings,
            selected = pickerBackend,
            onDismiss = { showBackendPicker.value = false },
            onConfirm = {
                showBackendPicker.value = false
                val target = pickerBackend.value
                if (target != SponicaBackendEnvironment.current(context) &&
                    SponicaBackendEnvironment.select(context, target)
                ) {
                    // The snackbar only shows when the target differs from the current backend and
                    // select reports success. Picking the backend already in use closes the dialog
                    // with no select call and no message.
                    scope.launch {
                        // {backend} is filled with the target's badgeLabel.
                        snackbarHostState.showSnackbar(
                            copyText(
                                copyStrings,
                                "mobile.settings.backend.switched",
                                mapOf("backend" to target.badgeLabel),
                                "Backend set to {backend}. Restart the app to sign in there.",
                            ),
                        )
                    }
                }
            },
        )
    }

    // The snackbar host here serves every snackbar on the screen, including those launched from
    // the password save and the about card.
    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = settingsScreenText(copyStrings, "mobile.settings.title", "Settings"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = settingsScreenText(copyStrings, "mobile.common.back", "Back"),
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(SponicaSpacing.step4)
                .testTag("settings.screen"),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            SettingsSectionTitle(settingsScreenText(copyStrings, "mobile.settings.section.account", "Account"))
            Card(modifier = Modifier.fillMaxWidth()) {
                // The builder returns content that is invoked with the Card's ColumnScope. It gets
                // the same state holders the dialog reads, so writes made from the card reach the
                // dialog. A blank userEmail falls back to the looked-up email, which is null until
                // the lookup succeeds.
                AccountCardContent(
                    signedInEmail = userEmail.ifBlank { authUser.value?.email },
                    onSetPassword = onSetPassword,
                    authToken = authToken,
                    onOpenDeleteAccount = onOpenDeleteAccount,
                    copyStrings = copyStrings,
                    lastLoginMethod = lastLoginMethod,
                    authUserState = authUser,
                    authUserLoadedState = authUserLoaded,
                    passwordDraftState = passwordDraft,
                    passwordConfirmState = passwordConfirm,
                    passwordErrorState = passwordError,
                    showPasswordState = showPassword,
                    showPasswordDialogState = showPasswordDialog,
                    hasPassword = hasPassword,
                )(this)
            }

            SettingsSectionTitle(settingsScreenText(copyStrings, "mobile.settings.section.audio", "Audio"))
            Card(modifier = Modifier.fillMaxWidth()) {
                // Device and audio changes go straight to the caller's callbacks. The screen keeps
                // no copy of them.
                SettingsColumnContent(
                    devices = devices,
                    selectedDevice = selectedDevice,
                    copyStrings = copyStrings,
                    onDeviceSelected = { device -> onDeviceSelected(device) },
                    audioSettings = audioSettings,
                    onAudioSettingsChanged = onAudioSettingsChanged,
                )
            }

            SettingsSectionTitle(settingsScreenText(copyStrings, "mobile.settings.section.interview", "Interview"))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(SponicaSpacing.step4)) {
                    // The row receives the caller's language and reports changes without storing
                    // them itself.
                    InterviewLanguageRow(copyStrings, interviewLanguage, onInterviewLanguageChanged)
                    // Redo goes through the caller; this screen changes no state for it.
                    TextButton(onClick = onRedoInterview) {
                        Text(settingsScreenText(copyStrings, "mobile.settings.interview.redo", "Redo the profile interview"))
                    }
                }
            }

            // With debug on for a non-staff user, switching debug off removes the whole developer
            // section on the next recomposition.
            if (isStaff || debugMode.value) {
                SettingsSectionTitle(settingsScreenText(copyStrings, "mobile.settings.section.developer", "Developer"))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(horizontal = SponicaSpacing.step4, vertical = SponicaSpacing.step2)) {
                        SettingsToggle(
                            settingsScreenText(copyStrings, "mobile.settings.debug_mode", "Debug mode"),
                            debugMode.value,
                            { enabled ->
                                debugMode.value = enabled
                                // Debug off also switches remote diagnostics off; the stored
                                // diagnostics flag is only ever true while debug is on.
                                if (!enabled) remoteDiagnosticsEnabled.value = false
                                // The in-memory states are updated first, so the second putBoolean
                                // sees the cleared diagnostics flag. Debug off stores false for
                                // both keys. Debug on stores the diagnostics flag's current value.
                                prefs.edit()
                                    .putBoolean(PREF_DEBUG_MODE, enabled)
                                    .putBoolean(PREF_REMOTE_DIAGNOSTICS, enabled && remoteDiagnosticsEnabled.value)
                                    .apply()
                                // The profile copy of debug mode is only sent when there is a
                                // non-blank token. Offline or signed-out changes stay in local
                                // preferences only.
                                val token = authToken
                                if (!token.isNullOrBlank()) {
                                    // The save's result is not checked here, and nothing retries
                                    // it.
                                    scope.launch { profileSyncClient.saveProfile(token, mapOf("debug_mode" to enabled)) }
                                }
                            },
                            description = settingsScreenText(
                                copyStrings,
                                "mobile.settings.debug_mode.description",
                                "Shows interview details and report links",
                            ),
                        )
                        // The switch is disabled while debug is off, so remote diagnostics cannot
                        // be turned on without debug mode.
                        SettingsToggle(
                            settingsScreenText(copyStrings, "mobile.settings.remote_diagnostics", "Remote diagnostics"),
                            remoteDiagnosticsEnabled.value,
                            { enabled ->
                                remoteDiagnosticsEnabled.value = enabled
                                // This writes only its own key and leaves the debug-mode
                                // preference alone.
                                prefs.edit().putBoolean(PREF_REMOTE_DIAGNOSTICS, enabled).apply()
                            },
                            enabled = debugMode.value,
                            description = settingsScreenText(
                                copyStrings,
                                "mobile.settings.remote_diagnostics.description",
                                "Lets the team request a screenshot of this device",
                            ),
                        )
                        SettingsToggle(
                            settingsScreenText(copyStrings, "mobile.settings.show_interview_prompt", "Show interview prompt"),
                            showInterviewPrompt.value,
                            { enabled ->
                                showInterviewPrompt.value = enabled
                                // This value is kept independently of debug mode, even when the
                                // switch is disabled.
                                prefs.edit().putBoolean(PREF_SHOW_INTERVIEW_PROMPT, enabled).apply()
                            },
                            enabled = debugMode.value,
                        )
                    }
                    val urlText = editedServerUrl.value.trim()
                    // The content builder is created and run at once inside the Card. It shares
                    // editedServerUrl with this screen.
                    SettingsServerUrlColumnContent(
                        focusManager = focusManager,
                        subtitleUrlLooksWrong = urlText.isNotEmpty() &&
                            !urlText.startsWith("https://") && !urlText.startsWith("http://"),
                        onServerUrlChanged = onServerUrlChanged,
                        editedServerUrl = editedServerUrl,
                        serverUrl = serverUrl,
                        copyStrings = copyStrings,
                    ).run { invoke() }
                }
            }

            SettingsSectionTitle(settingsScreenText(copyStrings, "mobile.settings.section.about", "About"))
            Card(modifier = Modifier.fillMaxWidth()) {
                // The about card gets this screen's own coroutine scope and snackbar host, so its
                // messages appear in the same host. It also gets the same picker state the backend
                // dialog reads.
                SettingsCardContent(
                    context = context,
                    isStaff = isStaff,
                    pickerBackend = pickerBackend,
                    showBackendPicker = showBackendPicker,
                    copyStrings = copyStrings,
                    clipboard = clipboard,
                    prefsScope = scope,
                    snackbarHostState = snackbarHostState,
                )(this)
            }
        }
    }
}

@Composable
private fun SettingsSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * The audio input picker. Without a chosen device the field reads [autoLabel]; the menu lists
 * every device by its localized name.
 */
@Composable
internal fun DeviceDropdown(
    devices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
    copyStrings: Map<String, String>,
    onDeviceSelected: (AudioDevice) -> Unit,
    autoLabel: String,
) {
    // Each dropdown keeps its own open flag, which is reset when it leaves composition.
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth()) {
            // A null selection shows autoLabel. A selected device shows its localized display
            // name.
            Text(selectedDevice?.let { audioDeviceDisplayName(it, copyStrings) } ?: autoLabel)
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // With an empty list the menu opens with no items.
            devices.forEach { device ->
                DropdownMenuItem(
                    text = { Text(audioDeviceDisplayName(device, copyStrings)) },
                    onClick = {
                        open.value = false
                        onDeviceSelected(device)
                    },
                )
            }
        }
    }
}

/** Sample-rate chip text in kHz: 24000 reads "24 kHz", 44100 reads "44.1 kHz". */
@Composable
internal fun SampleRateChipLabel(rate: Int) {
    // 22050 gives 22.05 here and is shown as "22.05 kHz".
    val khz = rate / 1000.0
    // Whole-kHz rates use integer division, so 48000 reads "48 kHz" and not "48.0 kHz".
    Text(if (rate % 1000 == 0) "${rate / 1000} kHz" else "$khz kHz")
}

/** A labelled switch with an optional description line under the label. */
@Composable
internal fun SettingsToggle(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    description: String? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SponicaSpacing.step1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the remaining width, which keeps the switch at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            if (description != null) {
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // With enabled false the switch is greyed out and does not call onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** Label of the copy-support-address button. */
@Composable
internal fun SupportEmailContent(copyStrings: Map<String, String>) {
    Text(settingsScreenText(copyStrings, "mobile.settings.copy_support_email", "Copy"))
}

/** The hint under the subtitle URL field, shown only while the address looks wrong. */
internal fun subtitleUrlSupportingText(
    subtitleUrlLooksWrong: Boolean,
    copyStrings: Map<String, String>,
): (@Composable () -> Unit)? =
    if (!subtitleUrlLooksWrong) {
        // Returning null instead of an empty composable leaves no supporting content at all.
        null
    } else {
        {
            Text(
                settingsScreenText(
                    copyStrings,
                    "mobile.settings.subtitle_server_url.invalid",
                    "Use a full address starting with https://",
                ),
            )
        }
    }

/** The interview language: its label opens a menu of the interview languages. */
@Composable
private fun InterviewLanguageRow(
    copyStrings: Map<String, String>,
    interviewLanguage: Language,
    onInterviewLanguageChanged: (Language) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            settingsScreenText(copyStrings, "mobile.settings.interview_language", "Interview language"),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Box {
            TextButton(onClick = { open.value = true }) {
                // The button shows the current language through languageDisplayLabel, keyed by its
                // code.
                Text(languageDisplayLabel(copyStrings, interviewLanguage.code))
            }
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                // The menu order follows INTERVIEW_LOCALES. Picking the current language only
                // closes the menu, and the callback is not called.
                Language.INTERVIEW_LOCALES.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(languageDisplayLabel(copyStrings, language.code)) },
                        onClick = {
                            open.value = false
                            if (language.code != interviewLanguage.code) onInterviewLanguageChanged(language)
                        },
                    )
                }
            }
        }
    }
}

/** New password twice, a show-password box and the error line; Save runs [onSave]. */
@Composable
private fun PasswordDialog(
    copyStrings: Map<String, String>,
    hasPassword: Boolean,
    draft: MutableState<String>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    showPassword: MutableState<Boolean>,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // One transformation serves both fields, so the checkbox reveals or hides both together.
    val transformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation()
    // Tapping outside calls onDismiss, which the caller ignores while a save is running.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (hasPassword) {
                    settingsScreenText(copyStrings, "mobile.settings.account.change_password", "Change password")
                } else {
                    settingsScreenText(copyStrings, "mobile.settings.account.set_password", "Set password")
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Typing in either field clears the error, so a stale message disappears as soon
                // as the user edits.
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it; error.value = null },
                    label = { Text(settingsScreenText(copyStrings, "mobile.settings.account.new_password", "New password")) },
                    visualTransformation = transformation,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth().testTag("settings.password.new"),
                )
                OutlinedTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = it; error.value = null },
                    label = { Text(settingsScreenText(copyStrings, "mobile.settings.account.confirm_password", "Repeat password")) },
                    visualTransformation = transformation,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth().testTag("settings.password.confirm"),
                )
                // Both the row click and the checkbox flip the same holder, so either one toggles
                // visibility.
                Row(
                    modifier = Modifier.clickable { showPassword.value = !showPassword.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = showPassword.value, onCheckedChange = { showPassword.value = it })
                    Spacer(Modifier.width(SponicaSpacing.step1))
                    Text(settingsScreenText(copyStrings, "mobile.settings.account.show_password", "Show password"))
                }
                // The line holds either a validation message or the backend's failure text.
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onSave, enabled = !saving) {
                // Save is disabled while saving, so one save cannot start twice at once.
                Text(settingsScreenText(copyStrings, "mobile.settings.account.password_save", "Save"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                Text(settingsScreenText(copyStrings, "mobile.common.cancel", "Cancel"))
            }
        },
    )
}

/** Lists the backends; confirming hands the choice back through [onConfirm]. */
@Composable
private fun BackendPickerDialog(
    copyStrings: Map<String, String>,
    selected: MutableState<SponicaEnvironment>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Taps change the caller's holder straight away. Dismiss does not undo them; only onConfirm
    // acts on the choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(settingsScreenText(copyStrings, "mobile.settings.backend.title", "Backend")) },
        text = {
            Column {
                // Every environment entry is listed in declaration order.
                SponicaEnvironment.entries.forEach { environment ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected.value = environment },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button and the row both select the same entry.
                        RadioButton(selected = selected.value == environment, onClick = { selected.value = environment })
                        Text(environment.badgeLabel)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(settingsScreenText(copyStrings, "mobile.settings.backend.use", "Use"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(settingsScreenText(copyStrings, "mobile.common.cancel", "Cancel"))
            }
        },
    )
}
