/*
 * Lays out the action buttons of a match invitation card inside a flow row, picking which buttons
 * appear from the held, full, plan-status and respond flags. A held seat shows only a cancel
 * button. Otherwise it shows a join button, an optional favorite toggle and a hide button that
 * only raises confirmPass for a caller to act on. A share button is added whenever onShare is
 * supplied, and every button is disabled while busy.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun FlowRowScope.MatchInvitationCardActions(
    item: SpotkaInvitationsClient.Match,
    held: Boolean,
    canRespond: Boolean,
    joinBlockedFull: Boolean,
    busy: Boolean,
    interestedLabel: String?,
    joinLabel: String,
    planStatusLabel: String?,
    cancelCtaLabel: String,
    hideLabel: String,
    shareContentDescription: String?,
    onInterested: () -> Unit,
    onFavoriteToggle: () -> Unit,
    confirmPass: MutableState<Boolean>,
    onShare: (() -> Unit)?,
    onCancelSeat: () -> Unit,
    copyStrings: Map<String, String>,
) {
    // When held is true, only the cancel button is drawn, so join, favorite and hide never appear
    // next to it.
    if (held) {
        OutlinedButton(
            onClick = onCancelSeat,
            enabled = !busy,
            shape = SponicShapes.button,
        ) { CancelSeatLabel(cancelCtaLabel) }
    } else {
        // A full match can't be joined, so the primary action toggles the favorite instead.
        SponicaPrimaryButton(
            onClick = if (joinBlockedFull) onFavoriteToggle else onInterested,
            enabled = !busy && canRespond,
            shape = SponicShapes.button,
        ) { JoinLabel(joinLabel) }
        // A full match is excluded because the primary button already toggles the favorite in that
        // case. For example, if joinBlockedFull is true, two buttons would otherwise do the same
        // thing.
        if (interestedLabel != null && planStatusLabel == null && !joinBlockedFull) {
            OutlinedButton(
                onClick = onFavoriteToggle,
                enabled = !busy,
                shape = SponicShapes.button,
            ) { InterestedLabel(item, interestedLabel) }
        }
        // Hide needs canRespond and no plan status, and it never hides anything directly: it sets
        // confirmPass to true, so the actual hiding waits for whoever reads that state.
        if (planStatusLabel == null && canRespond) {
            // The click lambda is remembered with confirmPass as its key, so the same handler is
            // reused across recompositions as long as the same state object is passed in.
            OutlinedButton(
                onClick = remember(confirmPass) { { confirmPass.value = true } },
                enabled = !busy,
                shape = SponicShapes.button,
            ) { HideLabel(hideLabel) }
        }
    }
    if (onShare != null) {
        OutlinedButton(
            onClick = onShare,
            enabled = !busy,
            shape = SponicShapes.button,
        ) {
            // The icon has a null description because the text beside it already names the action.
            Icon(
                Icons.Filled.Share,
                contentDescription = null,
            )
            Spacer(Modifier.width(SponicaSpacing.step1))
            // The caller's share text wins over the copy string and its English fallback, and it
            // is kept to one ellipsized line so it doesn't stretch the row.
            Text(
                shareContentDescription ?: copyText(
                    copyStrings,
                    "mobile.invitations.external.share",
                    fallback = "Share invitation",
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
