/*
 * Turns nine values into a no-argument callback, among them a CoroutineScope, an invitations
 * client, an alert controller and a BackendOutcome callback. Each invoke forwards the same
 * references to undoInvitationLastChange, so the two MutableState<Boolean> holders it passes are
 * shared with whoever created this object.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import kotlinx.coroutines.CoroutineScope

/** Adapts undoInvitationLastChange to a Function0. */
class UndoInvitationLastChange(
    val scope: CoroutineScope,
    val isLoading: MutableState<Boolean>,
    val isSaved: MutableState<Boolean>,
    val controller: DisappearingAlertController,
    val message: String,
    val client: SpotkaInvitationsClient,
    val label: String,
    val onDone: Function1<BackendOutcome, Unit>,
    val extras: Map<String, String>
) : Function0<Unit> {
    companion object {
        /**
         * create passes its arguments by position, so its parameter order must stay identical to
         * the constructor's. message and label are both String, and so are isLoading and isSaved
         * both MutableState<Boolean>, so a swap in either pair would compile silently.
         */
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            isLoading: MutableState<Boolean>,
            isSaved: MutableState<Boolean>,
            controller: DisappearingAlertController,
            message: String,
            client: SpotkaInvitationsClient,
            label: String,
            onDone: Function1<BackendOutcome, Unit>,
            extras: Map<String, String>
        ): UndoInvitationLastChange = UndoInvitationLastChange(scope, isLoading, isSaved, controller, message, client, label, onDone, extras)
    }

    override fun invoke() { undoInvitationLastChange(scope, isLoading, isSaved, controller, message, client, label, onDone, extras) }
}
