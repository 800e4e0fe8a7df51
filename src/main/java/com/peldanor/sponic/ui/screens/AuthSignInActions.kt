/*
 * The action block of the sign-in screen: the Google button (when Play services are present), a
 * divider, then the form of the current email step (Email, Password, Code or
 * SetPasswordOptional). It holds no state. Every value arrives as a plain value and every user
 * action leaves through a callback, so LoginScreen's helpers own the whole state machine. While
 * either sign-in path is busy every input is disabled, so two requests never run at once.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Height of every full-width action in the block. */
private val ACTION_HEIGHT = 52.dp

/**
 * Draws the sign-in actions for [emailStep]. [lastLoginMethod] marks the method used last time;
 * [autoResentAfterExpiry] only changes the code step's hint once a new code was sent for an
 * expired one.
 */
@Composable
internal fun AuthSignInActions(
    emailStep: EmailStep,
    email: String,
    password: String,
    otpCode: String,
    isGoogleSigningIn: Boolean,
    isEmailBusy: Boolean,
    canUseGoogleSignIn: Boolean,
    signInError: String?,
    wrongPassword: Boolean,
    lastLoginMethod: String?,
    autoResentAfterExpiry: Boolean,
    showPasswordFromEmailStep: Boolean,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onOtpChange: (String) -> Unit,
    onVerifyOtp: () -> Unit,
    onResendOtp: () -> Unit,
    resendSecondsLeft: Int,
    onGoogleSignIn: () -> Unit,
    onContinueWithEmail: () -> Unit,
    onSubmitPassword: () -> Unit,
    onBackToEmail: () -> Unit,
    onUsePasswordInstead: () -> Unit,
    onBackToCode: () -> Unit,
    onSaveOptionalPassword: () -> Unit,
    onSkipPasswordSetup: () -> Unit,
) {
    // The fields are disabled along with the buttons while either flag is set, so the email,
    // password or code cannot change under a request that is already running.
    val submitting = isGoogleSigningIn || isEmailBusy
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Google path is offered only on the first step, so a started email flow stays on
        // screen alone.
        if (canUseGoogleSignIn && emailStep == EmailStep.Email) {
            // The fixed white container and near-black content keep this button the same in light
            // and dark themes, unlike the themed email buttons below.
            Button(
                onClick = onGoogleSignIn,
                modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT),
                enabled = !submitting,
                shape = SponicShapes.button,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFFFFF),
                    contentColor = Color(0xFF1F1F1F),
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
            ) {
                // Only the Google flag swaps the label for a spinner. While an email request runs,
                // this button is just disabled and keeps its text.
                if (isGoogleSigningIn) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    // A null or any other lastLoginMethod value gives the plain label.
                    Text(
                        if (lastLoginMethod == LAST_LOGIN_METHOD_GOOGLE) {
                            "Continue with Google (last used)"
                        } else {
                            "Continue with Google"
                        },
                    )
                }
            }
            // The divider and its spacing belong to the Google block, so without Google the email
            // form starts at the top with no separator.
            Spacer(Modifier.height(SponicaSpacing.step4))
            HorizontalDivider()
            Spacer(Modifier.height(SponicaSpacing.step4))
        }

        // Exactly one step's form is composed at a time, which is why the password field tag and
        // the USE_PASSWORD tag can be reused across steps without clashing in tests.
        when (emailStep) {
            EmailStep.Email -> {
                // The keyboard's Done action calls onContinueWithEmail directly, without the
                // non-blank check that the Continue button applies, so that callback can also
                // receive blank input.
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    modifier = Modifier.fillMaxWidth().testTag(LoginTestTags.EMAIL_FIELD),
                    enabled = !submitting,
                    label = { Text("Email address") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onContinueWithEmail() }),
                    singleLine = true,
                )
                // The error line brings its own small spacer, and the step3 gap below always
                // follows, with or without a message.
                SignInErrorLine(signInError)
                Spacer(Modifier.height(SponicaSpacing.step3))
                // Whitespace-only input counts as empty, so "  " keeps Continue disabled. The
                // field still hands the untrimmed text to onEmailChange.
                Button(
                    onClick = onContinueWithEmail,
                    modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT).testTag(LoginTestTags.CONTINUE_BUTTON),
                    enabled = email.trim().isNotBlank() && !submitting,
                    shape = SponicShapes.button,
                ) {
                    Text(if (isEmailBusy) "Sending…" else "Continue")
                }
                // Without this flag the email step offers no password route of its own.
                if (showPasswordFromEmailStep) {
                    TextButton(
                        onClick = onUsePasswordInstead,
                        modifier = Modifier.testTag(LoginTestTags.USE_PASSWORD),
                        enabled = !submitting,
                    ) {
                        Text("Sign in with my password")
                    }
                }
            }

            // The email is shown trimmed and read-only; changing it goes through onBackToEmail.
            EmailStep.Password -> {
                Text(
                    text = email.trim(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(SponicaSpacing.step3))
                // Done calls onSubmitPassword without the non-blank check the buttons use, so that
                // callback can also receive an empty password.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = Modifier.fillMaxWidth().testTag(LoginTestTags.PASSWORD_FIELD),
                    enabled = !submitting,
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSubmitPassword() }),
                    singleLine = true,
                )
                SignInErrorLine(signInError)
                Spacer(Modifier.height(SponicaSpacing.step3))
                // After a wrong password the code login becomes the primary action.
                if (wrongPassword) {
                    // Both code actions in this step call onResendOtp, the same callback as the
                    // code step's resend button, so asking for a code from here goes through the
                    // resend path.
                    Button(
                        onClick = onResendOtp,
                        modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT),
                        enabled = !submitting,
                        shape = SponicShapes.button,
                    ) {
                        Text("Email me a code instead")
                    }
                    Spacer(Modifier.height(SponicaSpacing.step2))
                    OutlinedButton(
                        onClick = onSubmitPassword,
                        modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT),
                        enabled = password.isNotBlank() && !submitting,
                        shape = SponicShapes.button,
                    ) {
                        Text("Try another password")
                    }
                } else {
                    // Only this variant carries SUBMIT_PASSWORD. After a wrong password the retry
                    // button has no tag, so a test that looks up that tag finds nothing in that
                    // case.
                    Button(
                        onClick = onSubmitPassword,
                        modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT).testTag(LoginTestTags.SUBMIT_PASSWORD),
                        enabled = password.isNotBlank() && !submitting,
                        shape = SponicShapes.button,
                    ) {
                        Text(if (isEmailBusy) "Signing in…" else "Sign in with password")
                    }
                    // Without a wrong password, the code route is only a text link under the
                    // primary sign-in button.
                    TextButton(onClick = onResendOtp, enabled = !submitting) {
                        Text("Email me a code instead")
                    }
                }
                // This calls onBackToCode only; nothing in this block sends a code on this path.
                TextButton(onClick = onBackToCode, enabled = !submitting) {
                    Text("I already have a code")
                }
                // The password and code steps both show this link, and both call the same
                // onBackToEmail.
                TextButton(onClick = onBackToEmail, enabled = !submitting) {
                    Text("Use another email")
                }
            }

            EmailStep.Code -> {
                // The hint fixes the code length at six, which matches the button's length check
                // below.
                Text(
                    text = "We sent a 6-digit code to ${email.trim()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(SponicaSpacing.step3))
                // Input reaches onOtpChange unfiltered. The NumberPassword keyboard only suggests
                // digits, so letters or spaces can still arrive.
                OutlinedTextField(
                    value = otpCode,
                    onValueChange = onOtpChange,
                    modifier = Modifier.fillMaxWidth().testTag(LOGIN_OTP_FIELD_TAG),
                    enabled = !submitting,
                    label = { Text("6-digit code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onVerifyOtp() }),
                    singleLine = true,
                )
                SignInErrorLine(signInError)
                Spacer(Modifier.height(SponicaSpacing.step3))
                // Only the length is checked: "12345" keeps the button off, while both "123456"
                // and "12a45 " enable it. Done calls onVerifyOtp with no check at all.
                Button(
                    onClick = onVerifyOtp,
                    modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT).testTag(LOGIN_VERIFY_CODE_TAG),
                    enabled = otpCode.length == 6 && !submitting,
                    shape = SponicShapes.button,
                ) {
                    Text(if (isEmailBusy) "Checking…" else "Confirm code")
                }
                // Resend waits out the cooldown; after one automatic resend it says so.
                TextButton(onClick = onResendOtp, enabled = !submitting && resendSecondsLeft <= 0) {
                    // With 30 seconds left, the label reads "Resend in 30s" and the button is off.
                    // At 0 or below it is enabled, and autoResentAfterExpiry only chooses between
                    // the two ready wordings.
                    Text(
                        when {
                            resendSecondsLeft > 0 -> "Resend in ${resendSecondsLeft}s"
                            autoResentAfterExpiry -> "Send another code"
                            else -> "Send a new code"
                        },
                    )
                }
                // This uses the same tag as the email step's password link; only one of the two is
                // ever composed.
                TextButton(
                    onClick = onUsePasswordInstead,
                    modifier = Modifier.testTag(LoginTestTags.USE_PASSWORD),
                    enabled = !submitting,
                ) {
                    Text("Sign in with my password")
                }
                TextButton(onClick = onBackToEmail, enabled = !submitting) {
                    Text("Use another email")
                }
            }

            // Both choices in this step leave through callbacks; this block saves nothing itself.
            EmailStep.SetPasswordOptional -> {
                Text(
                    text = "Set a password for faster sign-in next time — optional",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(SponicaSpacing.step3))
                // Done calls onSaveOptionalPassword without the eight-character check the Save
                // button applies.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = Modifier.fillMaxWidth().testTag(LoginTestTags.PASSWORD_FIELD),
                    enabled = !submitting,
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSaveOptionalPassword() }),
                    singleLine = true,
                )
                SignInErrorLine(signInError)
                Spacer(Modifier.height(SponicaSpacing.step3))
                // Length counts characters, spaces included: a 7-character password keeps Save
                // disabled, and an 8-character one enables it.
                Button(
                    onClick = onSaveOptionalPassword,
                    modifier = Modifier.fillMaxWidth().height(ACTION_HEIGHT),
                    enabled = password.length >= 8 && !submitting,
                    shape = SponicShapes.button,
                ) {
                    Text("Save password")
                }
                TextButton(onClick = onSkipPasswordSetup, enabled = !submitting) {
                    Text("Skip for now")
                }
            }
        }
    }
}

/** Test tag of the one-time code field. */
internal const val LOGIN_OTP_FIELD_TAG = "login.otp"

/** Test tag of the confirm-code button. */
internal const val LOGIN_VERIFY_CODE_TAG = "login.verify_code"

/** The shared error or notice line under a step's field, tagged for tests. */
@Composable
private fun SignInErrorLine(message: String?) {
    // A null message returns before the spacer, so no empty gap is left under the field.
    if (message == null) return
    Spacer(Modifier.height(SponicaSpacing.step2))
    // Every message, notices included, uses the error colour and the ERROR tag, so tests find
    // either kind under that one tag.
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().testTag(LoginTestTags.ERROR),
    )
}
