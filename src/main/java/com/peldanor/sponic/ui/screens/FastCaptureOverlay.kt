/*
 * Shows a modal card that lets the user send a bug or feature report, either spoken or typed and
 * optionally with a screenshot, through BugReportClient. A phase state machine drives the card.
 * Choice leads to Listening through ensureMicAndStart, or straight to Confirm. Listening ends in
 * Confirm through recognizer callbacks or its buttons, and a successful submit moves to Success.
 * All state is remembered Compose state shared by the local functions goToConfirm, startDictation
 * and submit, which the recognizer callbacks and buttons call. The recognizer is destroyed before
 * a new one starts and again when the card leaves composition, and a rejected token is refreshed
 * once before the report is resent.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.BugReportClient
import com.peldanor.sponic.network.BugReportTaskLink
import com.peldanor.sponic.network.CaptureSource
import com.peldanor.sponic.network.FernAvatarClient
import com.peldanor.sponic.network.ReportKind
import com.peldanor.sponic.network.ReportMeta
import com.peldanor.sponic.ui.components.MemberAvatar
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import com.peldanor.sponic.util.DictationRecognizer
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Every user-facing string below goes through this helper. It looks the key up in copyStrings and
 * uses the English fallback when the key is absent, and the fallback is always passed by name to
 * copyText.
 */
internal fun copyString(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)

/**
 * A null screenshotJpeg means there is no screenshot to preview or attach. sourceScreen,
 * productUrl, screenContext, locale and the chosen kind go unchanged into the submission. The
 * default refreshAuthToken returns null, which turns off the retry in callWithRefresh. onDismiss
 * is called by the close button, by back, and by Done on the success screen.
 */
@Composable
fun FastCaptureOverlay(
    screenshotJpeg: ByteArray?,
    sourceScreen: String,
    productUrl: String? = null,
    screenContext: String? = null,
    locale: String,
    authToken: String?,
    copyStrings: Map<String, String>,
    debugMode: Boolean = false,
    refreshAuthToken: suspend () -> String? = { null },
    onDismiss: () -> Unit
) {
    // The context is used both for the RECORD_AUDIO permission check and for building each
    // DictationRecognizer.
    val context = LocalContext.current
    // Submission runs in this scope, so the request coroutine is cancelled when the overlay leaves
    // composition.
    val scope = rememberCoroutineScope()
    // remember keeps one client instance across recompositions, so every submit and its
    // token-refresh retry share it.
    val client = remember { BugReportClient() }

    // The card always opens on Choice, and every later phase change goes through the assignments
    // inside this function.
    var phase by remember { mutableStateOf(FastCapturePhase.Choice) }
    // Holds the latest partial or final dictation text. goToConfirm uses it as a fallback when the
    // final result is blank.
    var liveTranscript by remember { mutableStateOf("") }
    // This is the editable text in Confirm and the text submit sends after trimming.
    var description by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(ReportKind.BUG) }
    // Mirrors the recognizer's onListeningChange callback. It switches the Listening label between
    // the listening and starting-microphone texts.
    var listening by remember { mutableStateOf(false) }
    // Set whenever dictation is denied, fails, or is skipped from the Listening phase, and it
    // hides the speak-again button in Confirm. Nothing here sets it back to false, so it stays set
    // for the life of this overlay.
    var useTextFallback by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // The error message shown in the Choice and Confirm phases. Editing the description, starting
    // a new submit, or tapping speak-again clears it.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Filled from the successful response's task_no. The Success phase reads it to build the
    // debug-only link.
    var successTaskNo by remember { mutableStateOf<Int?>(null) }
    // Fern illustration (peek cache first, then one fetch).
    var fernAvatarUrl by remember { mutableStateOf(FernAvatarClient.peekPrimaryAvatarUrl()) }
    // Runs once when the overlay enters composition. It fetches only when the cached peek gave
    // nothing usable. A thrown fetch error is swallowed by runCatching and leaves the URL null,
    // and that null is what MemberAvatar receives.
    LaunchedEffect(Unit) {
        if (fernAvatarUrl.isNullOrBlank()) {
            fernAvatarUrl = runCatching { FernAvatarClient.fetchPrimaryAvatarUrl() }.getOrNull()
        }
    }
    // The recognizer is kept in state so that startDictation, the Listening buttons, dismiss and
    // the disposal effect all reach the instance that is currently live.
    var recognizer by remember { mutableStateOf<DictationRecognizer?>(null) }

    // Keyed on the byte array, so a new screenshot is decoded again. Any decode exception makes
    // the bitmap null, which hides the preview and the attached note, although screenshotJpeg
    // itself is still sent.
    val screenshotBitmap = remember(screenshotJpeg) {
        screenshotJpeg?.let {
            runCatching {
                // Downsample the preview so its long edge stays within 800 px.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This first pass only fills outWidth and outHeight in bounds and allocates no
                // pixels.
                BitmapFactory.decodeByteArray(it, 0, it.size, bounds)
                var sample = 1
                // coerceAtLeast(1) keeps the loop below well defined when the bounds cannot be
                // read and come back as zero or negative.
                val longEdge = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
                // The sample size doubles until the long edge divided by it is at most 800. For
                // example, a 3000x4000 image goes 4000/1, /2, /4, then 4000/8 = 500, so sample
                // ends at 8.
                while (longEdge / sample > 800) sample *= 2
                // The second pass decodes real pixels at the chosen inSampleSize, so the preview
                // bitmap is roughly longEdge/sample pixels on its long side.
                BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
        }
    }
    // The bitmap is recycled when a new screenshot replaces it or the overlay leaves composition.
    // Nothing may draw it after that.
    DisposableEffect(screenshotBitmap) {
        onDispose { screenshotBitmap?.recycle() }
    }

    // The display name passed to MemberAvatar next to the avatar URL.
    val fernName = copyString(copyStrings, "mobile.messages.fern_name", fallback = "Fern")

    // Trims the given text and falls back to the trimmed liveTranscript when the text is blank.
    // For example, a final result of "  " with liveTranscript "fix header" gives description "fix
    // header". It then moves to Confirm and clears listening.
    fun goToConfirm(text: String) {
        val t = text.trim()
        description = if (t.isNotBlank()) t else liveTranscript.trim()
        phase = FastCapturePhase.Confirm
        listening = false
    }

    // Destroys any previous recognizer first so two never run at once. The new recognizer's
    // callbacks write partial text into liveTranscript, and a final result goes through
    // goToConfirm.
    fun startDictation() {
        recognizer?.destroy()
        val instance = DictationRecognizer(
            context = context,
            languageTag = DictationRecognizer.languageTagFor(locale),
            onPartial = { liveTranscript = it },
            onResult = { text ->
                liveTranscript = text
                goToConfirm(text)
            },
            onError = { mapped ->
                listening = false
                when (mapped) {
                    "speech_error", "no_speech" -> {
                        // For the "speech_error" and "no_speech" codes, any partial text already
                        // heard is kept and taken to Confirm instead of being thrown away.
                        if (liveTranscript.isNotBlank()) {
                            goToConfirm(liveTranscript)
                        } else {
                            // When nothing was heard, the no-speech message is shown and the card
                            // switches to typing in Confirm.
                            errorText = copyString(
                                copyStrings,
                                "mobile.fastcapture.no_speech",
                                fallback = "Didn't catch that. Try again or type below."
                            )
                            useTextFallback = true
                            phase = FastCapturePhase.Confirm
                        }
                    }
                    else -> {
                        // Any other mapped error code goes straight to typing in Confirm without
                        // setting an error message.
                        useTextFallback = true
                        phase = FastCapturePhase.Confirm
                    }
                }
            },
            onListeningChange = { listening = it }
        )
        // The instance is stored before start() so that Done, Type instead and dismiss can destroy
        // it even before any callback has fired.
        recognizer = instance
        instance.start()
    }

    // The permission result decides the path. If granted, dictation starts. If denied, the card
    // moves to Confirm in typing mode with the mic-denied message.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startDictation()
        } else {
            useTextFallback = true
            phase = FastCapturePhase.Confirm
            errorText = copyString(
                copyStrings,
                "mobile.fastcapture.mic_denied",
                fallback = "Microphone permission denied. Type your change instead."
            )
        }
    }

    // The phase is set to Listening before the permission check, so the starting-microphone label
    // shows while the system permission dialog is open. The dialog is only launched when the
    // permission is not already granted.
    fun ensureMicAndStart() {
        phase = FastCapturePhase.Listening
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startDictation()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Destroys whatever recognizer is current when the overlay leaves composition, whichever phase
    // it was in.
    DisposableEffect(Unit) {
        onDispose {
            recognizer?.destroy()
        }
    }

    // Shared by back and the close button. It destroys the recognizer before handing control back
    // through onDismiss.
    fun dismiss() {
        recognizer?.destroy()
        onDismiss()
    }

    // While a submit is in flight, this handler is disabled and back is not intercepted here,
    // which matches the disabled close button.
    BackHandler(enabled = !submitting) { dismiss() }

    // Returns null without calling anything when the token is null. A 401 status or either of the
    // two token error codes counts as an auth failure. It then asks for a fresh token once and
    // repeats the call only with a new, different token. For example, if the first call fails with
    // 401 and refresh returns the same token, the first Error result is returned.
    suspend fun callWithRefresh(
        token: String?,
        call: suspend (String) -> BugReportClient.Result<BugReportClient.Response>
    ): BugReportClient.Result<BugReportClient.Response>? {
        if (token == null) return null
        val result = call(token)
        val is401 = result is BugReportClient.Result.Error &&
            (result.statusCode == 401 ||
                result.errorCode == "invalid_google_token" ||
                result.errorCode == "invalid_token")
        if (!is401) return result
        val freshToken = refreshAuthToken()
        if (freshToken == null || freshToken == token) return result
        return call(freshToken)
    }

    fun submit() {
        if (submitting) return
        // An empty description is allowed only when a screenshot exists, and then the
        // screenshot-only copy becomes the report text. Without a screenshot, the
        // description-required message is set and submit returns before any network work.
        val text = description.trim().ifEmpty {
            if (screenshotJpeg != null) {
                copyString(
                    copyStrings,
                    "mobile.fastcapture.screenshot_only",
                    fallback = "Screenspot report — see screenshot."
                )
            } else {
                errorText = copyString(
                    copyStrings,
                    "mobile.fastcapture.description_required",
                    fallback = "Please describe the change before sending."
                )
                return
            }
        }
        // A missing or blank token stops submit here with the sign-in message. As a result, the
        // null return from callWithRefresh is not reached through this path.
        if (authToken.isNullOrBlank()) {
            errorText = copyString(
                copyStrings,
                "mobile.fastcapture.sign_in_required",
                fallback = "Sign in again to send a report."
            )
            return
        }
        // Setting submitting first makes a second tap return at the guard above, and it disables
        // the buttons, chips and text field while the request runs.
        submitting = true
        errorText = null
        // All status messages are resolved before launching, so the coroutine only assigns ready
        // strings. statusSigningIn reads the same key and fallback as the sign-in-required message
        // above.
        val statusSigningIn = copyString(
            copyStrings,
            "mobile.fastcapture.sign_in_required",
            fallback = "Sign in again to send a report."
        )
        val statusRateLimited = copyString(
            copyStrings,
            "mobile.fastcapture.rate_limited",
            fallback = "Too many reports recently. Please wait a bit and try again."
        )
        val statusNetwork = copyString(
            copyStrings,
            "mobile.fastcapture.network_error",
            fallback = "Network problem. Please try again."
        )
        val statusFailed = copyString(
            copyStrings,
            "mobile.fastcapture.submit_failed",
            fallback = "Could not send the report. Please try again."
        )
        // The request runs on the remembered scope. submitting is reset as soon as a result
        // arrives, before that result is interpreted.
        scope.launch {
            val result = callWithRefresh(authToken) { token ->
                client.submit(
                    authToken = token,
                    description = text,
                    screenshots = listOfNotNull(screenshotJpeg),
                    meta = ReportMeta(
                        brand = "spotka", appVersion = "0.6.395", appBuild = "421",
                        sourceCommit = "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a", sourceDirty = "false",
                        deviceModel = Build.MODEL ?: "Android", osVersion = "Android ${Build.VERSION.RELEASE}",
                        locale = locale, currentScreen = sourceScreen, productUrl = productUrl,
                        screenContext = screenContext, app = "spotka",
                        captureSource = CaptureSource.FAST_CAPTURE, debugMode = if (debugMode) "1" else "0",
                    ),
                    kind = kind
                )
            }
            submitting = false
            when (result) {
                // A null result means no token was available, so the sign-in message is shown.
                null -> errorText = statusSigningIn
                is BugReportClient.Result.Ok -> {
                    // task_no is saved for the debug link before the switch to Success.
                    successTaskNo = result.data.task_no
                    phase = FastCapturePhase.Success
                }
                is BugReportClient.Result.Error -> {
                    // Checks run in order. Rate limiting wins first, by a 429 status or the
                    // "rate_limited" code. Then a 401 that survived the retry, then a statusCode
                    // of -1, which picks the network message, and anything else gets the generic
                    // failure text.
                    errorText = when {
                        result.statusCode == 429 || result.errorCode == "rate_limited" ->
                            statusRateLimited
                        result.statusCode == 401 -> statusSigningIn
                        result.statusCode == -1 -> statusNetwork
                        else -> statusFailed
                    }
                }
            }
        }
    }

    // A full-screen translucent black scrim with the card centred on it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center
    ) {
        // The card fills the width minus 20dp on each side and is capped at 640dp tall.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .heightIn(max = 640.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted spacer takes all free width, which pushes the close button to
                    // the end of the row despite Arrangement.Start.
                    Spacer(modifier = Modifier.weight(1f))
                    // Close is disabled during submission for the same reason back is.
                    IconButton(
                        onClick = ::dismiss,
                        enabled = !submitting
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = copyString(
                                copyStrings,
                                "mobile.fastcapture.close",
                                fallback = "Close"
                            )
                        )
                    }
                }

                // Fern illustration above the phase content.
                MemberAvatar(
                    avatarUrl = fernAvatarUrl,
                    name = fernName,
                    size = 64
                )
                // The phase alone decides which block of content appears under the avatar.
                when (phase) {
                    FastCapturePhase.Choice -> {
                        Text(
                            copyString(
                                copyStrings,
                                "mobile.fastcapture.prompt",
                                fallback = "Describe your change"
                            ),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // This note appears only when the screenshot decoded successfully.
                        if (screenshotBitmap != null) {
                            Text(
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.screenshot_attached",
                                    fallback = "Screenshot attached"
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Choice shows errors raised from this phase, such as tapping send with no
                        // screenshot and no description.
                        errorText?.let { message ->
                            Text(
                                message,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        Spacer(modifier = Modifier.height(SponicaSpacing.step2))
                        // Speak sets the Listening phase and then starts dictation or asks for the
                        // microphone permission.
                        SponicaPrimaryButton(
                            onClick = { ensureMicAndStart() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !submitting
                        ) {
                            Text(
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.speak",
                                    fallback = "Speak"
                                )
                            )
                        }
                        // Going to Confirm here leaves useTextFallback unset, so the speak-again
                        // button stays available in Confirm.
                        OutlinedButton(
                            onClick = {
                                phase = FastCapturePhase.Confirm
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !submitting
                        ) {
                            Text(
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.type_instead",
                                    fallback = "Type instead"
                                )
                            )
                        }
                        // Submits straight from Choice. Since the description is usually empty
                        // here, submit either sends the screenshot-only text or shows the
                        // description-required error.
                        OutlinedButton(
                            onClick = ::submit,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !submitting
                        ) {
                            Text(
                                if (submitting) {
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.sending",
                                        fallback = "Sending…"
                                    )
                                } else {
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.send_screenshot",
                                        fallback = "Send screenshot"
                                    )
                                }
                            )
                        }
                    }

                    FastCapturePhase.Listening -> {
                        Text(
                            copyString(
                                copyStrings,
                                "mobile.fastcapture.prompt",
                                fallback = "Describe your change"
                            ),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // listening comes from the recognizer's onListeningChange callback, so the
                        // starting text shows until the recognizer reports that it is listening.
                        Text(
                            if (listening) {
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.listening",
                                    fallback = "Listening…"
                                )
                            } else {
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.starting",
                                    fallback = "Starting microphone…"
                                )
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Shows the placeholder in a muted colour until the first partial result
                        // arrives, and then shows the transcript in the normal colour.
                        Text(
                            liveTranscript.ifBlank {
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.transcript_placeholder",
                                    fallback = "Speak one sentence about what to change."
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (liveTranscript.isBlank()) {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            }
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Done reads liveTranscript before destroying and clearing the
                            // recognizer. Heard text goes through goToConfirm. With nothing heard,
                            // the card switches to typing without an error message.
                            SponicaPrimaryButton(
                                onClick = {
                                    val heard = liveTranscript
                                    recognizer?.destroy()
                                    recognizer = null
                                    if (heard.isNotBlank()) {
                                        goToConfirm(heard)
                                    } else {
                                        useTextFallback = true
                                        phase = FastCapturePhase.Confirm
                                    }
                                },
                                shape = SponicShapes.button
                            ) {
                                Text(
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.done",
                                        fallback = "Done"
                                    )
                                )
                            }
                            // This tears the recognizer down, sets the text fallback so
                            // speak-again is hidden in Confirm, and keeps nothing heard so far
                            // unless description already held it.
                            TextButton(
                                onClick = {
                                    recognizer?.destroy()
                                    useTextFallback = true
                                    phase = FastCapturePhase.Confirm
                                }
                            ) {
                                Text(
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.type_instead",
                                        fallback = "Type instead"
                                    )
                                )
                            }
                        }
                    }

                    FastCapturePhase.Confirm -> {
                        Text(
                            copyString(
                                copyStrings,
                                "mobile.fastcapture.confirm_title",
                                fallback = "Review & send"
                            ),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The decoded preview is capped at 140dp tall and fitted without cropping.
                        screenshotBitmap?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = copyString(
                                    copyStrings,
                                    "mobile.fastcapture.screenshot_preview",
                                    fallback = "Screenshot"
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 140.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        // Any edit clears errorText, so a stale message disappears as soon as the
                        // user types.
                        OutlinedTextField(
                            value = description,
                            onValueChange = {
                                description = it
                                errorText = null
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 100.dp),
                            enabled = !submitting,
                            label = {
                                Text(
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.description_label",
                                        fallback = "What should change?"
                                    )
                                )
                            },
                            maxLines = 8,
                            minLines = 3
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The two chips are exclusive, and the selected kind is sent with the
                            // report.
                            FilterChip(
                                selected = kind == ReportKind.BUG,
                                onClick = { kind = ReportKind.BUG },
                                label = {
                                    Text(
                                        copyString(
                                            copyStrings,
                                            "mobile.fastcapture.kind_bug",
                                            fallback = "Bug"
                                        )
                                    )
                                },
                                enabled = !submitting
                            )
                            FilterChip(
                                selected = kind == ReportKind.FEATURE,
                                onClick = { kind = ReportKind.FEATURE },
                                label = {
                                    Text(
                                        copyString(
                                            copyStrings,
                                            "mobile.fastcapture.kind_feature",
                                            fallback = "Feature"
                                        )
                                    )
                                },
                                enabled = !submitting
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            // Only shown while the text fallback has not been triggered.
                            if (!useTextFallback) {
                                // Seeds liveTranscript with the current description before
                                // listening again, so a dictation that ends blank or with no
                                // speech still has that text to fall back on. Partial results then
                                // replace it.
                                IconButton(
                                    onClick = {
                                        errorText = null
                                        phase = FastCapturePhase.Listening
                                        liveTranscript = description
                                        ensureMicAndStart()
                                    },
                                    enabled = !submitting
                                ) {
                                    Icon(
                                        painterResource(android.R.drawable.ic_btn_speak_now),
                                        contentDescription = copyString(
                                            copyStrings,
                                            "mobile.fastcapture.speak_again",
                                            fallback = "Speak again"
                                        )
                                    )
                                }
                            }
                        }
                        errorText?.let { message ->
                            Text(
                                message,
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        // Send requires non-blank text. The screenshot-only path is reachable only
                        // from the Choice phase.
                        val sendEnabled = !submitting && description.trim().isNotEmpty()
                        SponicaPrimaryButton(
                            onClick = ::submit,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = sendEnabled,
                            shape = SponicShapes.button
                        ) {
                            Text(
                                if (submitting) {
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.sending",
                                        fallback = "Sending…"
                                    )
                                } else {
                                    copyString(
                                        copyStrings,
                                        "mobile.fastcapture.send",
                                        fallback = "Send"
                                    )
                                }
                            )
                        }
                    }

                    // Reached only after a successful response, and all editing controls are gone
                    // by then.
                    FastCapturePhase.Success -> {
                        Text(
                            copyString(
                                copyStrings,
                                "mobile.fastcapture.success_title",
                                fallback = "Captured"
                            ),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            copyString(
                                copyStrings,
                                "mobile.fastcapture.success_generic",
                                fallback = "Your report was received. Thank you."
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The tracker link is only shown in debug mode.
                        successTaskNo?.takeIf { debugMode }?.let { taskNo ->
                            val numberText = "%04d".format(
                                Locale.US,
                                taskNo
                            )
                            // {number} is replaced by the task number padded to four digits, so
                            // taskNo 42 becomes "0042".
                            val linkTemplate = copyString(
                                copyStrings,
                                "mobile.fastcapture.success_link",
                                fallback =
                                    "Click here to see the submission page for Issue #{number}"
                            )
                            val linkText = linkTemplate.replace("{number}", numberText)
                            // The colour is read here because MaterialTheme.colorScheme is a
                            // composable read and cannot be called inside the buildAnnotatedString
                            // lambda.
                            val linkColor = MaterialTheme.colorScheme.primary
                            val annotated = buildAnnotatedString {
                                // LinkAnnotation.Url makes the appended text clickable. The styles
                                // apply the primary-coloured underline to that span only.
                                withLink(
                                    LinkAnnotation.Url(
                                        url = BugReportTaskLink.forTask(taskNo),
                                        styles = TextLinkStyles(
                                            style = SpanStyle(
                                                color = linkColor,
                                                textDecoration = TextDecoration.Underline
                                            )
                                        )
                                    )
                                ) {
                                    append(linkText)
                                }
                            }
                            Text(
                                annotated,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // Done here calls onDismiss directly instead of dismiss(), since
                        // submission in this phase is already complete.
                        SponicaPrimaryButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                            shape = SponicShapes.button
                        ) {
                            Text(
                                copyString(
                                    copyStrings,
                                    "mobile.fastcapture.done",
                                    fallback = "Done"
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
