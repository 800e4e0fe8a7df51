/*
 * Adapts a two-argument callback into a call to initializeThenOpenTokVideoRoomResult. It puts the
 * invitation, context, alert controller and text fixed at construction ahead of the callback's
 * arguments and returns the handler's result.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

class OpenTokVideoRoomResultHandler(
    @JvmField val invitation: SpotkaInvitationsClient.Invitation,
    @JvmField val context: Context,
    @JvmField val alertController: DisappearingAlertController,
    @JvmField val text: String
) : Function2<Any?, Any?, Any?> {

    override fun invoke(first: Any?, second: Any?): Any? {
        // Both arguments are cast to String?, so nulls pass through, while a non-null value that
        // is not a String throws ClassCastException before the handler runs.
        return initializeThenOpenTokVideoRoomResult(invitation, context, alertController, text, first as String?, second as String?)
    }

    companion object {
        @JvmStatic
        fun create(
            invitation: SpotkaInvitationsClient.Invitation,
            context: Context,
            alertController: DisappearingAlertController,
            text: String
        ): OpenTokVideoRoomResultHandler {
            return OpenTokVideoRoomResultHandler(invitation, context, alertController, text)
        }
    }
}
