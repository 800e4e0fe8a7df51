/*
 * Renders a sign-in screen and runs a small state machine for Google, email one-time code,
 * password and test sign-ins. LoginScreen keeps every piece of mutable state in remembered
 * MutableState holders. It passes them, along with the caller's suspend callbacks, to the private
 * top-level helpers. Each helper checks its input, sets isEmailBusy or isGoogleSigningIn, launches
 * a coroutine in the composition scope and maps the returned EmailAuthResult back onto the state.
 * emailStep moves between Email, Code, Password and SetPasswordOptional, and most transitions
 * clear password, otpCode, signInError and wrongPassword so stale input never carries over. The
 * resend cooldown is stored as an absolute wall-clock deadline, and a LaunchedEffect loop turns it
 * into a seconds countdown.
 */
package com.peldanor.sponic.ui.screens

import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.peldanor.sponic.analytics.AuthFailureTelemetry
import com.peldanor.sponic.auth.GoogleSignInNonce
import com.peldanor.sponic.auth.StagingTestIdentity
import com.peldanor.sponic.auth.isSimpleTestLoginEmail
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.GoogleIdTokenPayload
import com.peldanor.sponic.network.decodeGoogleIdToken
import com.peldanor.sponic.ui.components.AppTopBrand
import com.peldanor.sponic.ui.components.HeaderLanguagePicker
import com.peldanor.sponic.ui.components.hideKeyboard
import com.peldanor.sponic.ui.theme.SponicaColors
import com.peldanor.sponic.ui.theme.SponicaSpacing
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Values compared with the lastLoginMethod argument. Within this screen only
 * LAST_LOGIN_METHOD_PASSWORD changes behaviour: it sends a valid address straight to the Password
 * step instead of mailing a code.
 */
const val LAST_LOGIN_METHOD_GOOGLE = "google"

const val LAST_LOGIN_METHOD_PASSWORD = "password"

const val LAST_LOGIN_METHOD_EMAIL_OTP = "email_otp"

/**
 * Public top-level constant; nothing in this screen reads it.
 */
const val LAST_LOGIN_METHOD_KEY = "spotka.lastLoginMethod"

/**
 * Number of digits a code must have. onOtpChange strips non-digits and truncates to this length,
 * so typing "12a34-5678" stores "123456". verifyOtp returns early unless the code is exactly this
 * long.
 */
private const val OTP_LENGTH = 6

private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

// Inputs matching this pattern go to onTestAliasSignIn instead of the email flow.
private val TEST_ALIAS_PATTERN = Regex("^(tst[a-z]{9,61}|[a-z]{24,64})$")

/**
 * All network work happens in the suspend callbacks, which return an EmailAuthResult that the
 * helpers below turn into UI state. Ok and OfferSetPassword from the Google, password and test
 * paths change nothing here, so leaving the screen after success depends on whoever supplies the
 * callbacks. onSkipSetPassword reports whether skipping completed, and false sends the user back
 * to the Email step. The default onTestAliasSignIn always returns an Error.
 */
@Composable
fun LoginScreen(
    copyStrings: Map<String, String> = emptyMap(),
    uiLanguageCode: String = "en",
    language: Language = Language.UI_LOCALES.first { it.code == "en" },
    sessionExpiredNotice: Boolean = false,
    lastLoginMethod: String? = null,
    stagingTestShorthand: Boolean = false,
    onLanguageChanged: (Language) -> Unit = {},
    onGoogleContinue: suspend (String, String?, String, GoogleIdTokenPayload, String) -> EmailAuthResult,
    onSendEmailOtp: suspend (String) -> EmailAuthResult,
    onVerifyEmailOtp: suspend (String, String) -> EmailAuthResult,
    onEmailSignIn: suspend (String, String) -> EmailAuthResult,
    onSetPasswordAfterOtp: suspend (String) -> EmailAuthResult = { EmailAuthResult.Ok },
    onSkipSetPassword: () -> Boolean = { true },
    onTestAliasSignIn: suspend (String) -> EmailAuthResult = {
        EmailAuthResult.Error(
            message = "Could not sign in. Try again.",
        )
    },
) {
    // Composition locals and the scope are captured by the action lambdas, so helpers can hide the
    // keyboard and launch work outside composition.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Computed once while this composable stays in composition. It only checks whether the Play
    // services package is installed.
    val canUseGoogleSignIn = remember { hasGooglePlayServices(context) }
    // Form fields. otpCode only ever holds digits, at most OTP_LENGTH of them.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    // Current step of the email flow. It starts at Email and is changed only by the helper
    // functions; AuthSignInActions just receives its value.
    val emailStep = remember { mutableStateOf(EmailStep.Email) }
    // Separate busy flags for the Google path and the email path. Each helper sets its flag before
    // launching and clears it when its coroutine finishes.
    val isGoogleSigningIn = remember { mutableStateOf(false) }
    val isEmailBusy = remember { mutableStateOf(false) }
    // A single message slot shared by errors and notices such as the expired-and-resent note.
    // Editing a field clears it.
    val signInError = remember { mutableStateOf<String?>(null) }
    val wrongPassword = remember { mutableStateOf(false) }
    // Epoch milliseconds after which another code may be requested; 0 means no cooldown has
    // started. resendSecondsLeft is the derived whole-second countdown shown to the user.
    val resendAvailableAtMs = remember { mutableStateOf(0L) }
    val resendSecondsLeft = remember { mutableStateOf(0) }
    // Set once an expired code has triggered one automatic resend, so a second expiry shows an
    // error instead of resending again. continueWithEmail, switchToCode and backToEmail reset it.
    val autoResentAfterExpiry = remember { mutableStateOf(false) }
    // Becomes true in two cases: sending a code fails outside the Code and Password steps, or a
    // test identity sign-in fails. Either way it offers the password path. Entering the code step
    // or switching to password clears it.
    val showPasswordFromEmailStep = remember { mutableStateOf(false) }
    // Set when saving the optional password reports it was already saved. From then on the skip
    // action re-runs the save instead of calling onSkipSetPassword.
    val passwordSaved = remember { mutableStateOf(false) }

    // Keeps the resend countdown current while the code step is shown.
    LaunchedEffect(resendAvailableAtMs.value, emailStep.value) {
        // The keys restart the effect whenever the deadline or the step changes, cancelling any
        // loop still running. Outside the Code step, or with no deadline, the countdown is forced
        // to 0.
        if (emailStep.value != EmailStep.Code || resendAvailableAtMs.value <= 0L) {
            resendSecondsLeft.value = 0
            return@LaunchedEffect
        }
        // Polls every 250 ms so the shown seconds change promptly. It stops once the count reaches
        // 0, and the effect is cancelled if the composable leaves composition.
        while (true) {
            tickResendCountdown(resendAvailableAtMs, resendSecondsLeft)
            if (resendSecondsLeft.value <= 0) break
            delay(250L)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Breakpoints on available width: 500 dp gives step4, 800 dp gives step6 and 1200 dp
            // gives step7.
            val horizontalPadding = when {
                maxWidth < 640.dp -> SponicaSpacing.step4
                maxWidth < 1024.dp -> SponicaSpacing.step6
                else -> SponicaSpacing.step7
            }

            // System bar insets are applied before the horizontal padding, so content clears the
            // status and navigation bars at every width.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = horizontalPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) lets this box take all the remaining column height, so the centred
                // inner column sits in the vertical middle of the screen.
                Box(modifier = Modifier.weight(1f)) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AppTopBrand(modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(SponicaSpacing.step7))

                        Text(
                            text = loginScreenT(copyStrings, "mobile.login.title", "Meet your most advanced spotka yet"),
                            style = MaterialTheme.typography.headlineMedium,
                            color = SponicaColors.TextPrimary,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = Modifier.height(SponicaSpacing.step2))
                    // The body text comes from EmailOtpAuthCopy keyed by uiLanguageCode, not from
                    // copyStrings, so it can follow a different source than the title.
                    Text(
                        text = EmailOtpAuthCopy.showcaseBody(uiLanguageCode),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SponicaColors.TextSecondary,
                        textAlign = TextAlign.Center,
                    )

                    // Shown only while the caller passes true. It stays visible across steps
                    // because it depends on nothing else.
                    if (sessionExpiredNotice) {
                        Spacer(modifier = Modifier.height(SponicaSpacing.step4))
                        Text(
                            text = loginScreenT(
                                copyStrings,
                                "mobile.login.notice.session_expired",
                                "Your session expired. Sign in again to continue.",
                            ),
                            color = SponicaColors.Danger,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    Spacer(modifier = Modifier.height(SponicaSpacing.step2))

                    // State goes in as plain values, and every user action comes back through a
                    // lambda. Each lambda calls a top-level helper with the MutableState holders
                    // themselves, so the helper can update state from inside its coroutine.
                    // onVerifyOtp passes the code as it is at tap time. onResendOtp and
                    // onBackToCode share switchToCode; back-to-code passes sendIfNeeded = false so
                    // no new code is mailed.
                    AuthSignInActions(
                        emailStep = emailStep.value,
                        email = email.value,
                        password = password.value,
                        otpCode = otpCode.value,
                        isGoogleSigningIn = isGoogleSigningIn.value,
                        isEmailBusy = isEmailBusy.value,
                        canUseGoogleSignIn = canUseGoogleSignIn,
                        signInError = signInError.value,
                        wrongPassword = wrongPassword.value,
                        lastLoginMethod = lastLoginMethod,
                        autoResentAfterExpiry = autoResentAfterExpiry.value,
                        showPasswordFromEmailStep = showPasswordFromEmailStep.value,
                        onEmailChange = { signInError.value = null; wrongPassword.value = false; email.value = it },
                        onPasswordChange = {
                            signInError.value = null
                            wrongPassword.value = false
                            password.value = it
                        },
                        onOtpChange = { code ->
                            signInError.value = null
                            otpCode.value = code.filter { it.isDigit() }.take(OTP_LENGTH)
                        },
                        onVerifyOtp = {
                            verifyOtp(
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                email = email,
                                isEmailBusy = isEmailBusy,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                onVerifyEmailOtp = onVerifyEmailOtp,
                                emailStep = emailStep,
                                password = password,
                                otpCode = otpCode,
                                autoResentAfterExpiry = autoResentAfterExpiry,
                                onSendEmailOtp = onSendEmailOtp,
                                showPasswordFromEmailStep = showPasswordFromEmailStep,
                                resendAvailableAtMs = resendAvailableAtMs,
                                resendSecondsLeft = resendSecondsLeft,
                                copyStrings = copyStrings,
                                code = otpCode.value,
                            )
                        },
                        onResendOtp = {
                            switchToCode(
                                email = email,
                                otpCode = otpCode,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                autoResentAfterExpiry = autoResentAfterExpiry,
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                isEmailBusy = isEmailBusy,
                                onSendEmailOtp = onSendEmailOtp,
                                emailStep = emailStep,
                                password = password,
                                showPasswordFromEmailStep = showPasswordFromEmailStep,
                                resendAvailableAtMs = resendAvailableAtMs,
                                resendSecondsLeft = resendSecondsLeft,
                                copyStrings = copyStrings,
                            )
                        },
                        resendSecondsLeft = resendSecondsLeft.value,
                        onGoogleSignIn = {
                            signInWithGoogle(
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                isGoogleSigningIn = isGoogleSigningIn,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                context = context,
                                onGoogleContinue = onGoogleContinue,
                                copyStrings = copyStrings,
                            )
                        },
                        onContinueWithEmail = {
                            continueWithEmail(
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                email = email,
                                password = password,
                                isEmailBusy = isEmailBusy,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                autoResentAfterExpiry = autoResentAfterExpiry,
                                lastLoginMethod = lastLoginMethod,
                                stagingTestShorthand = stagingTestShorthand,
                                showPasswordFromEmailStep = showPasswordFromEmailStep,
                                emailStep = emailStep,
                                onSendEmailOtp = onSendEmailOtp,
                                onEmailSignIn = onEmailSignIn,
                                onTestAliasSignIn = onTestAliasSignIn,
                                copyStrings = copyStrings,
                                resendAvailableAtMs = resendAvailableAtMs,
                                resendSecondsLeft = resendSecondsLeft,
                                otpCode = otpCode,
                            )
                        },
                        onSubmitPassword = {
                            submitPassword(
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                email = email,
                                password = password,
                                isEmailBusy = isEmailBusy,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                onEmailSignIn = onEmailSignIn,
                            )
                        },
                        onBackToEmail = {
                            backToEmail(
                                emailStep = emailStep,
                                password = password,
                                otpCode = otpCode,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                autoResentAfterExpiry = autoResentAfterExpiry,
                            )
                        },
                        onUsePasswordInstead = {
                            switchToPasswordFromEmail(
                                emailStep = emailStep,
                                password = password,
                                otpCode = otpCode,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                showPasswordFromEmailStep = showPasswordFromEmailStep,
                            )
                        },
                        onBackToCode = {
                            switchToCode(
                                email = email,
                                otpCode = otpCode,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                autoResentAfterExpiry = autoResentAfterExpiry,
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                isEmailBusy = isEmailBusy,
                                onSendEmailOtp = onSendEmailOtp,
                                emailStep = emailStep,
                                password = password,
                                showPasswordFromEmailStep = showPasswordFromEmailStep,
                                resendAvailableAtMs = resendAvailableAtMs,
                                resendSecondsLeft = resendSecondsLeft,
                                copyStrings = copyStrings,
                                sendIfNeeded = false,
                            )
                        },
                        onSaveOptionalPassword = {
                            saveOptionalPassword(
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                password = password,
                                isEmailBusy = isEmailBusy,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                onSetPasswordAfterOtp = onSetPasswordAfterOtp,
                                copyStrings = copyStrings,
                                passwordSaved = passwordSaved,
                            )
                        },
                        onSkipPasswordSetup = {
                            skipOptionalPassword(
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                onSkipSetPassword = onSkipSetPassword,
                                isEmailBusy = isEmailBusy,
                                emailStep = emailStep,
                                password = password,
                                otpCode = otpCode,
                                signInError = signInError,
                                wrongPassword = wrongPassword,
                                passwordSaved = passwordSaved,
                                onSetPasswordAfterOtp = onSetPasswordAfterOtp,
                                copyStrings = copyStrings,
                            )
                        },
                    )
                }
            }

            }
        }
        // Placed in the outer Box after the content, so the language picker draws on top of it,
        // pinned to the top-right corner below the status bar.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = SponicaSpacing.step2, end = SponicaSpacing.step3),
        ) {
            HeaderLanguagePicker(
                selectedLanguage = language,
                onSelectLanguage = onLanguageChanged,
            )
        }
    }
    }
}

/**
 * Looks up key in the copy map through copyText and falls back to the English text given at each
 * call site.
 */
internal fun loginScreenT(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
): String = copyText(copyStrings, key, fallback = fallback)

private fun isValidEmail(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.isNotBlank() && trimmed.contains('@') && trimmed.substringAfter('@').contains('.')
}

/**
 * One minute between code requests. It applies both after a successful send and after a
 * rate-limited one.
 */
private const val RESEND_COOLDOWN_MS = 60_000L

/**
 * Converts the stored deadline into whole seconds left, truncating toward zero and clamping at 0.
 * With 59,600 ms remaining it yields 59. With 800 ms it yields 0, which ends the LaunchedEffect
 * loop, and a past deadline also gives 0.
 */
private fun tickResendCountdown(
    resendAvailableAtMs: MutableState<Long>,
    resendSecondsLeft: MutableState<Int>,
) {
    val now = System.currentTimeMillis()
    resendSecondsLeft.value = ((resendAvailableAtMs.value - now) / 1000L).toInt().coerceAtLeast(0)
}

/**
 * Sets the deadline from the current clock and updates the seconds at once, so the UI shows 60
 * before the effect's first tick. It shows 59 if a millisecond passed between the two clock reads.
 */
private fun startResendCooldown(
    resendAvailableAtMs: MutableState<Long>,
    resendSecondsLeft: MutableState<Int>,
) {
    resendAvailableAtMs.value = System.currentTimeMillis() + RESEND_COOLDOWN_MS
    tickResendCountdown(resendAvailableAtMs, resendSecondsLeft)
}

/**
 * Moves to the Code step with empty code and password fields and hides the password offer. It is
 * used both after a successful send and when returning to the code step without sending.
 */
private fun enterCodeStep(
    emailStep: MutableState<EmailStep>,
    otpCode: MutableState<String>,
    password: MutableState<String>,
    showPasswordFromEmailStep: MutableState<Boolean>,
) {
    emailStep.value = EmailStep.Code
    otpCode.value = ""
    password.value = ""
    showPasswordFromEmailStep.value = false
}

/**
 * Requests a code for trimmedEmail and applies the outcome. The keyboard is hidden and errors are
 * cleared before launching. isEmailBusy is cleared after the result is handled, whatever its kind.
 * fromExpiry adds a notice, through signInError, that the old code expired and a new one was sent.
 */
internal fun sendOtp(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    isEmailBusy: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    onSendEmailOtp: suspend (String) -> EmailAuthResult,
    emailStep: MutableState<EmailStep>,
    otpCode: MutableState<String>,
    password: MutableState<String>,
    showPasswordFromEmailStep: MutableState<Boolean>,
    resendAvailableAtMs: MutableState<Long>,
    resendSecondsLeft: MutableState<Int>,
    copyStrings: Map<String, String>,
    trimmedEmail: String,
    fromExpiry: Boolean = false,
) {
    hideKeyboard(focusManager, keyboardController)
    isEmailBusy.value = true
    signInError.value = null
    wrongPassword.value = false
    scope.launch {
        // OfferSetPassword is ignored here and leaves the step unchanged.
        when (val result = onSendEmailOtp(trimmedEmail)) {
            is EmailAuthResult.Ok -> {
                enterCodeStep(emailStep, otpCode, password, showPasswordFromEmailStep)
                // The cooldown starts only after a successful send. A failed send that is not
                // rate-limited leaves the previous deadline in place.
                startResendCooldown(resendAvailableAtMs, resendSecondsLeft)
                if (fromExpiry) {
                    signInError.value = loginScreenT(
                        copyStrings,
                        "mobile.login.otp.expired_resent",
                        "That code expired — we sent a new one.",
                    )
                }
            }
            is EmailAuthResult.OfferSetPassword -> Unit
            is EmailAuthResult.Error -> {
                // A rate-limited reply also starts a fresh 60 s cooldown, so the resend control
                // waits even though no code was sent.
                if (result.isRateLimited) {
                    startResendCooldown(resendAvailableAtMs, resendSecondsLeft)
                    signInError.value = loginScreenT(
                        copyStrings,
                        "mobile.login.otp.wait_resend",
                        "Please wait before requesting another code.",
                    )
                } else {
                    signInError.value = result.message
                }
                // If the send fails from the Code or Password step, the user stays there. From any
                // other step the flow returns to Email and offers password sign-in instead.
                if (emailStep.value != EmailStep.Code && emailStep.value != EmailStep.Password) {
                    emailStep.value = EmailStep.Email
                    showPasswordFromEmailStep.value = true
                }
            }
        }
        isEmailBusy.value = false
    }
}

/**
 * Runs the Credential Manager flow for a Google ID token. It passes the display name, photo URL,
 * raw token, decoded payload and request nonce to onGoogleContinue. isGoogleSigningIn is cleared
 * in finally, so every exit path, including exceptions, resets it.
 */
internal fun signInWithGoogle(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    isGoogleSigningIn: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    context: android.content.Context,
    onGoogleContinue: suspend (String, String?, String, GoogleIdTokenPayload, String) -> EmailAuthResult,
    copyStrings: Map<String, String>,
) {
    hideKeyboard(focusManager, keyboardController)
    isGoogleSigningIn.value = true
    signInError.value = null
    wrongPassword.value = false
    scope.launch {
        try {
            val credentialManager = CredentialManager.create(context)
            // The nonce is built together with the option, so the same value that went into the
            // request reaches onGoogleContinue.
            val (nonce, googleIdOption) = GoogleSignInNonce.buildSignInOption(WEB_CLIENT_ID)
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            // getCredential suspends until the user picks an account or dismisses the sheet.
            // Dismissal arrives as GetCredentialCancellationException.
            val response = credentialManager.getCredential(context, request)
            val credential = GoogleIdTokenCredential.createFrom(response.credential.data)
            // Falls back to the credential id when the account has no display name. photoUrl stays
            // null when there is no profile picture.
            val displayName = credential.displayName ?: credential.id
            val photoUrl = credential.profilePictureUri?.toString()
            val idToken = credential.idToken
            // The payload is decoded here from the token and sent alongside the raw token, so the
            // callback gets both forms.
            val payload = decodeGoogleIdToken(idToken) ?: error("Unreadable Google ID token")
            when (val result = onGoogleContinue(displayName, photoUrl, idToken, payload, nonce)) {
                is EmailAuthResult.OfferSetPassword -> Unit
                is EmailAuthResult.Ok -> Unit
                is EmailAuthResult.Error -> signInError.value = result.message
            }
        } catch (e: GetCredentialCancellationException) {
            // This handler is listed before the generic one so a user cancellation is not reported
            // as a failure. A plain cancel leaves no error on screen. Only a message containing
            // "Account reauth failed", in any case, shows the reauth text.
            Log.i("LoginScreen", "Google Sign-In did not complete: ${e.message}")
            val reauthFailed = e.message?.contains("Account reauth failed", ignoreCase = true) == true
            signInError.value = if (reauthFailed) {
                loginScreenT(
                    copyStrings,
                    "mobile.login.error.google_reauth_failed",
                    "Google could not verify that account. Try another account or sign in with email.",
                )
            } else {
                null
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any other failure is logged with the exception and reported to telemetry as a Google
            // SDK error with captureToSentry set to false. It is then shown as a generic Google
            // failure message.
            SentryLogcatAdapter.e("LoginScreen", "Google Sign-In failed", e)
            AuthFailureTelemetry.report(
                provider = AuthFailureTelemetry.Provider.GOOGLE,
                stage = "exception",
                errorCode = "google_sdk_error",
                systemic = false,
            )
            signInError.value = loginScreenT(
                copyStrings,
                "mobile.login.error.google_sign_in_failed",
                "Google sign-in failed. Try another account or sign in with email.",
            )
        } finally {
            isGoogleSigningIn.value = false
        }
    }
}

/**
 * Signs in through onEmailSignIn with credentials that StagingTestIdentity resolved. The email
 * field is overwritten with the resolved address inside the coroutine, so the form shows the
 * account actually used. On error the message is shown and the password option is offered.
 */
private fun signInWithTestIdentity(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    isEmailBusy: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    onEmailSignIn: suspend (String, String) -> EmailAuthResult,
    email: MutableState<String>,
    showPasswordFromEmailStep: MutableState<Boolean>,
    credentials: StagingTestIdentity.Credentials,
) {
    hideKeyboard(focusManager, keyboardController)
    isEmailBusy.value = true
    signInError.value = null
    wrongPassword.value = false
    scope.launch {
        email.value = credentials.email
        when (val result = onEmailSignIn(credentials.email, credentials.password)) {
            is EmailAuthResult.OfferSetPassword -> Unit
            is EmailAuthResult.Ok -> Unit
            is EmailAuthResult.Error -> {
                signInError.value = result.message
                showPasswordFromEmailStep.value = true
            }
        }
        isEmailBusy.value = false
    }
}

/**
 * Decides what the email button does, in a fixed order where earlier checks win. A
 * StagingTestIdentity match signs in directly. Next, input matching TEST_ALIAS_PATTERN goes to
 * onTestAliasSignIn. Then the address must pass isValidEmail. Simple test emails, and users whose
 * last method was password, go to the Password step. Everything else sends a code.
 */
internal fun continueWithEmail(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    email: MutableState<String>,
    password: MutableState<String>,
    isEmailBusy: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    autoResentAfterExpiry: MutableState<Boolean>,
    lastLoginMethod: String?,
    showPasswordFromEmailStep: MutableState<Boolean>,
    emailStep: MutableState<EmailStep>,
    onSendEmailOtp: suspend (String) -> EmailAuthResult,
    onEmailSignIn: suspend (String, String) -> EmailAuthResult,
    onTestAliasSignIn: suspend (String) -> EmailAuthResult,
    copyStrings: Map<String, String>,
    stagingTestShorthand: Boolean,
    resendAvailableAtMs: MutableState<Long>,
    resendSecondsLeft: MutableState<Int>,
    otpCode: MutableState<String>,
) {
    // resolve receives the raw, untrimmed field value together with the stagingTestShorthand flag.
    val testIdentity = StagingTestIdentity.resolve(
        email.value,
        stagingTestShorthand,
    )
    if (testIdentity != null) {
        signInWithTestIdentity(
            focusManager = focusManager,
            keyboardController = keyboardController,
            scope = scope,
            isEmailBusy = isEmailBusy,
            signInError = signInError,
            wrongPassword = wrongPassword,
            onEmailSignIn = onEmailSignIn,
            email = email,
            showPasswordFromEmailStep = showPasswordFromEmailStep,
            credentials = testIdentity,
        )
        return
    }

    val trimmedEmail = email.value.trim()
    // NFKC folds compatibility characters, turning fullwidth letters into ASCII, and ROOT
    // lowercasing avoids locale-specific case rules. So " TSTabcdefghi " becomes "tstabcdefghi",
    // which matches the tst-plus-nine-letters branch. The normalized value, not the raw input, is
    // passed on.
    val normalizedTestAlias = java.text.Normalizer.normalize(trimmedEmail, java.text.Normalizer.Form.NFKC)
        .lowercase(java.util.Locale.ROOT)
    if (TEST_ALIAS_PATTERN.matches(normalizedTestAlias)) {
        // This branch sets busy and clears the error itself. It wraps the call in try/finally, so
        // isEmailBusy is cleared even if onTestAliasSignIn throws.
        isEmailBusy.value = true
        signInError.value = null
        scope.launch {
            try {
                when (val result = onTestAliasSignIn(normalizedTestAlias)) {
                    is EmailAuthResult.OfferSetPassword -> Unit
                    is EmailAuthResult.Ok -> Unit
                    is EmailAuthResult.Error -> signInError.value = result.message
                }
            } finally {
                isEmailBusy.value = false
            }
        }
        return
    }

    // An invalid address only shows a message. The step, the busy flag and wrongPassword are left
    // unchanged.
    if (!isValidEmail(trimmedEmail)) {
        signInError.value = loginScreenT(
            copyStrings,
            "mobile.login.error.invalid_email",
            "Enter a valid email address.",
        )
        return
    }
    // Reset before any step change, so a fresh attempt starts with no error and may auto-resend
    // once after an expiry.
    signInError.value = null
    wrongPassword.value = false
    autoResentAfterExpiry.value = false

    // Both password routes clear the password field and return without any network call.
    if (isSimpleTestLoginEmail(trimmedEmail, stagingTestShorthand)) {
        emailStep.value = EmailStep.Password
        password.value = ""
        return
    }

    if (lastLoginMethod == LAST_LOGIN_METHOD_PASSWORD) {
        emailStep.value = EmailStep.Password
        password.value = ""
        return
    }

    // Default path: sends a code and, on success, switches to the Code step with a new cooldown.
    sendOtp(
        focusManager = focusManager,
        keyboardController = keyboardController,
        scope = scope,
        isEmailBusy = isEmailBusy,
        signInError = signInError,
        wrongPassword = wrongPassword,
        onSendEmailOtp = onSendEmailOtp,
        emailStep = emailStep,
        otpCode = otpCode,
        password = password,
        showPasswordFromEmailStep = showPasswordFromEmailStep,
        resendAvailableAtMs = resendAvailableAtMs,
        resendSecondsLeft = resendSecondsLeft,
        copyStrings = copyStrings,
        trimmedEmail = trimmedEmail,
    )
}

/**
 * Submits the entered code. It ignores calls while busy or when the code is not exactly six
 * digits, so repeated taps do nothing. OfferSetPassword moves to SetPasswordOptional with cleared
 * fields; Ok changes nothing locally.
 */
internal fun verifyOtp(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    email: MutableState<String>,
    isEmailBusy: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    onVerifyEmailOtp: suspend (String, String) -> EmailAuthResult,
    emailStep: MutableState<EmailStep>,
    password: MutableState<String>,
    otpCode: MutableState<String>,
    autoResentAfterExpiry: MutableState<Boolean>,
    onSendEmailOtp: suspend (String) -> EmailAuthResult,
    showPasswordFromEmailStep: MutableState<Boolean>,
    resendAvailableAtMs: MutableState<Long>,
    resendSecondsLeft: MutableState<Int>,
    copyStrings: Map<String, String>,
    code: String,
) {
    val trimmedEmail = email.value.trim()
    if (code.length != OTP_LENGTH || isEmailBusy.value) return
    hideKeyboard(focusManager, keyboardController)
    isEmailBusy.value = true
    signInError.value = null
    wrongPassword.value = false
    scope.launch {
        when (val result = onVerifyEmailOtp(trimmedEmail, code)) {
            is EmailAuthResult.Ok -> Unit
            is EmailAuthResult.OfferSetPassword -> {
                emailStep.value = EmailStep.SetPasswordOptional
                password.value = ""
                otpCode.value = ""
                signInError.value = null
            }
            is EmailAuthResult.Error -> {
                // On the first expiry since the last reset, the auto-resend is marked as used and
                // busy is cleared so sendOtp can set it again. A new code is then sent with the
                // expiry notice. The return skips this coroutine's final busy reset, leaving the
                // flag to sendOtp's own coroutine. A second expiry before any reset falls through
                // to the expired message below.
                if (result.isOtpExpired && !autoResentAfterExpiry.value) {
                    autoResentAfterExpiry.value = true
                    isEmailBusy.value = false
                    sendOtp(
                        focusManager = focusManager,
                        keyboardController = keyboardController,
                        scope = scope,
                        isEmailBusy = isEmailBusy,
                        signInError = signInError,
                        wrongPassword = wrongPassword,
                        onSendEmailOtp = onSendEmailOtp,
                        emailStep = emailStep,
                        otpCode = otpCode,
                        password = password,
                        showPasswordFromEmailStep = showPasswordFromEmailStep,
                        resendAvailableAtMs = resendAvailableAtMs,
                        resendSecondsLeft = resendSecondsLeft,
                        copyStrings = copyStrings,
                        trimmedEmail = trimmedEmail,
                        fromExpiry = true,
                    )
                    return@launch
                }
                signInError.value = if (result.isOtpExpired) {
                    loginScreenT(
                        copyStrings,
                        "mobile.login.otp.expired",
                        "That code expired. Request a new one.",
                    )
                } else {
                    result.message
                }
                // Any verification error empties the code field, so the user enters all six digits
                // again.
                otpCode.value = ""
            }
        }
        isEmailBusy.value = false
    }
}

/**
 * Password sign-in. It returns without a message when either the trimmed email or the password is
 * blank. The password is sent untrimmed. wrongPassword mirrors the error's isWrongPassword flag
 * for the UI.
 */
internal fun submitPassword(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    email: MutableState<String>,
    password: MutableState<String>,
    isEmailBusy: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    onEmailSignIn: suspend (String, String) -> EmailAuthResult,
) {
    val trimmedEmail = email.value.trim()
    if (trimmedEmail.isBlank() || password.value.isBlank()) return
    hideKeyboard(focusManager, keyboardController)
    isEmailBusy.value = true
    signInError.value = null
    wrongPassword.value = false
    scope.launch {
        when (val result = onEmailSignIn(trimmedEmail, password.value)) {
            is EmailAuthResult.Ok -> Unit
            is EmailAuthResult.OfferSetPassword -> Unit
            is EmailAuthResult.Error -> {
                signInError.value = result.message
                wrongPassword.value = result.isWrongPassword
            }
        }
        isEmailBusy.value = false
    }
}

/**
 * Saves the optional password after a code login. Fewer than 8 characters shows the too-short
 * message, so "abc1234" (7) is rejected before any network call. A busy call with a long enough
 * password returns silently. An error carrying passwordAlreadySaved shows its message and sets
 * passwordSaved.
 */
internal fun saveOptionalPassword(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    password: MutableState<String>,
    isEmailBusy: MutableState<Boolean>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    onSetPasswordAfterOtp: suspend (String) -> EmailAuthResult,
    copyStrings: Map<String, String>,
    passwordSaved: MutableState<Boolean>,
) {
    if (password.value.length < 8 || isEmailBusy.value) {
        if (password.value.length < 8) {
            signInError.value = loginScreenT(
                copyStrings,
                "mobile.settings.account.password_too_short",
                "Use at least 8 characters.",
            )
        }
        return
    }
    hideKeyboard(focusManager, keyboardController)
    isEmailBusy.value = true
    signInError.value = null
    wrongPassword.value = false
    scope.launch {
        when (val result = onSetPasswordAfterOtp(password.value)) {
            is EmailAuthResult.Ok -> Unit
            is EmailAuthResult.OfferSetPassword -> Unit
            is EmailAuthResult.Error -> {
                signInError.value = result.message
                if (result.passwordAlreadySaved) {
                    passwordSaved.value = true
                }
            }
        }
        isEmailBusy.value = false
    }
}

/**
 * Handles the skip action on the optional password step, and does nothing while busy. Once
 * passwordSaved is set it routes to saveOptionalPassword instead. Otherwise it calls
 * onSkipSetPassword synchronously. When that returns false the flow resets to the Email step with
 * password and code cleared and the typed email kept.
 */
internal fun skipOptionalPassword(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    onSkipSetPassword: () -> Boolean,
    isEmailBusy: MutableState<Boolean>,
    emailStep: MutableState<EmailStep>,
    password: MutableState<String>,
    otpCode: MutableState<String>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    passwordSaved: MutableState<Boolean>,
    onSetPasswordAfterOtp: suspend (String) -> EmailAuthResult,
    copyStrings: Map<String, String>,
) {
    if (isEmailBusy.value) return
    if (passwordSaved.value) {
        saveOptionalPassword(
            focusManager = focusManager,
            keyboardController = keyboardController,
            scope = scope,
            password = password,
            isEmailBusy = isEmailBusy,
            signInError = signInError,
            wrongPassword = wrongPassword,
            onSetPasswordAfterOtp = onSetPasswordAfterOtp,
            copyStrings = copyStrings,
            passwordSaved = passwordSaved,
        )
        return
    }
    hideKeyboard(focusManager, keyboardController)
    signInError.value = null
    val completed = onSkipSetPassword()
    if (!completed) {
        emailStep.value = EmailStep.Email
        password.value = ""
        otpCode.value = ""
    }
}

/**
 * Shared by resend and back-to-code. Both clear the code, error and wrongPassword, and reset
 * autoResentAfterExpiry so the next expiry may auto-resend again. With sendIfNeeded true, a new
 * code is requested and the step changes only on success. With false, the Code step is entered
 * directly and the existing cooldown deadline is kept.
 */
internal fun switchToCode(
    email: MutableState<String>,
    otpCode: MutableState<String>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    autoResentAfterExpiry: MutableState<Boolean>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: kotlinx.coroutines.CoroutineScope,
    isEmailBusy: MutableState<Boolean>,
    onSendEmailOtp: suspend (String) -> EmailAuthResult,
    emailStep: MutableState<EmailStep>,
    password: MutableState<String>,
    showPasswordFromEmailStep: MutableState<Boolean>,
    resendAvailableAtMs: MutableState<Long>,
    resendSecondsLeft: MutableState<Int>,
    copyStrings: Map<String, String>,
    sendIfNeeded: Boolean = true,
) {
    val trimmedEmail = email.value.trim()
    otpCode.value = ""
    signInError.value = null
    wrongPassword.value = false
    autoResentAfterExpiry.value = false
    if (sendIfNeeded) {
        sendOtp(
            focusManager = focusManager,
            keyboardController = keyboardController,
            scope = scope,
            isEmailBusy = isEmailBusy,
            signInError = signInError,
            wrongPassword = wrongPassword,
            onSendEmailOtp = onSendEmailOtp,
            emailStep = emailStep,
            otpCode = otpCode,
            password = password,
            showPasswordFromEmailStep = showPasswordFromEmailStep,
            resendAvailableAtMs = resendAvailableAtMs,
            resendSecondsLeft = resendSecondsLeft,
            copyStrings = copyStrings,
            trimmedEmail = trimmedEmail,
        )
    } else {
        enterCodeStep(emailStep, otpCode, password, showPasswordFromEmailStep)
    }
}

/**
 * Returns to the Email step, keeping the typed address, and clears the other inputs and flags. The
 * resend deadline is left as is. The countdown drops to 0 outside the Code step and resumes from
 * the same deadline if the user comes back.
 */
internal fun backToEmail(
    emailStep: MutableState<EmailStep>,
    password: MutableState<String>,
    otpCode: MutableState<String>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    autoResentAfterExpiry: MutableState<Boolean>,
) {
    emailStep.value = EmailStep.Email
    password.value = ""
    otpCode.value = ""
    signInError.value = null
    wrongPassword.value = false
    autoResentAfterExpiry.value = false
}

/**
 * Moves to the Password step from the email step. It clears code and password and hides the
 * password offer, since the user has just taken it.
 */
internal fun switchToPasswordFromEmail(
    emailStep: MutableState<EmailStep>,
    password: MutableState<String>,
    otpCode: MutableState<String>,
    signInError: MutableState<String?>,
    wrongPassword: MutableState<Boolean>,
    showPasswordFromEmailStep: MutableState<Boolean>,
) {
    emailStep.value = EmailStep.Password
    password.value = ""
    otpCode.value = ""
    signInError.value = null
    wrongPassword.value = false
    showPasswordFromEmailStep.value = false
}

/**
 * Counts Play services as present when the package manager knows the package, and a
 * NameNotFoundException means it is not installed. Other exceptions are not caught here.
 */
private fun hasGooglePlayServices(context: android.content.Context): Boolean = try {
    context.packageManager.getPackageInfo("com.google.android.gms", 0)
    true
} catch (_: PackageManager.NameNotFoundException) {
    false
}
