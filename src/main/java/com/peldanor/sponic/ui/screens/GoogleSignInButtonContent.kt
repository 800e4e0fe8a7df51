/*
 * The label row of the Google sign-in button: a spinner while the Credential Manager flow runs,
 * otherwise the "Continue with Google" text from the copy map.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Button content for Google sign-in; reads [isGoogleSigningIn] so it redraws when it changes. */
@Composable
internal fun GoogleSignInButtonContent(
    isGoogleSigningIn: MutableState<Boolean>,
    copyStrings: Map<String, String>,
) {
    if (isGoogleSigningIn.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color(0xFF1F1F1F),
            strokeWidth = 2.dp,
        )
    } else {
        Text(loginScreenT(copyStrings, "mobile.login.google", "Continue with Google"))
    }
}
