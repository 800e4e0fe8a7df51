/*
 * Renders the settings card's about section as a callable class. The constructor carries the
 * context, copy strings, clipboard, coroutine scope and snackbar host, and invoke composes a
 * column of rows that read them. The version row may become long-pressable, and then it writes to
 * two shared MutableState holders that an outer screen reads to show the backend picker. The
 * privacy, terms, help and support rows each fire an external intent through a private helper that
 * swallows failures. The copy button puts the support address on the clipboard and then confirms
 * with a snackbar.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.peldanor.sponic.SponicaBackendEnvironment
import com.peldanor.sponic.SponicaEnvironment
import com.peldanor.sponic.ui.components.fullVersionLabel
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every dependency as a constructor field so invoke needs only its column scope. The caller
 * owns pickerBackend and showBackendPicker and must observe them for the long-press to have any
 * visible effect.
 */
class SettingsCardContent(
    private val context: Context,
    private val isStaff: Boolean,
    private val pickerBackend: MutableState<SponicaEnvironment>,
    private val showBackendPicker: MutableState<Boolean>,
    private val copyStrings: Map<String, String>,
    private val clipboard: ClipboardManager,
    private val prefsScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Version, legal links and support contact card. When backend switching is allowed,
     * long-pressing the version row opens the backend picker.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(SponicaSpacing.step4)) {
            // The gesture is decided on every composition from three inputs: whether switching is
            // allowed, the current environment, and isStaff. When canPresentPicker returns false,
            // the row gets the bare Modifier and has no click handling at all.
            val backendPickerModifier =
                if (SponicaBackendEnvironment.canPresentPicker(
                        SponicaBackendEnvironment.switchingAllowed,
                        SponicaBackendEnvironment.current(context),
                        isStaff,
                    )
                ) {
                    // The long-press seeds pickerBackend with the active environment before it
                    // raises the show flag, so the picker opens on the current selection rather
                    // than on an earlier choice.
                    Modifier
                        .combinedClickable(
                            // Tap is a no-op; the backend picker opens only on a deliberate
                            // long-press on the version / environment row.
                            onClick = {},
                            onLongClick = {
                                pickerBackend.value = SponicaBackendEnvironment.current(context)
                                showBackendPicker.value = true
                            },
                        )
                } else {
                    Modifier
                }
            // then() appends the optional gesture after fillMaxWidth, so the row's full width
            // accepts the long-press, not just the text.
            Row(
                modifier = Modifier.fillMaxWidth().then(backendPickerModifier),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    settingsScreenText(copyStrings, "mobile.settings.version", "Version"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The label is built by fullVersionLabel from a fixed literal, so it changes only
                // when this source is edited.
                Text(
                    text = fullVersionLabel("0.6.395"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The privacy, terms and help rows share one layout. clickable comes before padding,
            // so the vertical padding lies inside the touch target.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { openPrivacy(context) }
                        .padding(vertical = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    settingsScreenText(copyStrings, "mobile.settings.privacy", "Privacy"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { openTerms(context) }
                        .padding(vertical = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    settingsScreenText(copyStrings, "mobile.settings.terms", "Terms"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { openHelp(context) }
                        .padding(vertical = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    settingsScreenText(copyStrings, "mobile.settings.help", "Help"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // This row centers vertically because its left side stacks two lines of text while the
            // button beside it is a single element.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { openSupport(context) }
                        .padding(vertical = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all remaining width, so the copy button keeps
                // its natural size at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        settingsScreenText(copyStrings, "mobile.settings.contact_support", "Contact support"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // SelectionContainer lets the address be selected and copied by hand, apart
                    // from the row click that opens a mail app.
                    SelectionContainer {
                        Text(
                            text = "support@app-vendor.example",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // TextButton handles its own press, so tapping it copies the address instead of
                // firing the row's mail intent.
                TextButton(
                    onClick = { copySupportEmail(clipboard, prefsScope, snackbarHostState, copyStrings) },
                ) {
                    SupportEmailContent(copyStrings)
                }
            }
        }
    }

    /**
     * Each opener wraps startActivity in runCatching and discards the result. When no app can
     * handle the intent, or the launch throws, the tap silently does nothing.
     */
    private fun openPrivacy(context: Context) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacy")))
        }
    }

    private fun openTerms(context: Context) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/terms")))
        }
    }

    private fun openHelp(context: Context) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/contact")))
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI targets mail apps only. The same runCatching guard covers
     * the case where none is installed.
     */
    private fun openSupport(context: Context) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app-vendor.example")))
        }
    }

    /**
     * Receives its dependencies as parameters even though the class holds the same fields; the
     * only caller passes those fields straight through.
     */
    private fun copySupportEmail(
        clipboard: ClipboardManager,
        prefsScope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        copyStrings: Map<String, String>,
    ) {
        // The clipboard write happens synchronously inside the click, before any coroutine starts,
        // so the copy takes effect even if the snackbar never appears.
        clipboard.setText(AnnotatedString("support@app-vendor.example"))
        // showSnackbar suspends until the message is dismissed, so it runs in a coroutine launched
        // on prefsScope rather than blocking the click handler.
        prefsScope.launch {
            snackbarHostState.showSnackbar(
                settingsScreenText(copyStrings, "mobile.settings.support_copied", "Support email copied"),
            )
        }
    }
}
