/*
 * Chooses the text of a publish button from two pieces of shared snapshot state, so the label
 * follows those states as they change without being rebuilt by its caller.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.peldanor.sponic.model.copyText

private class PublishButtonLabel(
    private val copyStrings: Map<String, String>,
    private val publishEmails: SnapshotStateList<String>,
    private val publishing: MutableState<Boolean>,
) : @Composable ((RowScope) -> Unit) {

    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(
            when {
                // The order of the branches matters. Publishing wins over the email list, so with
                // two emails queued and publishing true the label still reads as sending. A
                // non-empty list switches to the publish-and-invite wording only when nothing is
                // being sent.
                publishing.value ->
                    copyText(copyStrings, "mobile.invitations.external.sending", fallback = "Sending\u2026")
                publishEmails.isNotEmpty() ->
                    copyText(copyStrings, "mobile.invitations.external.publish_and_invite", fallback = "Publish and send invites")
                else ->
                    copyText(copyStrings, "mobile.invitations.external.publish", fallback = "Publish")
            },
        )
    }
}
