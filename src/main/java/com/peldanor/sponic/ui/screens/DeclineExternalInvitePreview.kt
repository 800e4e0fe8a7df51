/*
 * Captures an ExternalInvitePreview, a CoroutineScope, a SpotkaInvitationsClient, an alert
 * controller, a String-to-String map and three mutable states as a no-argument callback. Each call
 * passes all of them to declineExternalInvitePreview.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

import kotlinx.coroutines.CoroutineScope

class DeclineExternalInvitePreview(
    val f0: ExternalInvitePreview,
    val f1: CoroutineScope,
    val f2: SpotkaInvitationsClient,
    val f3: DisappearingAlertController,
    val f4: Map<String, String>,
    val f5: MutableState<Boolean>,
    val f6: MutableState<String?>,
    val f7: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * The two MutableState<Boolean> properties, f5 and f7, have the same type, so swapping them
     * here would compile but reach the wrong parameters.
     */
    override fun invoke() {
        declineExternalInvitePreview(f0, f1, f2, f3,
            f4, f5, f6, f7)

    }
    companion object {
        @JvmStatic
        fun create(
            f0: ExternalInvitePreview,
            f1: CoroutineScope,
            f2: SpotkaInvitationsClient,
            f3: DisappearingAlertController,
            f4: Map<String, String>,
            f5: MutableState<Boolean>,
            f6: MutableState<String?>,
            f7: MutableState<Boolean>,
        ): DeclineExternalInvitePreview = DeclineExternalInvitePreview(f0, f1, f2, f3, f4, f5, f6, f7)
    }
}
