/*
 * Renders the sign-in screen as one scrolling column: a brand header, an optional Google button,
 * then exactly one of four email sub-steps chosen by emailStep (Email, Password, Code,
 * SetPasswordOptional). All state is hoisted MutableState owned by the caller. This body only
 * reads it for display and writes it during plain field edits. Every request is handed to a helper
 * such as continueWithEmail, submitPassword, switchToCode, verifyOtp, sendOtp or
 * saveOptionalPassword, together with the suspend callbacks and the shared state holders. Because
 * emailStep.value is read here, any helper that changes it recomposes the screen into the matching
 * branch. isGoogleSigningIn and isEmailBusy combine into one submitting flag that disables every
 * input while a request runs.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.network.GoogleIdTokenPayload
import com.peldanor.sponic.ui.components.clearFocusOnScroll
import com.peldanor.sponic.ui.components.SponicaBrandWordmark
import com.peldanor.sponic.ui.components.HeaderBuildLabel
import com.peldanor.sponic.ui.theme.RuntimeBrandColors
import kotlinx.coroutines.CoroutineScope

/**
 * Extends BoxWithConstraintsScope so that maxHeight, the incoming height constraint, can drive the
 * compact layout. The remembered click and keyboard lambdas below are keyed only on the callbacks,
 * scope, context, focus objects and copyStrings. The MutableState holders are not keys: the same
 * holder objects are captured, and their .value is read when the action fires, so a cached lambda
 * still sees the latest email, password or code.
 */
@Suppress("MaxLineLength", "FunctionParameterNaming", "ktlint:standard:max-line-length")
@Composable
internal fun BoxWithConstraintsScope.LoginScreenBoxContent(
  focusManager: androidx.compose.ui.focus.FocusManager,
  keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
  isGoogleSigningIn: MutableState<Boolean>,
  isEmailBusy: MutableState<Boolean>,
  sessionExpiredNotice: Boolean,
  canUseGoogleSignIn: Boolean,
  scope: CoroutineScope,
  context: Context,
  onGoogleContinue: suspend (idToken: String, audience: String?, oidcEnvelope: String?, data: GoogleIdTokenPayload?, serverClientIdForCredentialManager: String?) -> EmailAuthResult,
  copyStrings: Map<String, String>,
  stagingTestShorthand: Boolean,
  onEmailSignIn: suspend (email: String, password: String) -> EmailAuthResult,
  onTestAliasSignIn: suspend (alias: String) -> EmailAuthResult,
  lastLoginMethod: String?,
  onSendEmailOtp: suspend (email: String) -> EmailAuthResult,
  onVerifyEmailOtp: suspend (email: String, code: String) -> EmailAuthResult,
  onSetPasswordAfterOtp: suspend (password: String) -> EmailAuthResult,
  onSkipSetPassword: () -> Boolean,
  uiLanguageCode: String,
  signInError: MutableState<String?>,
  wrongPassword: MutableState<Boolean>,
  emailStep: MutableState<EmailStep>,
  email: MutableState<String>,
  showPasswordFromEmailStep: MutableState<Boolean>,
  autoResentAfterExpiry: MutableState<Boolean>,
  password: MutableState<String>,
  otpCode: MutableState<String>,
  resendAvailableAtMs: MutableState<Long>,
  resendSecondsLeft: MutableState<Int>,
  passwordSaved: MutableState<Boolean>,
) {
  // A height under 420 dp switches every spacing pair to its smaller value. For example, maxHeight
  // 380 dp gives 20 dp side padding, a 20 dp header spacer, 12 dp around the divider, 10 dp after
  // fields and 48 dp buttons. At 420 dp or more the values are 32, 32, 18, 14 and 52.
  val compactHeight = maxHeight < 420.dp
  val screenHorizontalPadding = if (compactHeight) 20.dp else 32.dp
  val headerBottomSpacer = if (compactHeight) 20.dp else 32.dp
  val divider = if (compactHeight) 12.dp else 18.dp
  val afterField = if (compactHeight) 10.dp else 14.dp
  val actionHeight = if (compactHeight) 48.dp else 52.dp
  // One flag for both flows, so the Google and email requests can never be started together. While
  // either busy flag is true, every field and button below has enabled set to false.
  val submitting = isGoogleSigningIn.value || isEmailBusy.value
  // The status bar, navigation bar and IME insets are applied before verticalScroll, so the scroll
  // viewport already excludes them and a focused field can scroll clear of the keyboard. The final
  // padding sits inside the scrolled content. Tall screens centre the form vertically; compact
  // heights start it at the top.
  Column(
    modifier = Modifier
      .fillMaxSize(1f)
      .statusBarsPadding()
      .navigationBarsPadding()
      .imePadding()
      .verticalScroll(rememberScrollState())
      .clearFocusOnScroll(focusManager, keyboardController)
      .padding(screenHorizontalPadding),
    verticalArrangement = if (compactHeight) Arrangement.Top else Arrangement.Center,
    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
  ) {
    // Caps the form at 420 dp wide. fillMaxWidth comes after widthIn, so the form fills narrow
    // screens but stops at the cap on wide ones, and the inner column is centred by the outer one.
    Column(
      modifier = Modifier
        .widthIn(max = 420.dp)
        .fillMaxWidth(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
      // The wordmark box takes 68% of the width and 96 dp of height on compact screens, otherwise
      // 80% and 118 dp, never wider than 340 dp. The inner SponicaWordmark is 68 or 84 dp tall and
      // sits inside the 18 dp content padding.
      SponicaBrandWordmark(
        modifier = Modifier
          .fillMaxWidth(if (compactHeight) 0.68f else 0.8f)
          .widthIn(max = 340.dp)
          .height(if (compactHeight) 96.dp else 118.dp),
        contentScale = ContentScale.Fit,
        fallback = {
          com.peldanor.sponic.ui.components
            .SponicaWordmarkText(testTag = null, modifier = Modifier.height(if (compactHeight) 68.dp else 84.dp))
        },
      )
      HeaderBuildLabel(
        modifier = Modifier.padding(top = 2.dp),
      )
      // If RuntimeBrandColors.tagline is null, English also uses the localized copy. The testTag
      // lets UI tests find the tagline whichever source supplied it.
      Text(
        // The runtime brand tagline is only used for English; otherwise the localized copy.
        text =
          RuntimeBrandColors.tagline?.takeIf { uiLanguageCode == "en" }
            ?: loginScreenT(copyStrings, "mobile.login.tagline", "Cultivating Richer Social Encounters"),
        modifier = Modifier
          .padding(top = com.peldanor.sponic.ui.theme.SponicaSpacing.step1)
          .testTag("login.tagline"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
      )
      // The expiry notice appears only when the caller passes sessionExpiredNotice. It sits
      // between the tagline and the header spacer, so the form below keeps the same spacing either
      // way.
      if (sessionExpiredNotice) {
        Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step3))
        Text(
          text =
            loginScreenT(
              copyStrings,
              "mobile.login.session_expired",
              "Your session expired — please sign in.",
            ),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
          textAlign = TextAlign.Center,
        )
      }
      Spacer(modifier = Modifier.height(headerBottomSpacer))
      // When Google sign-in is unavailable, nothing in this block is drawn, divider included. The
      // email form then starts right after the header spacer.
      if (canUseGoogleSignIn) {
        // The click lambda is cached per key set and passes the shared state holders to
        // signInWithGoogle. The container and content colours are fixed literals rather than theme
        // colours, so the button looks the same in every colour scheme.
        Button(
          onClick =
            remember(
              focusManager,
              keyboardController,
              scope,
              context,
              copyStrings,
              onGoogleContinue,
            ) {
              { signInWithGoogle(focusManager, keyboardController, scope, isGoogleSigningIn, signInError, wrongPassword, context, onGoogleContinue, copyStrings) }
            },
          modifier =
            Modifier
              .fillMaxWidth(1f)
              .height(actionHeight),
          enabled =
            !submitting,
          shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
          colors =
            ButtonDefaults.buttonColors(
              containerColor = androidx.compose.ui
                .graphics.Color(0xFFFFFFFF),
              contentColor = androidx.compose.ui
                .graphics.Color(0xFF1F1F1F),
            ),
          elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
          content = {
            GoogleSignInButtonContent(
              isGoogleSigningIn = isGoogleSigningIn,
              copyStrings = copyStrings,
            )
          },
        )
        // Equal spacing above and below the divider, 12 dp or 18 dp depending on compactHeight.
        Spacer(modifier = Modifier.height(divider))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(divider))
      }

      // Only one branch is composed at a time. Leaving a branch drops its fields, but their values
      // survive in the hoisted state; that is why the helpers receive password and otpCode, so
      // they can reset them when moving between steps.
      when (emailStep.value) {
        // The Email step takes a single identifier field. The Continue button and the keyboard
        // Done action call continueWithEmail with identical arguments, so either path goes through
        // the same flow.
        EmailStep.Email -> {
          OutlinedTextField(
            value = email.value,
            onValueChange = remember {
              {
                // Any edit clears a shown error and hides the password shortcut. The shortcut
                // therefore only appears for the address as it was last submitted, not for one
                // being retyped.
                email.value = it
                signInError.value = null
                showPasswordFromEmailStep.value = false
              }
            },
            modifier = Modifier
              .fillMaxWidth(1f)
              .testTag("login.email"),
            enabled = !submitting,
            label = {
              Text(
                loginScreenT(
                  copyStrings,
                  "mobile.login.email.label",
                  "E-Mail-Adresse, Staging-Test-ID (5 Buchstaben), Session",
                ),
              )
            },
            keyboardOptions =
              KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
              ),
            keyboardActions =
              remember(
                stagingTestShorthand,
                scope,
                lastLoginMethod,
                focusManager,
                keyboardController,
                onEmailSignIn,
                onTestAliasSignIn,
                copyStrings,
                onSendEmailOtp,
              ) {
                // Built once per key set, like the Continue button's lambda. email, emailStep,
                // password and the resend counters are passed as holders, so their current values
                // reach continueWithEmail without being keys.
                KeyboardActions(
                  onDone = {
                    continueWithEmail(
                      stagingTestShorthand = stagingTestShorthand,
                      scope = scope,
                      lastLoginMethod = lastLoginMethod,
                      email = email,
                      focusManager = focusManager,
                      keyboardController = keyboardController,
                      isEmailBusy = isEmailBusy,
                      signInError = signInError,
                      wrongPassword = wrongPassword,
                      onEmailSignIn = onEmailSignIn,
                      showPasswordFromEmailStep = showPasswordFromEmailStep,
                      onTestAliasSignIn = onTestAliasSignIn,
                      copyStrings = copyStrings,
                      autoResentAfterExpiry = autoResentAfterExpiry,
                      emailStep = emailStep,
                      password = password,
                      onSendEmailOtp = onSendEmailOtp,
                      otpCode = otpCode,
                      resendAvailableAtMs = resendAvailableAtMs,
                      resendSecondsLeft = resendSecondsLeft,
                    )
                  },
                )
              },
            singleLine = true,
          )
          // The staging hint shows only in staging shorthand mode while the field is blank. It
          // disappears at the first typed character, because isBlank is checked on every
          // recomposition.
          if (stagingTestShorthand && email.value.isBlank()) {
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step2))
            Text(
              text =
                loginScreenT(
                  copyStrings,
                  "mobile.login.staging_test_hint",
                  "Staging: type just the 5-letter test id from staging-login (like tvadu).",
                ),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodySmall,
              textAlign = TextAlign.Center,
              modifier = Modifier.testTag("login.staging_test_hint"),
            )
          }
          // The error line appears only while signInError holds text. Typing in the field sets it
          // back to null, so the line vanishes on the next edit. Only this step's error text
          // carries the login.error tag.
          signInError.value?.let { msg ->
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step2))
            Text(
              text = msg,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodySmall,
              textAlign = TextAlign.Center,
              modifier = Modifier.testTag("login.error"),
            )
          }
          Spacer(modifier = Modifier.height(afterField))
          // Enabled once the trimmed email has any visible character and nothing is submitting. An
          // input of only spaces keeps the button disabled.
          Button(
            onClick =
              remember(
                stagingTestShorthand,
                scope,
                lastLoginMethod,
                focusManager,
                keyboardController,
                onEmailSignIn,
                onTestAliasSignIn,
                copyStrings,
                onSendEmailOtp,
              ) {
                {
                  continueWithEmail(
                    stagingTestShorthand = stagingTestShorthand,
                    scope = scope,
                    lastLoginMethod = lastLoginMethod,
                    email = email,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    isEmailBusy = isEmailBusy,
                    signInError = signInError,
                    wrongPassword = wrongPassword,
                    onEmailSignIn = onEmailSignIn,
                    showPasswordFromEmailStep = showPasswordFromEmailStep,
                    onTestAliasSignIn = onTestAliasSignIn,
                    copyStrings = copyStrings,
                    autoResentAfterExpiry = autoResentAfterExpiry,
                    emailStep = emailStep,
                    password = password,
                    onSendEmailOtp = onSendEmailOtp,
                    otpCode = otpCode,
                    resendAvailableAtMs = resendAvailableAtMs,
                    resendSecondsLeft = resendSecondsLeft,
                  )
                }
              },
            modifier =
              Modifier
                .fillMaxWidth(1f)
                .height(actionHeight)
                .testTag("login.continue"),
            enabled =
              email.value.trim().isNotBlank() &&
                !submitting,
            shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
            colors =
              ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
              ),
            content = { Text(loginScreenT(copyStrings, "mobile.login.continue", "Weiter")) },
          )
          // This shortcut is shown only after showPasswordFromEmailStep has been set.
          // continueWithEmail receives that holder, and the field's edit handler resets it to
          // false.
          if (showPasswordFromEmailStep.value) {
            TextButton(
              onClick =
                remember {
                  { switchToPasswordFromEmail(emailStep, password, otpCode, signInError, wrongPassword, showPasswordFromEmailStep) }
                },
              modifier = Modifier.testTag("login.use_password"),
              enabled = !submitting,
              content = {
                Text(
                  loginScreenT(
                    copyStrings,
                    "mobile.login.use_password",
                    "Mit meinem Passwort anmelden",
                  ),
                )
              },
            )
          }
        }
        // The Password step echoes the trimmed email as plain text, so the address cannot be
        // edited here. Changing it requires the back button, which calls backToEmail.
        EmailStep.Password -> {
          Text(
            text = email.value.trim(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(1f),
          )
          Spacer(modifier = Modifier.height(afterField))
          OutlinedTextField(
            value = password.value,
            onValueChange = remember {
              {
                // Typing a new password clears the error and resets wrongPassword. That switches
                // the buttons below back from the failed-attempt layout to the normal one.
                password.value = it
                signInError.value = null
                wrongPassword.value = false
              }
            },
            modifier =
              Modifier
                .fillMaxWidth(1f)
                .testTag("login.password"),
            enabled = !submitting,
            label = { Text(loginScreenT(copyStrings, "mobile.login.password_optional", "Passwort (optional)")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions =
              KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
              ),
            keyboardActions =
              remember(focusManager, keyboardController, scope, onEmailSignIn) {
                // Done on the keyboard submits through the same submitPassword call as the
                // buttons, with the same state holders.
                KeyboardActions(onDone = { submitPassword(focusManager, keyboardController, scope, email, password, isEmailBusy, signInError, wrongPassword, onEmailSignIn) })
              },
            singleLine = true,
          )
          Text(
            text =
              loginScreenT(
                copyStrings,
                "mobile.login.password.caption",
                "Only if you already set a password in Settings.",
              ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
              .fillMaxWidth(1f)
              .padding(top = 6.dp),
          )
          signInError.value?.let { msg ->
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step2))
            Text(
              text = msg,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodySmall,
              textAlign = TextAlign.Center,
            )
          }
          Spacer(modifier = Modifier.height(afterField))
          // After a failed attempt (wrongPassword true), the email-code login becomes the filled
          // primary button and retrying the password becomes an outlined button. Otherwise the
          // password submit is primary and the code option is a text link. Both code actions call
          // switchToCode with the same arguments, ending in true.
          if (wrongPassword.value) {
            Button(
              onClick =
                remember(focusManager, keyboardController, scope, onSendEmailOtp, copyStrings) {
                  { switchToCode(email, otpCode, signInError, wrongPassword, autoResentAfterExpiry, focusManager, keyboardController, scope, isEmailBusy, onSendEmailOtp, emailStep, password, showPasswordFromEmailStep, resendAvailableAtMs, resendSecondsLeft, copyStrings, true) }
                },
              modifier =
                Modifier
                  .fillMaxWidth(1f)
                  .height(actionHeight),
              enabled = !submitting,
              shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
              colors =
                ButtonDefaults.buttonColors(
                  containerColor = MaterialTheme.colorScheme.primary,
                ),
              content = {
                Text(loginScreenT(copyStrings, "mobile.login.use_code_instead", "Login per E-Mail-Code"))
              },
            )
            // Gap between the primary code button and the outlined retry button in the
            // failed-attempt layout.
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step2))
            // Retrying needs a non-blank password. The field is not cleared by this composable
            // after a failure, so the previous entry can be edited and resent.
            OutlinedButton(
              onClick =
                remember(focusManager, keyboardController, scope, onEmailSignIn) {
                  { submitPassword(focusManager, keyboardController, scope, email, password, isEmailBusy, signInError, wrongPassword, onEmailSignIn) }
                },
              modifier =
                Modifier
                  .fillMaxWidth(1f)
                  .height(actionHeight),
              enabled = password.value.isNotBlank() && !submitting,
              shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
              content = {
                Text(loginScreenT(copyStrings, "mobile.login.try_password_again", "Anderes Passwort versuchen"))
              },
            )
          } else {
            // Only this layout carries the login.submit_password tag, so tests can tell it apart
            // from the retry button. Its label switches to the signing-in text while isEmailBusy
            // is true.
            Button(
              onClick =
                remember(focusManager, keyboardController, scope, onEmailSignIn) {
                  { submitPassword(focusManager, keyboardController, scope, email, password, isEmailBusy, signInError, wrongPassword, onEmailSignIn) }
                },
              modifier =
                Modifier
                  .fillMaxWidth(1f)
                  .height(actionHeight)
                  .testTag("login.submit_password"),
              enabled = password.value.isNotBlank() && !submitting,
              shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
              colors =
                ButtonDefaults.buttonColors(
                  containerColor = MaterialTheme.colorScheme.primary,
                ),
              content = {
                Text(
                  if (isEmailBusy.value) {
                    loginScreenT(
                      copyStrings,
                      "mobile.login.password.signing_in",
                      "Anmeldung…",
                    )
                  } else {
                    loginScreenT(
                      copyStrings,
                      "mobile.login.password.submit",
                      "Mit Passwort anmelden",
                    )
                  },
                )
              },
            )
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step1))
            TextButton(
              onClick =
                remember(focusManager, keyboardController, scope, onSendEmailOtp, copyStrings) {
                  { switchToCode(email, otpCode, signInError, wrongPassword, autoResentAfterExpiry, focusManager, keyboardController, scope, isEmailBusy, onSendEmailOtp, emailStep, password, showPasswordFromEmailStep, resendAvailableAtMs, resendSecondsLeft, copyStrings, true) }
                },
              enabled = !submitting,
              content = {
                Text(loginScreenT(copyStrings, "mobile.login.use_code_instead", "Login per E-Mail-Code"))
              },
            )
          }
          // Back to the email step is offered in both button layouts. backToEmail receives the
          // password, code, error, wrongPassword and autoResentAfterExpiry holders as well as
          // emailStep.
          TextButton(
            onClick =
              remember {
                { backToEmail(emailStep, password, otpCode, signInError, wrongPassword, autoResentAfterExpiry) }
              },
            enabled = !submitting,
            content = {
              Text(loginScreenT(copyStrings, "mobile.login.otp.back", "Andere E-Mail-Adresse"))
            },
          )
        }
        EmailStep.Code -> {
          Text(
            text =
              loginScreenT(
                copyStrings,
                "mobile.login.otp.sent_to",
                "We sent a 6-digit code to {email}",
              ).replace("{email}", email.value.trim()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(1f),
          )
          Spacer(modifier = Modifier.height(afterField))
          OutlinedTextField(
            value = otpCode.value,
            // Keeps only digits (at most 6) and verifies as soon as the code is complete.
            onValueChange =
              remember(focusManager, keyboardController, scope, onVerifyEmailOtp, onSendEmailOtp, copyStrings) {
                { new: String ->
                  val digits = new.filter { it.isDigit() }.take(6)
                  // For example, pasting "12 34-56 78" keeps the digits "12345678", then take(6)
                  // stores "123456" and verification starts at once. Because of take(6), the
                  // stored code never exceeds six digits.
                  otpCode.value = digits
                  signInError.value = null
                  if (digits.length == 6) {
                    verifyOtp(focusManager, keyboardController, scope, email, isEmailBusy, signInError, wrongPassword, onVerifyEmailOtp, emailStep, password, otpCode, autoResentAfterExpiry, onSendEmailOtp, showPasswordFromEmailStep, resendAvailableAtMs, resendSecondsLeft, copyStrings, digits)
                  }
                }
              },
            modifier = Modifier.fillMaxWidth(1f),
            enabled = !submitting,
            label = { Text(loginScreenT(copyStrings, "mobile.login.otp.field_label", "6-digit code")) },
            keyboardOptions =
              KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
              ),
            keyboardActions =
              remember(focusManager, keyboardController, scope, onVerifyEmailOtp, onSendEmailOtp, copyStrings) {
                // Done does nothing until exactly six digits are present. Shorter input is ignored
                // without showing an error.
                KeyboardActions(
                  onDone = {
                    if (otpCode.value.length == 6) {
                      verifyOtp(focusManager, keyboardController, scope, email, isEmailBusy, signInError, wrongPassword, onVerifyEmailOtp, emailStep, password, otpCode, autoResentAfterExpiry, onSendEmailOtp, showPasswordFromEmailStep, resendAvailableAtMs, resendSecondsLeft, copyStrings, otpCode.value)
                    }
                  },
                )
              },
            singleLine = true,
          )
          signInError.value?.let { msg ->
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step2))
            Text(
              text = msg,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodySmall,
              textAlign = TextAlign.Center,
            )
          }
          Spacer(modifier = Modifier.height(afterField))
          // Verification uses the stored otpCode value, which is always digits only. The button
          // stays disabled below six digits, and its label shows the checking text while
          // isEmailBusy is true.
          Button(
            onClick =
              remember(focusManager, keyboardController, scope, onVerifyEmailOtp, onSendEmailOtp, copyStrings) {
                { verifyOtp(focusManager, keyboardController, scope, email, isEmailBusy, signInError, wrongPassword, onVerifyEmailOtp, emailStep, password, otpCode, autoResentAfterExpiry, onSendEmailOtp, showPasswordFromEmailStep, resendAvailableAtMs, resendSecondsLeft, copyStrings, otpCode.value) }
              },
            modifier =
              Modifier
                .fillMaxWidth(1f)
                .height(actionHeight),
            enabled = otpCode.value.length == 6 && !submitting,
            shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
            colors =
              ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
              ),
            content = {
              val busy = isEmailBusy.value
              Text(
                if (busy) {
                  loginScreenT(copyStrings, "mobile.login.otp.verifying", "Checking…")
                } else {
                  loginScreenT(copyStrings, "mobile.login.otp.submit", "Code bestätigen")
                },
              )
            },
          )
          Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step1))
          // Resend stays disabled while resendSecondsLeft is positive, and the label counts down.
          // For example, 42 shows "Resend in 42s"; 0 or less shows the send-new label and enables
          // the button. This composable only reads the counter; sendOtp receives both resend
          // holders and the trimmed email at click time.
          TextButton(
            onClick =
              remember(focusManager, keyboardController, scope, onSendEmailOtp, copyStrings) {
                { sendOtp(focusManager, keyboardController, scope, isEmailBusy, signInError, wrongPassword, onSendEmailOtp, emailStep, otpCode, password, showPasswordFromEmailStep, resendAvailableAtMs, resendSecondsLeft, copyStrings, email.value.trim()) }
              },
            enabled = !submitting && resendSecondsLeft.value <= 0,
            content = {
              val sec = resendSecondsLeft.value
              Text(
                if (sec > 0) {
                  loginScreenT(copyStrings, "mobile.login.otp.resend_in", "Resend in {s}s").replace(
                    "{s}",
                    sec.toString(),
                  )
                } else {
                  loginScreenT(copyStrings, "mobile.login.otp.resend", "Send a new code")
                },
              )
            },
          )
          // The Code step also offers the password route, using the same switchToPasswordFromEmail
          // call and login.use_password tag as the Email step. Only one of the two can exist at a
          // time, since they sit in different branches.
          TextButton(
            onClick =
              remember {
                { switchToPasswordFromEmail(emailStep, password, otpCode, signInError, wrongPassword, showPasswordFromEmailStep) }
              },
            modifier = Modifier.testTag("login.use_password"),
            enabled = !submitting,
            content = {
              Text(
                loginScreenT(
                  copyStrings,
                  "mobile.login.use_password",
                  "Mit meinem Passwort anmelden",
                ),
              )
            },
          )
          // Returns to the Email step through the same backToEmail call the Password step uses.
          TextButton(
            onClick =
              remember {
                { backToEmail(emailStep, password, otpCode, signInError, wrongPassword, autoResentAfterExpiry) }
              },
            enabled = !submitting,
            content = {
              Text(loginScreenT(copyStrings, "mobile.login.otp.back", "Andere E-Mail-Adresse"))
            },
          )
        }
        // Offered after a code sign-in: an optional password for later logins. Saving and skipping
        // both go through helpers that receive passwordSaved, so the caller can tell which outcome
        // happened.
        EmailStep.SetPasswordOptional -> {
          Text(
            text =
              loginScreenT(
                copyStrings,
                "mobile.login.set_password.caption",
                "Set a password for faster sign-in next time — optional",
              ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(1f),
          )
          Spacer(modifier = Modifier.height(afterField))
          OutlinedTextField(
            value = password.value,
            onValueChange =
              remember {
                {
                  // Edits clear only the error here. wrongPassword is left as it is, unlike in the
                  // Password step.
                  password.value = it
                  signInError.value = null
                }
              },
            modifier = Modifier.fillMaxWidth(1f),
            enabled = !submitting,
            label = { Text(loginScreenT(copyStrings, "mobile.login.password_optional", "Passwort (optional)")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions =
              KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
              ),
            keyboardActions =
              remember(copyStrings, focusManager, keyboardController, scope, onSetPasswordAfterOtp) {
                // Done and the Save button both call saveOptionalPassword with the same holders,
                // including passwordSaved.
                KeyboardActions(
                  onDone = {
                    saveOptionalPassword(focusManager, keyboardController, scope, password, isEmailBusy, signInError, wrongPassword, onSetPasswordAfterOtp, copyStrings, passwordSaved)
                  },
                )
              },
            singleLine = true,
          )
          signInError.value?.let { msg ->
            Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step2))
            Text(
              text = msg,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodySmall,
              textAlign = TextAlign.Center,
            )
          }
          Spacer(modifier = Modifier.height(afterField))
          // Save is enabled only from eight characters. For example, "abcdefg" (7) keeps it
          // disabled and "abcdefgh" enables it. The count is String.length, so it counts UTF-16
          // units rather than visible characters.
          Button(
            onClick =
              remember(copyStrings, focusManager, keyboardController, scope, onSetPasswordAfterOtp) {
                { saveOptionalPassword(focusManager, keyboardController, scope, password, isEmailBusy, signInError, wrongPassword, onSetPasswordAfterOtp, copyStrings, passwordSaved) }
              },
            modifier =
              Modifier
                .fillMaxWidth(1f)
                .height(actionHeight),
            enabled = password.value.length >= 8 && !submitting,
            shape = com.peldanor.sponic.ui.theme.SponicShapes.button,
            colors =
              ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
              ),
            content = {
              Text(loginScreenT(copyStrings, "mobile.login.set_password.save", "Save password"))
            },
          )
          Spacer(modifier = Modifier.height(com.peldanor.sponic.ui.theme.SponicaSpacing.step1))
          // Skipping passes onSkipSetPassword together with everything a save would need, plus
          // emailStep and otpCode. The decision between them is left to skipOptionalPassword,
          // which is cached against both callbacks.
          TextButton(
            onClick =
              remember(copyStrings, focusManager, keyboardController, scope, onSetPasswordAfterOtp, onSkipSetPassword) {
                { skipOptionalPassword(focusManager, keyboardController, scope, onSkipSetPassword, isEmailBusy, emailStep, password, otpCode, signInError, wrongPassword, passwordSaved, onSetPasswordAfterOtp, copyStrings) }
              },
            enabled = !submitting,
            content = {
              Text(loginScreenT(copyStrings, "mobile.login.set_password.skip", "Skip for now"))
            },
          )
        }
      }
    }
  }
}
