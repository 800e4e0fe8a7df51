/*
 * Wraps a DisappearingAlertController as a one-argument String callback, so each call hands the
 * stored controller and the received string to invitationsLambda1.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.ui.components.DisappearingAlertController

class InvitationsLambda1(
    val f0: DisappearingAlertController,
) : Function1<String, Unit> {
    override fun invoke(arg0: String) {
        invitationsLambda1(f0, arg0)

    }
    companion object {
        @JvmStatic
        fun create(f0: DisappearingAlertController): InvitationsLambda1 {
            return InvitationsLambda1(f0)
        }
    }
}
