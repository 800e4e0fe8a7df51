/*
 * Shows a signed-in member a card at the bottom of the screen about revised terms and privacy
 * policy, with one button that opens the revision in a browser and another that hides the card.
 * LegalRevisionNotice.shouldShow decides visibility from the screen state plus a dismissed flag.
 * That flag combines an in-memory list kept for this composition with a per-member boolean in
 * SharedPreferences. Dismissing writes both, so the card vanishes at once and stays hidden on
 * later launches. All text comes from copyStrings through copyText, with built-in English
 * fallbacks.
 */
package com.peldanor.sponic.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.LegalRevisionNotice
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
fun LegalRevisionNoticeCard(
    copyStrings: Map<String, String>,
    memberId: String?,
    onLoginScreen: Boolean,
    betaGated: Boolean,
    consentPending: Boolean,
    scripted: Boolean,
    keyboardVisible: Boolean,
    aboveBottomBar: Boolean,
) {
    // Looks up key in copyStrings through copyText, handing over the English fallback.
    fun t(key: String, fallback: String): String =
        copyText(copyStrings, key, fallback = fallback)

    val context = LocalContext.current
    // Remembered so the preferences object is fetched once per composition; entries are keyed per
    // member through LegalRevisionNotice.dismissedKey.
    val prefs = remember { context.getSharedPreferences("spotka_legal_notice", Context.MODE_PRIVATE) }
    // Compose observes this snapshot list, so adding an id recomposes and hides the card at once;
    // reads from SharedPreferences are not observed.
    val dismissedHere = remember { mutableStateListOf<String>() }
    // A null memberId never counts as dismissed; otherwise either source hides the card. For
    // example, if "m1" was dismissed in an earlier session, the preference is true while the list
    // is empty, so dismissed is still true.
    val dismissed = memberId != null &&
        (dismissedHere.contains(memberId) || prefs.getBoolean(LegalRevisionNotice.dismissedKey(memberId), false))
    val visible = LegalRevisionNotice.shouldShow(
        memberId,
        onLoginScreen,
        betaGated,
        consentPending,
        scripted,
        keyboardVisible,
        dismissed,
    )
    // The null check also smart-casts memberId to String for the click handlers below.
    if (!visible || memberId == null) return
    val label = t("mobile.legal_notice_20261029.label", "Updated terms and privacy policy")
    // The full-screen box pins the card to the bottom centre; the extra bottom padding lifts it
    // clear of the bottom bar when aboveBottomBar is set.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .then(if (aboveBottomBar) Modifier.padding(bottom = sponicaBottomBarHeight) else Modifier),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The card's accessibility description reuses the label, and the test tag lets UI tests
        // find it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SponicaSpacing.screenPadding)
                .semantics { contentDescription = label }
                .testTag("legal_notice_20261029.card"),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 2.dp,
            border = BorderStroke(
                1.dp, MaterialTheme.colorScheme.outlineVariant
            ),
        ) {
            Column(
                modifier = Modifier.padding(SponicaSpacing.panelPadding),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.stackGap),
            ) {
                Text(
                    text = t(
                        "mobile.legal_notice_20261029.body",
                        "We are updating our terms and privacy policy. For existing accounts, " +
                            "the revision takes effect no earlier than 12 November 2026 and after " +
                            "at least 14 days' notice. Gatherings are between members and, during " +
                            "this initial phase, must take place in publicly accessible places."
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = {
                            // Opening the browser may fail (no handler); the failure is ignored.
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the
                                // context is not an Activity.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://legal-docs.example/docs/terms#revision-20261029"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        },
                        modifier = Modifier.testTag("legal_notice_20261029.read_changes"),
                    ) {
                        ReadChangesLabel(copyStrings)
                    }
                    // The weighted spacer takes the free width, pushing the dismiss button to the
                    // row's far end.
                    Spacer(Modifier.weight(1f))
                    // Updating the list first hides the card in this composition; apply() stores
                    // the flag in the background so later compositions and launches read it as
                    // dismissed.
                    TextButton(
                        onClick = {
                            dismissedHere.add(memberId)
                            prefs.edit().putBoolean(LegalRevisionNotice.dismissedKey(memberId), true).apply()
                        },
                        modifier = Modifier.testTag("legal_notice_20261029.dismiss"),
                    ) {
                        DismissLabel(copyStrings)
                    }
                }
            }
        }
    }
}

/** Label of the button that opens the revised terms in the browser. */
@Composable
private fun ReadChangesLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.legal_notice_20261029.read_changes", fallback = "Read changes"))
}

/** Label of the button that hides the notice for this member. */
@Composable
private fun DismissLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.legal_notice_20261029.dismiss", fallback = "Dismiss"))
}
