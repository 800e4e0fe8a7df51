/*
 * Renders the account section of a settings card: the signed-in email, the account's login
 * methods, a set-or-change password button and a delete-account button. Every visible string comes
 * from copyStrings through settingsScreenText, with an inline English fallback. The class keeps no
 * state of its own. Auth-user data and the password dialog's fields live in MutableState objects
 * supplied by the caller. This content only reads the auth-user values, and for the password form
 * it resets the fields and raises the dialog flag. The methods list stays a loading line until
 * authUserLoadedState becomes true.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Holds the values, callbacks and shared states the card needs, so composing it only takes the
 * enclosing column scope.
 */
class AccountCardContent(
    private val signedInEmail: String?,
    private val onSetPassword: (suspend (String) -> String?)?,
    private val authToken: String?,
    private val onOpenDeleteAccount: () -> Unit,
    private val copyStrings: Map<String, String>,
    private val lastLoginMethod: String?,
    private val authUserState: MutableState<SupabaseSessionClient.AuthUser?>,
    private val authUserLoadedState: MutableState<Boolean>,
    private val passwordDraftState: MutableState<String>,
    private val passwordConfirmState: MutableState<String>,
    private val passwordErrorState: MutableState<String?>,
    private val showPasswordState: MutableState<Boolean>,
    private val showPasswordDialogState: MutableState<Boolean>,
    private val hasPassword: Boolean,
) {
    /**
     * The opt-in is required because FlowRow is experimental layout API. The cardScope argument is
     * not read; the content builds its own padded Column.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(SponicaSpacing.step4)) {
            androidx.compose.material3.Text(
                text = com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.signed_in_as", "Signed in as"),
                style = MaterialTheme.typography.bodyMedium,
            )
            // When no email is known, the unknown_email copy is shown instead, with a dash as the
            // fallback.
            androidx.compose.material3.Text(text = this@AccountCardContent.signedInEmail ?: com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.unknown_email", "—"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            androidx.compose.material3.HorizontalDivider(modifier = Modifier.padding(vertical = SponicaSpacing.step3))
            androidx.compose.material3.Text(
                text = com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.login_methods", "Login methods"),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(SponicaSpacing.step2))
            // Starts from the auth user's listed methods, or from nothing while authUserState is
            // null. For example, listed ["Google"] with lastLoginMethod "password" gives
            // ["Google", "Password"].
            val labels = buildList {
                addAll(this@AccountCardContent.authUserState.value?.loginMethodLabels ?: emptyList())
                // A password sign-in counts as a login method even when the user record doesn't list it
                if (this@AccountCardContent.lastLoginMethod == "password") {
                    // Keeps "Password" from appearing twice when the user record already lists it
                    // under exactly that label.
                    if ("Password" !in this) {
                        add("Password")
                    }
                }
            }
            // The loading line takes priority over labels, so even a "Password" entry derived from
            // lastLoginMethod stays hidden until loading is flagged as finished.
            if (!this@AccountCardContent.authUserLoadedState.value) {
                androidx.compose.material3.Text(
                    text = com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.login_methods.loading", "Loading…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // This branch is reached only after loading, when no methods are listed and the
                // last login was not by password.
                if (labels.isEmpty()) {
                    androidx.compose.material3.Text(
                        text = com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.login_methods.empty", "—"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Labels wrap onto further rows when they exceed the card width, spaced step2
                    // apart horizontally and step1 between rows.
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
                        labels.forEach { label ->
                            Text(text = label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            androidx.compose.material3.HorizontalDivider(modifier = Modifier.padding(vertical = SponicaSpacing.step3))
            // Reset the password form and open the dialog
            val onClick = remember { { this@AccountCardContent.passwordDraftState.value = ""; this@AccountCardContent.passwordConfirmState.value = ""; this@AccountCardContent.passwordErrorState.value = null; this@AccountCardContent.showPasswordState.value = false; this@AccountCardContent.showPasswordDialogState.value = true } }
            // The button is enabled only when a set-password callback exists and the auth token is
            // neither null nor blank. The card never calls onSetPassword itself; clicking only
            // resets the form states and sets the dialog flag.
            val enabled = this@AccountCardContent.onSetPassword != null && !this@AccountCardContent.authToken.isNullOrBlank()
            androidx.compose.material3.TextButton(
                onClick = onClick,
                enabled = enabled,
                contentPadding = PaddingValues(0.dp),
            ) {
                // hasPassword only picks the label between "Change password" and "Set password".
                // The click behaviour is the same either way.
                Text(
                    text = if (this@AccountCardContent.hasPassword) {
                        com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.change_password", "Change password")
                    } else {
                        com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.set_password", "Set password")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            androidx.compose.material3.HorizontalDivider(modifier = Modifier.padding(vertical = SponicaSpacing.step3))
            // This button is always enabled and passes the click straight to onOpenDeleteAccount,
            // with no confirmation step inside this card.
            androidx.compose.material3.TextButton(
                onClick = this@AccountCardContent.onOpenDeleteAccount,
                contentPadding = PaddingValues(0.dp),
            ) {
                // The icon has no content description because the adjacent text already names the
                // action. Both the icon and the text use the theme's error colour to mark the
                // action as destructive.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.width(SponicaSpacing.step3))
                Text(
                    text = com.peldanor.sponic.ui.screens.settingsScreenText(this@AccountCardContent.copyStrings, "mobile.settings.account.delete_account", "Delete your account"),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
