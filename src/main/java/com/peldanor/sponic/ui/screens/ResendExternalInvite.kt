/*
 * Acts as a callback that receives a SpotkaInvitationsClient.ExternalInvite. It bundles a
 * CoroutineScope, mutable states, an alert controller, the client and an Invitation so that every
 * call hands all of them to resendExternalInvite, with the incoming invite as the final argument.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

import kotlinx.coroutines.CoroutineScope

class ResendExternalInvite(
    val f0: CoroutineScope,
    val f1: MutableState<String>,
    val f2: DisappearingAlertController,
    val f3: Map<String, String>,
    val f4: String,
    val f5: SpotkaInvitationsClient,
    val f6: SpotkaInvitationsClient.Invitation,
    val f7: String,
    val f8: (Boolean) -> Unit,
    val f9: MutableState<Boolean>,
) : Function1<SpotkaInvitationsClient.ExternalInvite, Unit> {
    /**
     * The invite is the only value that comes from the caller. Everything else is fixed when the
     * object is built and shared by every call.
     */
    override fun invoke(arg0: SpotkaInvitationsClient.ExternalInvite) {
        resendExternalInvite(f0, f1, f2, f3,
            f4, f5, f6, f7,
            f8, f9, arg0)

    }
    companion object {
        @JvmStatic
        fun create(
            f0: CoroutineScope,
            f1: MutableState<String>,
            f2: DisappearingAlertController,
            f3: Map<String, String>,
            f4: String,
            f5: SpotkaInvitationsClient,
            f6: SpotkaInvitationsClient.Invitation,
            f7: String,
            f8: (Boolean) -> Unit,
            f9: MutableState<Boolean>,
        ): ResendExternalInvite {
            return ResendExternalInvite(f0, f1, f2, f3, f4, f5, f6, f7, f8, f9)
        }
    }
}
