/*
 * Scrolls the invitations screen to one requested invitation, at most once per id, and then
 * announces it for accessibility. It switches to the requested tab and looks for the id in the
 * lists that tab shows. If the id is absent, it either stops or marks the id consumed. If found,
 * it waits for the target's measured size in focusTargetSizes and brings a padded rectangle into
 * view. Finally it clears any local or shared focus request that still holds this id.
 */
package com.peldanor.sponic.ui.screens

import android.view.View
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun invitationsScreenFocusEffect(
    effectiveFocusInvitationId: String?,
    effectiveFocusTab: Int,
    focusTargetSizes: SnapshotStateMap<String, IntSize>,
    focusBringIntoViewRequester: BringIntoViewRequester,
    accessibilityView: View,
    copyStrings: Map<String, String>,
    consumedFocusInvitationIdDelegate: MutableState<String?>,
    selectedTabDelegate: MutableState<Int>,
    stateDelegate: MutableState<SpotkaInvitationsClient.StateResponse?>,
    sharedFocusInvitationIdDelegate: MutableState<String?>,
    localFocusInvitationIdDelegate: MutableState<String?>
) {
    // A null or blank id ends the effect without changing any state.
    val normalizedId = effectiveFocusInvitationId?.takeIf { it.isNotBlank() }
        ?: return
    // An id already consumed is never focused again, so running the effect again does not
    // re-scroll.
    if (consumedFocusInvitationIdDelegate.value == normalizedId) {
        return
    }
    selectedTabDelegate.value = effectiveFocusTab
    val currentState = stateDelegate.value
    // Tab 1 searches matches, invited and my_interests by invitation_id, and any other tab
    // searches my_invitations by id. A null state gives false.
    val hasMatch = when (effectiveFocusTab) {
        1 -> currentState?.matches?.any { it.invitation_id == normalizedId } == true ||
            currentState?.invited?.any { it.invitation_id == normalizedId } == true ||
            currentState?.my_interests?.any { it.invitation_id == normalizedId } == true
        else -> currentState?.my_invitations?.any { it.id == normalizedId } == true
    }
    if (!hasMatch) {
        val stateLoaded = stateDelegate.value != null
        // With no state loaded yet, or while the shared request still holds this id, nothing is
        // consumed, so a later run can retry.
        if (stateLoaded && sharedFocusInvitationIdDelegate.value != normalizedId) {
            consumedFocusInvitationIdDelegate.value = normalizedId
            if (localFocusInvitationIdDelegate.value == normalizedId) {
                localFocusInvitationIdDelegate.value = null
            }
            if (sharedFocusInvitationIdDelegate.value == normalizedId) {
                sharedFocusInvitationIdDelegate.value = null
            }
        }
        return
    }
    // The id is marked consumed before the suspending scroll starts.
    consumedFocusInvitationIdDelegate.value = normalizedId
    // Only the focused target's measured size is kept.
    focusTargetSizes.keys.toList().filterNot { it == normalizedId }.forEach(focusTargetSizes::remove)
    delay(120)
    // Any exception from scrolling other than cancellation is swallowed, so the announcement and
    // request clearing still run.
    try {
        // A stored size is used directly; otherwise the effect waits up to 600 ms for a non-zero
        // size. A timeout gives null, which leads to a plain bringIntoView.
        val size = focusTargetSizes[normalizedId] ?: withTimeoutOrNull(600) {
            snapshotFlow { focusTargetSizes[normalizedId] }
                .filterNotNull()
                .filter { it.height > 0 && it.width > 0 }
                .first()
        }
        if (size != null && size.height > 0 && size.width > 0) {
            // Extra room above and below so the target settles away from the viewport edges.
            val yPadding = 0.45f * size.height
            // For a height of 200, yPadding is 90, so the rectangle spans from -90 to 290.
            focusBringIntoViewRequester.bringIntoView(
                Rect(0f, -yPadding, size.width.toFloat(), size.height.toFloat() + yPadding)
            )
        } else {
            focusBringIntoViewRequester.bringIntoView()
        }
    } catch (e: CancellationException) {
        // Not finished: the relaunched effect focuses this id again and clears the request then.
        if (consumedFocusInvitationIdDelegate.value == normalizedId) consumedFocusInvitationIdDelegate.value = null
        throw e
    } catch (_: Exception) {
    }
    // The state is read again after suspending, and the title is searched in the same order as the
    // match check.
    val latestState = stateDelegate.value
    val base: String? = when (effectiveFocusTab) {
        1 -> latestState?.matches?.firstOrNull { it.invitation_id == normalizedId }?.title
            ?: latestState?.invited?.firstOrNull { it.invitation_id == normalizedId }?.title
            ?: latestState?.my_interests?.firstOrNull { it.invitation_id == normalizedId }?.title
        else -> latestState?.my_invitations?.firstOrNull { it.id == normalizedId }?.title
    }
    // A missing or blank title falls back to the copy text, with "Events" as its fallback.
    val label: String = base?.takeIf { it.isNotBlank() }
        ?: copyText(copyStrings, "mobile.invitations.title", fallback = "Events")
    accessibilityView.announceForAccessibility(label)
    if (localFocusInvitationIdDelegate.value == normalizedId) {
        localFocusInvitationIdDelegate.value = null
    }
    if (sharedFocusInvitationIdDelegate.value == normalizedId) {
        sharedFocusInvitationIdDelegate.value = null
    }
}
