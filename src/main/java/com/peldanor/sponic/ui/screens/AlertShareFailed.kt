/*
 * Exposes a DisappearingAlertController and a String-to-String map as a no-argument callback. Each
 * call forwards both, unchanged, to alertShareFailed.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.ui.components.DisappearingAlertController

class AlertShareFailed(
    val f0: DisappearingAlertController,
    val f1: Map<String, String>,
) : Function0<Unit> {
    override fun invoke() {
        alertShareFailed(f0, f1)

    }
    companion object {
        @JvmStatic
        fun create(f0: DisappearingAlertController, f1: Map<String, String>):
            AlertShareFailed = AlertShareFailed(f0, f1)
    }
}
