/*
 * Renders the privacy part of the profile form: per-detail visibility eyes, the personal page
 * address field with its hints and error, and two privacy switches. Every control reads from and
 * writes to MutableState objects handed in by the caller, so edits flow straight back into the
 * shared ProfileFormState and its companion states. The switches also record which setting changed
 * in privacySavedKey, and a switch shows its saved marker only while saveState is Saved and that
 * key names it. The publish switch depends on the address field, because a blank address disables
 * it.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Owns none of its state: each constructor argument is a MutableState the caller keeps, so writes
 * made here change what the caller and the next recomposition see.
 */
internal class ProfileScreenColumnContent(
    private val copyStrings: Map<String, String>,
    private val form: MutableState<ProfileFormState>,
    private val visibilityBeforeChange: MutableState<ProfileFormState?>,
    private val saveError: MutableState<String?>,
    private val personalUrlCharsetHint: MutableState<Boolean>,
    private val saveState: MutableState<SaveState>,
    private val privacySavedKey: MutableState<String?>,
) {
    /**
     * Called as a composable function, laying out its rows one after another in the surrounding
     * column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        if (form.value.profileVisibilitySupported) {
            Text(
                text = copyText(copyStrings, "mobile.profile.visibility.mandatory", "Display name and main photo are always shown. Hidden details also stay out of things in common. Private answers stay private."),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each entry yields the detail key, an English label passed as the fallback text, and
            // the copy key for that label.
            for ((key, englishLabel, labelKey) in PROFILE_VISIBILITY_DETAILS) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = copyText(copyStrings, labelKey, englishLabel),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Computed again from the same key and fallback, so the eye's accessible name
                    // matches the label shown beside it.
                    val accessibilityName = copyText(copyStrings, labelKey, englishLabel)
                    // The fifth argument is true only while no earlier visibility snapshot is
                    // pending in visibilityBeforeChange. The click callback is remembered per
                    // detail key, and because it captures the state holders rather than their
                    // values, it acts on the current form when it fires.
                    ProfileVisibilityEye(
                        key,
                        accessibilityName,
                        profileDetailShown(form.value, key),
                        copyStrings,
                        visibilityBeforeChange.value == null,
                        remember(key) {
                            {
                                setProfileDetailVisibility(form, visibilityBeforeChange, key)
                            }
                        },
                    )
                }
            }
        }
        Text(
            text = copyText(copyStrings, "mobile.profile.privacy.autosave_note", "These save as soon as you change them. Change one back at any time."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(SponicaSpacing.step2))
        Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            Text(
                text = copyText(copyStrings, "mobile.profile.personal_url_prefix", "sponic.example/m/"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The field always shows form.value.personalUrl, so what appears is the normalized
            // text stored below, not the raw keystrokes.
            OutlinedTextField(
                value = form.value.personalUrl,
                onValueChange = remember {
                    { input: String ->
                        // The hint clears on blank input, turns on for rejected characters and otherwise stays as it was.
                        personalUrlCharsetHint.value = when {
                            // Example: typing "ab!" turns the hint on, then "abc" leaves it on,
                            // and clearing the field to blank turns it off.
                            input.isBlank() -> false
                            personalUrlInputHasRejectedChars(input) -> true
                            else -> personalUrlCharsetHint.value
                        }
                        // The hint check above runs on the raw input before the form takes the
                        // normalized value. While typing, normalization is called with true; on
                        // losing focus it runs again without that argument.
                        form.value = form.value.copy(personalUrl = normalizePersonalUrlInput(input, true))
                    }
                },
                modifier = Modifier.fillMaxWidth().onFocusChanged(
                    remember {
                        { focus: FocusState ->
                            if (!focus.isFocused) {
                                // Fires only when the field loses focus, and re-normalizes
                                // whatever address is stored at that moment.
                                form.value = form.value.copy(personalUrl = normalizePersonalUrlInput(form.value.personalUrl))
                            }
                        }
                    }
                ),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = {
                    Text(
                        text = copyText(copyStrings, "mobile.profile.personal_url_hint_suffix", "-my-page"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                isError = saveError.value != null,
                singleLine = true,
            )
        }
        if (personalUrlCharsetHint.value) {
            Spacer(Modifier.height(SponicaSpacing.step1))
            Text(
                text = copyText(copyStrings, "mobile.profile.personal_url.charset_hint", "Letters, numbers and hyphens only."),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The same error also sets isError on the address field, so the field outline and this
        // message appear and clear together.
        saveError.value?.let { error ->
            Spacer(Modifier.height(6.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The discoverable switch reads discoverableByContacts from the form. Checking it updates
        // that flag and records "discoverable_by_contacts" as the last changed setting, so
        // savedJustNow holds for this row and not for the publish row.
        PrivacySettingsSwitchRow(
            title = copyText(copyStrings, "mobile.invitations.contacts.settings_discoverable_label", "Let people who have your email find you on Sponic"),
            blurb = copyText(copyStrings, "mobile.invitations.contacts.settings_discoverable_hint", "When on, someone who already has your email in their contacts can see that you are on Sponic (name and photo only). Turn off anytime."),
            isChecked = form.value.discoverableByContacts,
            savedJustNow = saveState.value == SaveState.Saved && privacySavedKey.value == "discoverable_by_contacts",
            copyStrings = copyStrings,
            onCheckedChange = remember {
                { checked: Boolean ->
                    form.value = form.value.copy(discoverableByContacts = checked)
                    // Written after the form update, so a later Saved state is tied to the switch
                    // that changed last.
                    privacySavedKey.value = "discoverable_by_contacts"
                }
            },
        )
        Spacer(Modifier.height(SponicaSpacing.step2))
        // Publishing needs a personal page address; an already enabled switch stays usable so it can be turned off.
        val publishPublicInvitesNeedsSlug = form.value.personalUrl.isBlank() && !form.value.publishPublicInvites
        // Example: with a blank address and publishing off, the switch is disabled. With a blank
        // address but publishing already on, it stays enabled.
        PrivacySettingsSwitchRow(
            title = copyText(copyStrings, "mobile.profile.publish_public_invites", "Publish public invites to the web"),
            blurb = copyText(copyStrings, "mobile.profile.publish_public_invites_hint", "When on, your published invitations appear on your public personal page so anyone with the link can see them. Turn off anytime."),
            isChecked = form.value.publishPublicInvites,
            savedJustNow = saveState.value == SaveState.Saved && privacySavedKey.value == "publish_public_invites",
            copyStrings = copyStrings,
            enabled = !publishPublicInvitesNeedsSlug,
            onCheckedChange = remember {
                { checked: Boolean ->
                    form.value = form.value.copy(publishPublicInvites = checked)
                    privacySavedKey.value = "publish_public_invites"
                }
            },
        )
        // Uses the same flag that disables the switch, so this note shows exactly when the switch
        // cannot be turned on.
        if (publishPublicInvitesNeedsSlug) {
            Text(
                text = copyText(copyStrings, "mobile.profile.publish_public_invites_needs_slug", "Choose your personal page address first. That is the page your invites would appear on."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
