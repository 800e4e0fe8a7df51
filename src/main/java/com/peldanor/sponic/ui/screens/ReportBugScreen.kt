/*
 * Shows a form for sending a bug report or a feature request, with a description, a no-auto-fix
 * choice, up to five screenshots and an email for updates. On open it builds the starting field
 * values once per kind and account, from a saved draft, a one-time prefill or a stored email, and
 * every edit writes the draft back to SecurePrefs under the account's key. Pressing Send checks
 * the fields, gathers the images and calls BugReportClient, retrying once with a new token after a
 * 401. On success it clears the draft, stores the email under a per-account key and shows a dialog
 * whose dismissal calls onBack; on failure it shows an error at the top of the form.
 */
package com.peldanor.sponic.ui.screens

import android.graphics.BitmapFactory
import android.util.Patterns

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.network.BugReportClient
import com.peldanor.sponic.network.BugReportException
import com.peldanor.sponic.network.BugReportTaskLink
import com.peldanor.sponic.network.ReportKind
import com.peldanor.sponic.ui.components.SponicaIconHost
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.launch
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.peldanor.sponic.model.copyText
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

/**
 * Base name of the stored notify-email preference; the screen reads and writes it only with an
 * account suffix, and deletes the bare key itself.
 */
private const val KEY_BUG_REPORT_NOTIFY_EMAIL = "bug_report_notify_email"

/**
 * Draws the whole report form and owns its state, the Send flow and draft persistence. kind only
 * seeds the initial selection and the initial draft read; the dropdown changes selectedKind
 * afterwards. lastScreenJpeg, when given, is offered as an optional extra attachment that counts
 * toward the screenshot limit. refreshAuthToken is called only after a 401 from the first submit;
 * its default returns null, which means no retry. debugMode only changes the success dialog, which
 * then shows the task link when the server returns a number.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ReportBugScreen(
    authToken: String?,
    topBarActions: SponicaTopBarActions,
    sourceScreen: String,
    productUrl: String? = null,
    screenContext: String? = null,
    locale: String,
    kind: ReportKind = ReportKind.BUG,
    lastScreenJpeg: ByteArray? = null,
    debugMode: Boolean = false,
    userEmail: String = "",
    refreshAuthToken: suspend () -> String? = { null },
    onBack: () -> Unit
) {
    // Text table handed to every copyText and copyString call; the literal strings passed next to
    // each key are the fallbacks.
    val copyStrings = topBarActions.copyStrings
    // Keyed on kind, so a new kind argument resets the selection, while a dropdown choice survives
    // recomposition until then.
    val selectedKindState = remember(kind) { mutableStateOf(kind) }
    var selectedKind by selectedKindState
    // Key prefix for copyText, recomputed on every recomposition, so switching the dropdown at
    // once switches every looked-up label to the other key family.
    val prefix = if (selectedKind == ReportKind.FEATURE) "mobile.featurerequest" else "mobile.bugreport"
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Created once per composition of this screen, so the same client serves the first submit and
    // its 401 retry.
    val client = remember { BugReportClient() }
    val prefs = remember(context) { SecurePrefs.open(context) }
    // Combines the stored subject and the passed email into the key that draft writes, draft
    // clearing and the scoped email preference all use.
    val draftAccountKey = ReportDraftStore.accountKey(
        prefs.getString("supabase_user_subject", null),
        userEmail
    )
    // Raw subject passed to ReportDraftStore.read, which takes the subject and email separately
    // rather than the combined key.
    val draftUserSubject = prefs.getString("supabase_user_subject", null)
    // Builds a per-account preference name by appending accountScope of the draft key, so two
    // accounts on one device keep separate notify emails.
    val notifyEmailPreferenceKey = remember(draftAccountKey) {
        "${KEY_BUG_REPORT_NOTIFY_EMAIL}_${ReportDraftStore.accountScope(draftAccountKey)}"
    }

    // Remove the unscoped notify-email preference.
    LaunchedEffect(draftAccountKey) {
        // Runs each time the account key changes; deleting the bare key means only the scoped key
        // can supply a stored email from here on.
        prefs.edit().remove(KEY_BUG_REPORT_NOTIFY_EMAIL).apply()
    }

    // Drives the text shown in the kind dropdown field.
    val isFeature = selectedKind == ReportKind.FEATURE
    var kindMenuExpanded by remember { mutableStateOf(false) }
    // One requester per text field, used by its focus handler to scroll that field into view
    // inside the scrolling column.
    val descriptionBringIntoViewRequester = remember { BringIntoViewRequester() }
    val notifyEmailBringIntoViewRequester = remember { BringIntoViewRequester() }

    // Computed once per kind and account key, so typing never re-reads storage. The saved draft
    // wins over the prefill: a prefill from FernPrefillDraft is used only when it is not blank and
    // no draft exists. The email comes from the draft if it has one, then from the scoped
    // preference, then an empty string, and always passes through sanitizedNotifyEmail. For
    // example, with no draft and a prefill "Button crashes", the description starts as "Button
    // crashes", noAutofix is false and fernPrefill is true.
    val initialOpen = remember(kind, draftAccountKey) {
        val draft = ReportDraftStore.read(prefs, draftUserSubject, userEmail, kind)
        // Maps the enum to the plain string that FernPrefillDraft.consume is called with.
        val fernKind = if (kind == ReportKind.FEATURE) "feature" else "bug"
        val fernPrefill = FernPrefillDraft.consume(fernKind)
        // The Elvis chain guards both a missing draft and a null preference value, so the result
        // is never null.
        val storedNotifyEmail = draft?.notifyEmail ?: prefs.getString(notifyEmailPreferenceKey, "") ?: ""
        val sanitizedNotifyEmail = ReportDraftStore.sanitizedNotifyEmail(storedNotifyEmail)
        when {
            !fernPrefill.isNullOrBlank() && draft == null -> InitialReportOpen(
                description = fernPrefill,
                noAutofix = false,
                notifyEmail = sanitizedNotifyEmail,
                fernPrefill = true
            )
            else -> InitialReportOpen(
                description = draft?.description.orEmpty(),
                noAutofix = draft?.noAutofix == true,
                notifyEmail = sanitizedNotifyEmail,
                fernPrefill = false
            )
        }
    }

    // Keyed on initialOpen so that a new kind or account resets the editable fields to the freshly
    // read values instead of keeping the old text.
    var description by remember(initialOpen) { mutableStateOf(initialOpen.description) }
    var noAutofixChoice by remember(initialOpen) { mutableStateOf(initialOpen.noAutofix) }
    // Read-only copy used by the checkbox, the hint and the submit call; writes go through
    // noAutofixChoice.
    val noAutofix = noAutofixChoice
    // Recorded with the other initial values for the current kind and account.
    val fernPrefillActive = remember(initialOpen) { initialOpen.fernPrefill }
    // Persists a prefill straight away as a draft, so on the next open read finds a draft and the
    // prefill is not applied again. The write uses the kind argument, the same kind the draft was
    // read under.
    LaunchedEffect(initialOpen) {
        if (initialOpen.fernPrefill && initialOpen.description.isNotBlank()) {
            ReportDraftStore.write(
                prefs,
                draftAccountKey,
                kind,
                ReportDraftStore.Draft(description = initialOpen.description, noAutofix = false, notifyEmail = initialOpen.notifyEmail)
            )
        }
    }
    var notifyEmail by remember(initialOpen) { mutableStateOf(initialOpen.notifyEmail) }

    // Screenshots the user picked from the gallery, in attach order; each carries an id, its JPEG
    // bytes and a preview bitmap.
    val pickedScreenshotsState = remember { mutableStateOf<List<PickedScreenshot>>(emptyList()) }
    var pickedScreenshots by pickedScreenshotsState
    // Source of ids for newly picked screenshots; the ids key the thumbnail row so removals don't
    // mix up items.
    val nextPickedShotIdState = remember { mutableLongStateOf(1L) }
    var nextPickedShotId by nextPickedShotIdState
    // The last-screen capture starts included whenever one was passed in, and resets to that when
    // the bytes change.
    val includeLastScreenState = remember(lastScreenJpeg) { mutableStateOf(lastScreenJpeg != null) }
    var includeLastScreen by includeLastScreenState
    val lastScreenPreview = remember(lastScreenJpeg) {
        // Decoded once per byte array; decodeByteArray returns null for bytes it can't read, and
        // then no preview is shown even if the image is included.
        lastScreenJpeg?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    }
    // submitting and isImportingScreenshots both disable the Send button and the screenshot
    // controls while they are true.
    var submitting by remember { mutableStateOf(false) }
    val isImportingScreenshotsState = remember { mutableStateOf(false) }
    var isImportingScreenshots by isImportingScreenshotsState
    val errorTextState = remember { mutableStateOf<String?>(null) }
    var errorText by errorTextState
    // Set only on a successful submit; it opens the success dialog, and successTaskNo holds the
    // number the server returned, if any.
    var submitted by remember { mutableStateOf(false) }
    var successTaskNo by remember { mutableStateOf<Int?>(null) }

    // Cap shared by the picker contract, the limit checks and the limit message.
    val maxScreenshots = 5
    // True once the count returned by attachedScreenshotCount reaches the cap; it disables the
    // add-screenshots button and shows the limit text.
    val atScreenshotLimit =
        attachedScreenshotCount(lastScreenJpeg, maxScreenshots, pickedScreenshotsState, includeLastScreenState) >= maxScreenshots
    // Slots still free for new picks, floored at zero. If attachedScreenshotCount returns 3, two
    // slots remain; if it returns 6, the difference is -1 and becomes 0.
    val remainingPickedSlots =
        (maxScreenshots - attachedScreenshotCount(lastScreenJpeg, maxScreenshots, pickedScreenshotsState, includeLastScreenState))
            .coerceAtLeast(0)

    // The system photo picker lets the user choose up to maxScreenshots items per launch; the
    // returned URIs, together with the current slot count and state, go to onScreenshotsPicked,
    // which does the import.
    val pickScreenshots = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = maxScreenshots)
    ) { uris ->
        onPickedUris(
            remainingScreenshotSlots = remainingPickedSlots,
            maxScreenshots = maxScreenshots,
            scope = scope,
            prefix = prefix,
            selectedKind = selectedKindState,
            copyStrings = copyStrings,
            errorText = errorTextState,
            isImportingScreenshots = isImportingScreenshotsState,
            context = context,
            nextShotId = nextPickedShotIdState,
            pickedScreenshots = pickedScreenshotsState,
            uris = uris
        )
    }

    // The success dialog sits on top of the form; both dismissing it and its Done button call
    // onBack, so the screen is left after any successful send.
    if (submitted) {
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = {
                TextButton(onClick = onBack) {
                    // The last two arguments to every copyText call are literal fallback strings,
                    // one worded for bug reports and one for feature requests.
                    Text(copyText(prefix, selectedKind, copyStrings, "success_close", "Done", "Done"))
                }
            },
            title = {
                Text(copyText(prefix, selectedKind, copyStrings, "success_title", "Report sent", "Request sent"))
            },
            text = {
                val number = successTaskNo
                if (number == null) {
                    // No task number came back, so only the generic confirmation is shown.
                    Text(
                        copyText(
                            prefix,
                            selectedKind,
                            copyStrings,
                            "success_generic",
                            "Your report was received. We'll look into it and email you when there's an update.",
                            "Your request was received. We'll review it and email you when there's an update."
                        )
                    )
                } else if (debugMode) {
                    // In debug mode with a task number, a thank-you line is shown together with a
                    // link to the task.
                    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                        // Zero-pads to four digits in a fixed locale, so 42 becomes "0042", "Bug
                        // #{number}" becomes "Bug #0042", and the digits never follow the device
                        // locale; numbers of five digits or more print in full.
                        val formattedNumber = String.format(Locale.US, "%04d", number)
                        val linkText = copyText(
                            prefix,
                            selectedKind,
                            copyStrings,
                            "success_link",
                            "Bug #{number}",
                            "Request #{number}"
                        ).replace("{number}", formattedNumber)
                        Text(
                            copyText(
                                prefix,
                                selectedKind,
                                copyStrings,
                                "success_thanks",
                                "Thanks — your report was received. We'll look into it and email you when there's an update.",
                                "Thanks — your request was received. We'll review it and email you when there's an update."
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // fullTaskLink pairs the link text with the URL from
                        // BugReportTaskLink.forTask and colours it with the theme's primary
                        // colour.
                        Text(
                            text = fullTaskLink(linkText, BugReportTaskLink.forTask(number), MaterialTheme.colorScheme.primary),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                } else {
                    // With a task number outside debug mode, the user sees the same generic text
                    // as when no number came back.
                    Text(
                        copyText(
                            prefix,
                            selectedKind,
                            copyStrings,
                            "success_generic",
                            "Your report was received. We'll look into it and email you when there's an update.",
                            "Your request was received. We'll review it and email you when there's an update."
                        )
                    )
                }
            }
        )
    }

    // The Send action lives in the top bar, so it stays reachable while the form below scrolls.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(copyText(prefix, selectedKind, copyStrings, "title", if (selectedKind == ReportKind.FEATURE) "Feature request" else "Bug report", if (selectedKind == ReportKind.FEATURE) "Request a feature" else "Report a bug")) },
                actions = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The trimmed email is validated, sent and stored; the blank check
                                // below uses the untrimmed value, which is equivalent because
                                // isBlank ignores whitespace.
                                val trimmedNotifyEmail = notifyEmail.trim()
                                // Clears the previous message first, so every press either shows a
                                // fresh error or none.
                                errorText = null
                                // Checks run in order and only the first failing one is reported:
                                // description, then email presence, then email format.
                                when {
                                    // A blank description is rejected only when no last-screen
                                    // capture was passed in; with a capture present, even one the
                                    // user unchecked, the report may go without text.
                                    lastScreenJpeg == null && description.isBlank() -> {
                                        errorText = copyText(prefix, selectedKind, copyStrings, "error_empty_or_empty", "Please add a description", if (selectedKind == ReportKind.FEATURE) "Please describe your feature request." else "Please describe the issue first.")
                                    }
                                    notifyEmail.isBlank() -> {
                                        errorText = copyText(prefix, selectedKind, copyStrings, "error_email_required", "Add your email for report updates.", "Add your email for request updates.")
                                    }
                                    // Uses the platform's EMAIL_ADDRESS pattern on the trimmed
                                    // value, so surrounding spaces don't fail it.
                                    !Patterns.EMAIL_ADDRESS.matcher(trimmedNotifyEmail).matches() -> {
                                        errorText = copyText(prefix, selectedKind, copyStrings, "error_email_invalid", "Please enter a valid email address.", "Please enter a valid email address.")
                                    }
                                    else -> {
                                        // Setting submitting disables Send, the fields and the
                                        // screenshot controls until the request finishes.
                                        submitting = true
                                        errorText = null
                                        // Forcing focus off closes the keyboard and ends any
                                        // editing in the text fields before sending.
                                        focusManager.clearFocus(force = true)
                                        // The last-screen capture, when included, goes first as
                                        // screen.jpg, and the picked shots follow as
                                        // screenshot_1.jpg, screenshot_2.jpg and so on in list
                                        // order. With the capture included and two picks, the list
                                        // is screen.jpg, screenshot_1.jpg, screenshot_2.jpg.
                                        val images = buildList {
                                            lastScreenJpeg?.takeIf { includeLastScreen }?.let { add("screen.jpg" to it) }
                                            pickedScreenshots.forEachIndexed { index, shot -> add("screenshot_${index + 1}.jpg" to shot.jpeg) }
                                        }

                                        // Kept in a var so the retry can swap in the refreshed
                                        // token.
                                        var submitToken = authToken
                                        var result = client.submit(
                                            authToken = submitToken,
                                            locale = locale,
                                            sourceScreen = sourceScreen,
                                            description = description,
                                            notifyEmail = trimmedNotifyEmail,
                                            noAutofix = noAutofix,
                                            productUrl = productUrl,
                                            screenContext = screenContext,
                                            imageFiles = images,
                                            kind = selectedKind
                                        )

                                        // Only a BugReportException with status 401 triggers a
                                        // retry; network errors and other statuses go straight to
                                        // the error display.
                                        val failure = result.exceptionOrNull()
                                        if (failure is BugReportException && failure.statusCode == 401) {
                                            // Expired Supabase access token — get a fresh one and retry once.
                                            val refreshed = refreshAuthToken()
                                            // A null refresh leaves the first 401 result in place,
                                            // and it is then shown as the error. The retry sends
                                            // exactly the same fields and images, and happens at
                                            // most once.
                                            if (refreshed != null) {
                                                submitToken = refreshed
                                                result = client.submit(
                                                    authToken = submitToken,
                                                    locale = locale,
                                                    sourceScreen = sourceScreen,
                                                    description = description,
                                                    notifyEmail = trimmedNotifyEmail,
                                                    noAutofix = noAutofix,
                                                    productUrl = productUrl,
                                                    screenContext = screenContext,
                                                    imageFiles = images,
                                                    kind = selectedKind
                                                )
                                            }
                                        }

                                        // Cleared before the outcome is handled, so the controls
                                        // are enabled again on failure; on success the dialog
                                        // covers the form.
                                        submitting = false
                                        // Persisting happens only after the server accepted the
                                        // report: the draft is cleared and the trimmed email is
                                        // saved under the account-scoped key for the next open.
                                        result.onSuccess { receipt ->
                                            ReportDraftStore.clear(prefs, draftAccountKey, selectedKind)
                                            notifyEmail = trimmedNotifyEmail
                                            prefs.edit().putString(notifyEmailPreferenceKey, trimmedNotifyEmail).apply()
                                            submitted = true
                                            successTaskNo = receipt.task_no
                                        }.onFailure { error ->
                                            errorText = when (error) {
                                                is IOException -> copyText(prefix, selectedKind, copyStrings, "error_network", "Network error. Try again.", "Connection error. Try again.")
                                                is BugReportException -> error.message ?: copyText(prefix, selectedKind, copyStrings, "error_fallback", "Could not submit report.", "Could not submit request.")
                                                else -> copyText(prefix, selectedKind, copyStrings, "error_fallback", "Could not submit report.", "Could not submit request.")
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        enabled = !submitting && !isImportingScreenshots
                    ) {
                        // The label switches to the sending text while a submit is in flight.
                        Text(
                            if (submitting) {
                                copyText(prefix, selectedKind, copyStrings, "submitting", "Sending...", "Sending...")
                            } else {
                                copyText(prefix, selectedKind, copyStrings, "send", "Send", "Send")
                            }
                        )
                    }
                }
            )
        }
    ) { padding ->
        val formScrollState = rememberScrollState()
        // Keyed on errorText, so every new error message scrolls the form back to the top, where
        // the message is drawn.
        LaunchedEffect(errorText) {
            if (errorText != null) {
                formScrollState.animateScrollTo(0)
            }
        }
        // imePadding shrinks the column above the on-screen keyboard, and verticalScroll lets the
        // focused field be brought into view inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(formScrollState)
                .padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            horizontalAlignment = Alignment.Start
        ) {
            // The error text sits first in the column, which is where the scroll-to-top effect
            // lands.
            errorText?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                copyText(
                    prefix,
                    selectedKind,
                    copyStrings,
                    "intro",
                    "Describe what went wrong. A screenshot helps if you have one.",
                    "Tell us what you'd like to see in the app. A screenshot, drawing, photo or anything visual helps a lot. We'll get back to you and do our best to make it happen."
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The description label takes the remaining width, and the no-auto-fix label and
            // checkbox sit at its end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    copyText(
                        prefix,
                        selectedKind,
                        copyStrings,
                        "description_label",
                        "What happened?",
                        "What would you like to see?"
                    ),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                // The key for this label always uses the bugreport prefix, so both kinds show the
                // same text.
                Text(
                    copyString(
                        copyStrings,
                        "mobile.bugreport.no_autofix",
                        "Don't auto-fix"
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Each toggle saves the whole draft at once; the state var returns the new value
                // right away, so the draft holds the choice just made.
                Checkbox(
                    checked = noAutofix,
                    onCheckedChange = {
                        noAutofixChoice = it
                        ReportDraftStore.write(
                            prefs,
                            draftAccountKey,
                            selectedKind,
                            ReportDraftStore.Draft(description = description, noAutofix = noAutofixChoice, notifyEmail = notifyEmail)
                        )
                    },
                    enabled = !submitting
                )
            }
            // The hint appears only while no-auto-fix is checked.
            if (noAutofix) {
                Text(
                    copyString(
                        copyStrings,
                        "mobile.bugreport.no_autofix_hint",
                        "Leave this for the team to look at. Nothing gets fixed automatically."
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Every keystroke rewrites the stored draft and clears any error shown, so a saved
            // draft stays in step with the field.
            OutlinedTextField(
                value = description,
                onValueChange = {
                    description = it
                    ReportDraftStore.write(
                        prefs,
                        draftAccountKey,
                        selectedKind,
                        ReportDraftStore.Draft(description = description, noAutofix = noAutofixChoice, notifyEmail = notifyEmail)
                    )
                    if (errorText != null) errorText = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp)
                    .bringIntoViewRequester(descriptionBringIntoViewRequester)
                    .onFocusEvent { focusState ->
                        if (focusState.isFocused) {
                            // Scrolling runs in a coroutine because bringIntoView suspends while
                            // it animates.
                            scope.launch {
                                descriptionBringIntoViewRequester.bringIntoView()
                            }
                        }
                    },
                enabled = !submitting,
                placeholder = {
                    Text(
                        copyText(
                            prefix,
                            selectedKind,
                            copyStrings,
                            "description_placeholder",
                            "Describe what happened...",
                            if (selectedKind == ReportKind.FEATURE)
                                "Describe the feature you want..."
                            else
                                "Describe what happened..."
                        )
                    )
                },
                maxLines = 12,
                minLines = 5
            )
            // The left side holds either the include-last-screen checkbox or a spacer, so the
            // add-screenshots button always sits at the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox exists only when a last-screen capture was passed in.
                if (lastScreenJpeg != null) {
                    // Stops the capture from being re-added when picked shots alone already fill
                    // the cap; an already-checked box can still be unchecked.
                    val lastScreenBlockedByLimit = !includeLastScreen &&
                        pickedScreenshots.size >= maxScreenshots
                    // Checking the box while the picks are at the cap shows the limit message and
                    // leaves it unchecked, and any other change clears the error.
                    Checkbox(
                        checked = includeLastScreen,
                        onCheckedChange = {
                            if (it && pickedScreenshots.size >= maxScreenshots) {
                                errorText = copyText(
                                    prefix,
                                    selectedKind,
                                    copyStrings,
                                    "max_screenshots",
                                    "Up to $maxScreenshots screenshots per report.",
                                    "Up to $maxScreenshots screenshots per request."
                                )
                            } else {
                                includeLastScreen = it
                                if (errorText != null) errorText = null
                            }
                        },
                        enabled = !submitting && !isImportingScreenshots && !lastScreenBlockedByLimit
                    )
                    Text(
                        copyText(
                            prefix,
                            selectedKind,
                            copyStrings,
                            "include_last_screen",
                            "Include last screen",
                            "Include last screen"
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // Pushes the button to the end of the row when there is no capture to offer.
                    Spacer(modifier = Modifier.weight(1f))
                }
                // Launched for images only; the picker's own limit comes from the contract, and
                // the button is disabled once the cap is reached.
                TextButton(
                    onClick = {
                        pickScreenshots.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !submitting && !isImportingScreenshots && !atScreenshotLimit
                ) {
                    // The label changes from the first-add wording to the add-more wording once
                    // anything is picked.
                    Text(
                        if (pickedScreenshots.isEmpty()) {
                            copyText(
                                prefix,
                                selectedKind,
                                copyStrings,
                                "add_screenshots",
                                "Screenshots",
                                "Add screenshots"
                            )
                        } else {
                            copyText(
                                prefix,
                                selectedKind,
                                copyStrings,
                                "add_more_screenshots",
                                "More screenshots",
                                "Add more screenshots"
                            )
                        }
                    )
                }
            }
            // The capture's thumbnail needs it to be included, present and decodable; an included
            // capture that failed to decode is still sent but not shown.
            val showLastScreenPreview = includeLastScreen && lastScreenJpeg != null && lastScreenPreview != null
            // The thumbnail row is drawn only if there is at least one image to show.
            val showScreenshotThumbnails = showLastScreenPreview || pickedScreenshots.isNotEmpty()
            if (showScreenshotThumbnails) {
                val screenshotPreviewLabel = copyText(
                    prefix,
                    selectedKind,
                    copyStrings,
                    "screenshot_preview",
                    "Screenshot preview",
                    "Screenshot preview"
                )
                val removeScreenshotLabel = copyText(
                    prefix,
                    selectedKind,
                    copyStrings,
                    "remove_screenshot",
                    "Remove screenshot",
                    "Remove screenshot"
                )
                // Thumbnails scroll sideways, so up to five fit without wrapping.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                    verticalAlignment = Alignment.Top
                ) {
                    // The capture's thumbnail always comes first, matching its position in the
                    // upload list.
                    if (showLastScreenPreview) {
                        // Removing this thumbnail only unchecks include, so the capture can be
                        // checked again from the checkbox.
                        RemovableScreenshotThumb(
                            bitmap = lastScreenPreview!!,
                            contentDescription = screenshotPreviewLabel,
                            removeDescription = removeScreenshotLabel,
                            enabled = !submitting && !isImportingScreenshots,
                            onRemove = { includeLastScreen = false }
                        )
                    }
                    // key(shot.id) ties each thumbnail to its screenshot, so removing one from the
                    // middle doesn't reuse another's state.
                    pickedScreenshots.forEach { shot ->
                        key(shot.id) {
                            RemovableScreenshotThumb(
                                bitmap = shot.preview,
                                contentDescription = screenshotPreviewLabel,
                                removeDescription = removeScreenshotLabel,
                                enabled = !submitting && !isImportingScreenshots,
                                onRemove = {
                                    pickedScreenshots = pickedScreenshots.filterNot { it.id == shot.id }
                                }
                            )
                        }
                    }
                }
            }
            // Shown whenever attached images reach the cap, the same condition that disables the
            // add button.
            if (atScreenshotLimit) {
                Text(
                    copyText(
                        prefix,
                        selectedKind,
                        copyStrings,
                        "max_screenshots",
                        "Up to $maxScreenshots screenshots per report.",
                        "Up to $maxScreenshots screenshots per request."
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Expansion requests are ignored while submitting, so the kind can't change mid-send.
            ExposedDropdownMenuBox(
                expanded = kindMenuExpanded,
                onExpandedChange = { if (!submitting) kindMenuExpanded = it }
            ) {
                // Read-only field that serves as the menu anchor and shows the current kind.
                OutlinedTextField(
                    value = if (isFeature) {
                        copyText(prefix, selectedKind, copyStrings, "kind_option_feature", "Feature request", "Feature request")
                    } else {
                        copyText(prefix, selectedKind, copyStrings, "kind_option_bug", "Bug", "Bug")
                    },
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    enabled = !submitting,
                    readOnly = true,
                    label = {
                        Text(
                            copyText(
                                prefix,
                                selectedKind,
                                copyStrings,
                                "kind_label",
                                "What are you reporting?",
                                "What are you reporting?"
                            )
                        )
                    },
                    leadingIcon = { SponicaIconHost(iconId = "menu-dots") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = kindMenuExpanded)
                    },
                    textStyle = MaterialTheme.typography.bodyLarge
                )
                // Picking an item sets the kind, closes the menu and saves the current fields
                // under the chosen kind.
                ExposedDropdownMenu(
                    expanded = kindMenuExpanded,
                    onDismissRequest = { kindMenuExpanded = false }
                ) {
                    // Choosing Bug switches prefix and labels on the next recomposition and writes
                    // the draft with ReportKind.BUG.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = copyText(
                                    prefix,
                                    selectedKind,
                                    copyStrings,
                                    "kind_option_bug",
                                    "Bug",
                                    "Bug"
                                ),
                                style = MaterialTheme.typography.bodyLarge
                            )
                        },
                        onClick = {
                            selectedKind = ReportKind.BUG
                            kindMenuExpanded = false
                            ReportDraftStore.write(
                                prefs,
                                draftAccountKey,
                                selectedKind,
                                ReportDraftStore.Draft(description = description, noAutofix = noAutofixChoice, notifyEmail = notifyEmail)
                            )
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                    )
                    // Choosing Feature request does the same with ReportKind.FEATURE.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = copyText(
                                    prefix,
                                    selectedKind,
                                    copyStrings,
                                    "kind_option_feature",
                                    "Feature request",
                                    "Feature request"
                                ),
                                style = MaterialTheme.typography.bodyLarge
                            )
                        },
                        onClick = {
                            selectedKind = ReportKind.FEATURE
                            kindMenuExpanded = false
                            ReportDraftStore.write(
                                prefs,
                                draftAccountKey,
                                selectedKind,
                                ReportDraftStore.Draft(description = description, noAutofix = noAutofixChoice, notifyEmail = notifyEmail)
                            )
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                    )
                }
            }
            // Like the description, each edit saves the full draft, including the untrimmed email,
            // and clears any error.
            OutlinedTextField(
                value = notifyEmail,
                onValueChange = {
                    notifyEmail = it
                    ReportDraftStore.write(
                        prefs,
                        draftAccountKey,
                        selectedKind,
                        ReportDraftStore.Draft(description = description, noAutofix = noAutofixChoice, notifyEmail = notifyEmail)
                    )
                    if (errorText != null) errorText = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(notifyEmailBringIntoViewRequester)
                    .onFocusEvent { focusState ->
                        if (focusState.isFocused) {
                            // Keeps the email field visible above the keyboard when it gains
                            // focus.
                            scope.launch {
                                notifyEmailBringIntoViewRequester.bringIntoView()
                            }
                        }
                    },
                enabled = !submitting,
                label = {
                    Text(
                        copyString(
                            copyStrings,
                            "mobile.account.email_label",
                            "Email"
                        )
                    )
                },
                placeholder = {
                    Text(userEmail.ifBlank { "email@example.com" })
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // Closing caption under the email field.
            Text(
                copyText(
                    prefix,
                    selectedKind,
                    copyStrings,
                    "meta_caption",
                    "App version and device info are included automatically.",
                    "App version and device info are included automatically."
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/*
 * Holds the report form's Compose state behind small typed getters and setters, saves and restores
 * per-kind drafts in SharedPreferences through ReportDraftStore, and imports screenshots the user
 * picks. Picked URIs enter through onPickedUris, which trims them to the free slots, raises the
 * importing flag and launches importPickedMedia. importPickedMedia decodes and re-encodes each
 * image in parallel on the IO dispatcher, appends the results to pickedScreenshots and clears the
 * flag in a finally block. effectiveScreenshots and attachedScreenshotCount then merge the
 * optional last-screen capture with the picked images, capped at maxScreenshots.
 */
/** Max dimension when re-encoding user screenshots before upload. */
private const val REPORT_IMAGE_MAX_EDGE_PX = 1600

/**
 * JPEG quality passed to Bitmap.compress when re-encoding picked images, on Android's 0 to 100
 * scale.
 */
private const val REPORT_SCREENSHOT_JPEG_QUALITY = 88

/**
 * Upper bound on a picked file's raw size, 32 MiB; larger files are skipped before any decoding.
 */
private const val REPORT_MAX_SCREENSHOT_INPUT_BYTES = 32L * 1024 * 1024

/**
 * Reorders arguments for copyText so callers can put the fallback before the optional placeholder
 * args.
 */
private fun localText(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
    args: Map<String, String> = emptyMap(),
): String = copyText(copyStrings, key, args, fallback)

/**
 * Looks up "$prefix.$key" in the copy strings; the fallback is featureFallback only when the
 * selected kind is FEATURE, and bugFallback for every other kind.
 */
internal fun reportKindText(
    prefix: String,
    selectedKind: MutableState<ReportKind>,
    key: String,
    copyStrings: Map<String, String>,
    bugFallback: String,
    featureFallback: String,
): String = localText(
    copyStrings,
    "$prefix.$key",
    if (selectedKindOf(selectedKind) == ReportKind.FEATURE) featureFallback else bugFallback,
)

/**
 * The form's kind-aware lookup: "$prefix.$key", falling back to featureFallback for a feature
 * request and to bugFallback for every other kind.
 */
internal fun copyText(
    prefix: String,
    selectedKind: ReportKind,
    copyStrings: Map<String, String>,
    key: String,
    bugFallback: String,
    featureFallback: String,
): String = localText(
    copyStrings,
    "$prefix.$key",
    if (selectedKind == ReportKind.FEATURE) featureFallback else bugFallback,
)

/**
 * Runs inside a coroutine launched by onPickedUris, which has already set isImportingScreenshots
 * to true; this function always clears it.
 */
private suspend fun importPickedMedia(
    uris: List<Uri>,
    overflow: Boolean,
    maxScreenshots: Int,
    context: Context,
    nextShotId: MutableLongState,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
    prefix: String,
    selectedKind: MutableState<ReportKind>,
    copyStrings: Map<String, String>,
    errorText: MutableState<String?>,
    isImportingScreenshots: MutableState<Boolean>,
) {
    try {
        // coroutineScope makes the call wait until every per-URI async finishes before results is
        // used.
        val results = coroutineScope {
            withContext(Dispatchers.IO) {
                // One async per URI on the IO dispatcher; awaitAll keeps the input order, so
                // screenshots are appended in the order they were picked.
                uris.mapNotNull { uri ->
                    async {
                        // runCatching turns any failure for one URI into null, so a single
                        // unreadable file drops only itself and not the whole batch.
                        runCatching {
                            // A null stream from the content resolver counts as a skipped image.
                            val raw = context.contentResolver.openInputStream(uri)?.use { input ->
                                input.readBytes()
                            } ?: return@runCatching null
                            // Empty files and files over 32 MiB are rejected here, for example a
                            // 40 MiB file yields null.
                            if (raw.isEmpty() || raw.size.toLong() > REPORT_MAX_SCREENSHOT_INPUT_BYTES) {
                                return@runCatching null
                            }
                            // Asks for a bitmap bounded by REPORT_IMAGE_MAX_EDGE_PX; a null decode
                            // skips the image.
                            val bmp = uri.decodeBitmapForUpload(context, REPORT_IMAGE_MAX_EDGE_PX) ?: return@runCatching null
                            // A false return from compress yields null, handled with the empty
                            // case below.
                            val out = ByteArrayOutputStream().use { byteStream ->
                                if (!bmp.compress(Bitmap.CompressFormat.JPEG, REPORT_SCREENSHOT_JPEG_QUALITY, byteStream)) {
                                    null
                                } else {
                                    byteStream.toByteArray()
                                }
                            }
                            if (out == null || out.isEmpty()) return@runCatching null
                            // The id is the counter's current value and the counter then advances,
                            // so each import takes the next number; the preview reuses the decoded
                            // bitmap.
                            PickedScreenshot(
                                id = synchronized(nextShotId) { nextShotId.longValue++ },
                                jpeg = out,
                                preview = bmp,
                            )
                        }.getOrNull()
                    }
                }.awaitAll().filterNotNull()
            }
        }
        // Only writes the state when something succeeded, so an all-failed batch leaves the list
        // untouched.
        if (results.isNotEmpty()) {
            pickedScreenshots.value = pickedScreenshots.value + results
        }
        // overflow means some picked URIs were dropped by onPickedUris; the limit message is shown
        // after the kept ones are added.
        if (overflow) {
            setErrorText(errorText, reportKindText(prefix, selectedKind, "max_screenshots", copyStrings, "Up to $maxScreenshots screenshots per report.", "Up to $maxScreenshots screenshots per request."))
        }
    } finally {
        // Runs on success, exception or cancellation, so the importing indicator cannot stay stuck
        // on.
        isImportingScreenshots.value = false
    }
}

/**
 * Thin accessors over Compose state; writes through them trigger recomposition of readers.
 */
fun selectedKindOf(state: MutableState<ReportKind>): ReportKind = state.value
fun setSelectedKind(state: MutableState<ReportKind>, value: ReportKind) { state.value = value }
fun kindMenuExpanded(state: MutableState<Boolean>): Boolean = state.value
fun setKindMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun descriptionOf(state: MutableState<String>): String = state.value
private fun setDescription(state: MutableState<String>, value: String) { state.value = value }
private fun noAutofixChoiceOf(state: MutableState<Boolean>): Boolean = state.value
private fun setNoAutofixChoice(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun notifyEmailOf(state: MutableState<String>): String = state.value
private fun setNotifyEmail(state: MutableState<String>, value: String) { state.value = value }

private fun persistNotifyEmail(
    prefs: SharedPreferences,
    notifyEmailPreferenceKey: String,
    value: String,
) {
    // A blank result after sanitizing removes the key instead of storing an empty string.
    val clean = ReportDraftStore.sanitizedNotifyEmail(value)
    if (clean.isEmpty()) prefs.edit().remove(notifyEmailPreferenceKey).apply()
    else prefs.edit().putString(notifyEmailPreferenceKey, clean).apply()
}

/**
 * forKind defaults to the selected kind but lets a caller write the draft under a different kind.
 */
fun persistDraft(
    prefs: SharedPreferences,
    draftAccountKey: String,
    selectedKind: MutableState<ReportKind>,
    description: MutableState<String>,
    noAutofixChoice: MutableState<Boolean>,
    notifyEmail: MutableState<String>,
    forKind: ReportKind = selectedKindOf(selectedKind),
) {
    ReportDraftStore.write(
        prefs,
        draftAccountKey,
        forKind,
        ReportDraftStore.Draft(
            descriptionOf(description),
            noAutofixChoiceOf(noAutofixChoice),
            notifyEmailOf(notifyEmail),
        ),
    )
}

/**
 * With no stored draft, the description becomes empty, noAutofix false, and the notify email comes
 * from notifyEmailPreferenceKey.
 */
fun loadDraftIntoForm(
    prefs: SharedPreferences,
    draftUserSubject: String,
    userEmail: String,
    notifyEmailPreferenceKey: String,
    description: MutableState<String>,
    noAutofixChoice: MutableState<Boolean>,
    notifyEmail: MutableState<String>,
    forKind: ReportKind,
) {
    val draft = ReportDraftStore.read(prefs, draftUserSubject, userEmail, forKind)
    setDescription(description, draft?.description.orEmpty())
    // A null draft or null flag both read as false.
    setNoAutofixChoice(noAutofixChoice, draft?.noAutofix == true)
    // A draft without a notifyEmail still falls back to the saved preference, then to an empty
    // string.
    val saved = draft?.notifyEmail
        ?: prefs.getString(notifyEmailPreferenceKey, "").orEmpty()
    setNotifyEmail(notifyEmail, ReportDraftStore.sanitizedNotifyEmail(saved))
}

internal fun pickedScreenshotsOf(state: MutableState<List<PickedScreenshot>>): List<PickedScreenshot> = state.value
internal fun setPickedScreenshots(state: MutableState<List<PickedScreenshot>>, value: List<PickedScreenshot>) { state.value = value }
fun nextShotIdOf(state: MutableLongState): Long = state.longValue
fun setNextShotId(state: MutableLongState, value: Long) { state.longValue = value }
private fun includeLastScreenOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIncludeLastScreen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun submittingOf(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isImportingScreenshotsOf(state: MutableState<Boolean>): Boolean = state.value
fun setIsImportingScreenshots(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun errorTextOf(state: MutableState<String?>): String? = state.value
fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }
private fun submitSucceededOf(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitSucceeded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun successTaskNoOf(state: MutableState<Int?>): Int? = state.value
private fun setSuccessTaskNo(state: MutableState<Int?>, value: Int?) { state.value = value }

/**
 * The last-screen capture goes first when included and present; picked images fill the rest up to
 * maxScreenshots, for example max 5 with the capture and 6 picked gives the capture plus the first
 * 4 picked.
 */
private fun effectiveScreenshots(
    maxScreenshots: Int,
    lastScreenJpeg: ByteArray?,
    includeLastScreen: MutableState<Boolean>,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
): List<ByteArray> {
    val out = ArrayList<ByteArray>(maxScreenshots)
    if (includeLastScreenOf(includeLastScreen) && lastScreenJpeg != null) out.add(lastScreenJpeg)
    for (p in pickedScreenshotsOf(pickedScreenshots)) {
        if (out.size >= maxScreenshots) break
        out.add(p.jpeg)
    }
    return out
}

/**
 * Counts the same sources as effectiveScreenshots, capped the same way, for example 5 picked plus
 * the capture with max 5 gives 5, not 6.
 */
private fun attachedScreenshotCount(
    lastScreenJpeg: ByteArray?,
    maxScreenshots: Int,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
    includeLastScreen: MutableState<Boolean>,
): Int {
    val imports = pickedScreenshotsOf(pickedScreenshots).size
    var total = imports
    if (includeLastScreenOf(includeLastScreen) && lastScreenJpeg != null) total++
    return total.coerceAtMost(maxScreenshots)
}

private fun onPickedUris(
    remainingScreenshotSlots: Int,
    maxScreenshots: Int,
    scope: CoroutineScope,
    prefix: String,
    selectedKind: MutableState<ReportKind>,
    copyStrings: Map<String, String>,
    errorText: MutableState<String?>,
    isImportingScreenshots: MutableState<Boolean>,
    context: Context,
    nextShotId: MutableLongState,
    pickedScreenshots: MutableState<List<PickedScreenshot>>,
    uris: List<Uri>,
) {
    // An empty pick, such as a cancelled picker, changes nothing.
    if (uris.isEmpty()) return
    // With no free slots, only the limit message is shown and no import starts.
    if (remainingScreenshotSlots <= 0) {
        setErrorText(errorText, reportKindText(prefix, selectedKind, "max_screenshots", copyStrings, "Up to $maxScreenshots screenshots per report.", "Up to $maxScreenshots screenshots per request."))
        return
    }
    // For example 2 free slots and 3 URIs: overflow is true and only the first 2 are imported.
    val overflow = uris.size > remainingScreenshotSlots
    val toLoad = uris.take(remainingScreenshotSlots)
    // Set before launching so the indicator is already on when the coroutine starts;
    // importPickedMedia clears it.
    setIsImportingScreenshots(isImportingScreenshots, true)
    scope.launch {
        importPickedMedia(
            toLoad,
            overflow,
            maxScreenshots,
            context,
            nextShotId,
            pickedScreenshots,
            prefix,
            selectedKind,
            copyStrings,
            errorText,
            isImportingScreenshots,
        )
    }
}

/*
 * Validates a report form held in Compose states, then sends it in a coroutine as a bug or a
 * feature request through BugReportClient and writes the outcome back into those states. The
 * checks, clearing focus, setting the submitting flag and picking screenshots all run on the
 * caller before the launch. The network call and all result handling run inside the launched
 * coroutine. On success the form is reset and the stored draft cleared. On failure the draft is
 * saved and an error message matching the report kind is shown.
 */
/**
 * Returns null only when the token is null; otherwise it returns the first call's result or a
 * single retry's result. It retries only when the error is a 401 or one of the two token error
 * codes, and only if the refresh gives a non-null token different from the original.
 */
private suspend fun callWithRefresh(
    token: String?,
    refreshAuthToken: suspend () -> String?,
    call: suspend (String) -> BugReportClient.Result<BugReportClient.Response>,
): BugReportClient.Result<BugReportClient.Response>? {
    if (token == null) return null
    val first = call(token)
    if (first is BugReportClient.Result.Error &&
        (first.statusCode == 401 ||
            first.errorCode == "invalid_google_token" ||
            first.errorCode == "invalid_token")
    ) {
        // Auth was rejected: fetch a fresh token and retry once if it changed.
        val refreshed = refreshAuthToken()
        // If the refresh returns the same token, a retry would likely be rejected again, so the
        // first error is kept. For example, token "a" gets a 401 and the refresh returns "a": no
        // retry happens and the 401 error is returned.
        if (refreshed != null && refreshed != token) return call(refreshed)
    }
    return first
}

// Checks the form, then sends the report in the background and updates the screen state.
internal fun submit(
    authToken: String?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    descriptionState: MutableState<String>,
    prefix: String,
    selectedKindState: MutableState<ReportKind>,
    copyStrings: Map<String, String>,
    errorTextState: MutableState<String?>,
    notifyEmailState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    maxScreenshots: Int,
    lastScreenJpeg: ByteArray?,
    includeLastScreenState: MutableState<Boolean>,
    pickedScreenshotsState: MutableState<List<PickedScreenshot>>,
    prefs: SharedPreferences,
    draftAccountKey: String,
    client: BugReportClient,
    locale: String,
    sourceScreen: String?,
    productUrl: String?,
    screenContext: String?,
    fernPrefillActive: Boolean,
    debugMode: Boolean,
    noAutofix: Boolean,
    refreshAuthToken: suspend () -> String?,
    notifyEmailPreferenceKey: String,
    noAutofixChoiceState: MutableState<Boolean>,
    successTaskNoState: MutableState<Int?>,
    submitSucceededState: MutableState<Boolean>,
) {
    // Whitespace-only input counts as empty, and the trimmed text is what gets sent.
    val trimmed = descriptionOf(descriptionState).trim()
    if (trimmed.isEmpty()) {
        setErrorText(
            errorTextState,
            copyText(prefix, selectedKindState.value, copyStrings, "description_required", "Please describe the problem before sending.", "Please describe your idea before sending."),
        )
        return
    }
    // The notify email is optional: an empty value passes. A non-empty value must pass
    // isPlausibleEmail, and the trimmed form is what gets sent and later saved.
    val inviteEmail = notifyEmailOf(notifyEmailState).trim()
    if (inviteEmail.isNotEmpty() && !isPlausibleEmail(inviteEmail)) {
        setErrorText(errorTextState, copyText(copyStrings, "mobile.bugreport.notify_email_invalid", "Enter a valid email address."))
        return
    }
    if (authToken.isNullOrBlank()) {
        setErrorText(
            errorTextState,
            copyText(prefix, selectedKindState.value, copyStrings, "sign_in_required", "Sign in again to send a report.", "Sign in again to send a request."),
        )
        return
    }
    // These state changes happen before the launch, so the in-flight state is set as soon as
    // submit returns.
    focusManager.clearFocus()
    setSubmitting(submittingState, true)
    setErrorText(errorTextState, null)
    // Screenshots are worked out here, before the coroutine starts, so changes to the include
    // toggle or the picked list during the request do not change what is sent.
    val shots = effectiveScreenshots(
        maxScreenshots,
        lastScreenJpeg,
        includeLastScreenState,
        pickedScreenshotsState,
    )

    scope.launch {
        // The selected kind is read inside the lambda, so a retry reads it again at that moment.
        var sentKind = selectedKindOf(selectedKindState)
        val result = callWithRefresh(authToken, refreshAuthToken) { token ->
            when (selectedKindOf(selectedKindState).also { sentKind = it }) {
                ReportKind.BUG -> client.submitBugText(
                    token,
                    trimmed,
                    shots,
                    locale,
                    sourceScreen,
                    productUrl,
                    screenContext,
                    fernPrefillActive,
                    debugMode,
                    noAutofix,
                    inviteEmail,
                )
                ReportKind.FEATURE -> client.submitFeatureRequestText(
                    token,
                    trimmed,
                    shots,
                    locale,
                    sourceScreen,
                    productUrl,
                    screenContext,
                    fernPrefillActive,
                    debugMode,
                    noAutofix,
                    inviteEmail,
                )
            }
        }
        // The flag is reset before branching, so every outcome ends the submitting state,
        // including null.
        setSubmitting(submittingState, false)
        when (result) {
            // null comes only from a null token, and submit has already returned early for a null
            // or blank token.
            null -> setErrorText(
                errorTextState,
                copyText(prefix, selectedKindState.value, copyStrings, "sign_in_required", "Sign in again to send a report.", "Sign in again to send a request."),
            )
            is BugReportClient.Result.Ok -> {
                // The email preference is saved only after a successful send. The draft is cleared
                // for the kind that was actually sent.
                persistNotifyEmail(prefs, notifyEmailPreferenceKey, inviteEmail)
                ReportDraftStore.clear(prefs, draftAccountKey, sentKind)
                setDescription(descriptionState, "")
                setNoAutofixChoice(noAutofixChoiceState, false)
                setPickedScreenshots(pickedScreenshotsState, emptyList())
                setSuccessTaskNo(successTaskNoState, result.data.task_no)
                setSubmitSucceeded(submitSucceededState, true)
            }
            is BugReportClient.Result.Error -> {
                // On failure the current form is saved as a draft, so the user's text is kept for
                // another attempt.
                persistDraft(prefs, draftAccountKey, selectedKindState, descriptionState, noAutofixChoiceState, notifyEmailState, selectedKindOf(selectedKindState))
                setErrorText(
                    errorTextState,
                    when {
                        // The branches are checked in order. A 401 that also carries
                        // "rate_limited" gets the rate-limit message, and a 401 reaching this
                        // point means the refresh-and-retry did not help.
                        result.statusCode == 429 || result.errorCode == "rate_limited" ->
                            copyText(prefix, selectedKindState.value, copyStrings, "rate_limited", "Too many reports recently. Please wait a bit and try again.", "Too many requests recently. Please wait a bit and try again.")
                        result.statusCode == 401 ->
                            copyText(prefix, selectedKindState.value, copyStrings, "sign_in_required", "Sign in again to send a report.", "Sign in again to send a request.")
                        result.statusCode == -1 ->
                            copyText(prefix, selectedKindState.value, copyStrings, "network_error", "Network problem. Please try again.", "Network problem. Please try again.")
                        else ->
                            copyText(prefix, selectedKindState.value, copyStrings, "submit_failed", "Could not send the report. Please try again.", "Could not send the request. Please try again.")
                    },
                )
            }
        }
    }
}

/*
 * Provides standalone helpers for a report form: shortening a submit label, a loose email format
 * check, building a tappable link string and a screenshot thumbnail with a remove button. They
 * share no state, and each can be called on its own.
 */
// Drops a trailing " report" or " request" (case-insensitive) from a submit label.
fun shortSubmitLabel(raw: String): String {
    // The lowercase copy is used only for matching, so the returned text keeps its original
    // casing. For example, "Send Report " trims to "Send Report", matches " report" and loses 7
    // characters, giving "Send".
    val t = raw.trim()
    val lower = t.lowercase()
    for (suffix in listOf(" report", " request")) {
        // Only the first matching suffix is removed, and " report" is tried before " request".
        if (lower.endsWith(suffix)) return t.dropLast(suffix.length)
    }
    return t
}

/** Email check: no whitespace, single `@`, non-empty local part, domain with a dot not at either end. */
private fun isPlausibleEmail(value: String): Boolean {
    if (value.any { it.isWhitespace() }) return false
    // Splitting on "@" yields exactly two parts only when there is a single "@". For example,
    // "a@@b" gives three parts and "ab" gives one, so both are rejected.
    val at = value.split("@")
    if (at.size != 2) return false
    val (local, domain) = at
    if (local.isEmpty()) return false
    if (!domain.contains('.')) return false
    if (domain.startsWith('.') || domain.endsWith('.')) return false
    return true
}

/**
 * The whole displayText becomes one URL link, underlined in linkColor. When it is shown in a Text,
 * tapping it opens taskUrl.
 */
private fun fullTaskLink(
    displayText: String,
    taskUrl: String,
    linkColor: Color,
): AnnotatedString =
    buildAnnotatedString {
        withLink(
            LinkAnnotation.Url(
                url = taskUrl,
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = linkColor,
                        textDecoration = TextDecoration.Underline,
                    ),
                ),
            ),
        ) {
            append(displayText)
        }
    }

@Composable
private fun RemovableScreenshotThumb(
    bitmap: Bitmap?,
    contentDescription: String,
    removeDescription: String,
    enabled: Boolean,
    onRemove: () -> Unit,
) {
    // A null bitmap draws nothing, so callers can pass an optional screenshot directly.
    if (bitmap == null) return
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Box(
            Modifier
                .width(120.dp)
                .height(140.dp),
        ) {
            // Fit scales the whole screenshot into the 120×140 dp box without cropping.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The button is declared after the image, so it is drawn on top of the image's
            // top-right corner. While enabled is false, onRemove cannot fire.
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(32.dp),
                enabled = enabled,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = removeDescription,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
