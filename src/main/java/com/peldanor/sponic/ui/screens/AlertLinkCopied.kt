/*
 * Exposes a DisappearingAlertController and a String-to-String map as a no-argument callback. Each
 * call forwards both, unchanged, to alertLinkCopied.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.ui.components.DisappearingAlertController

class AlertLinkCopied(
    val f0: DisappearingAlertController,
    val f1: Map<String, String>,
) : Function0<Unit> {
    override fun invoke() {
        alertLinkCopied(f0, f1)

    }
    companion object {
        @JvmStatic
        fun create(f0: DisappearingAlertController, f1: Map<String, String>):
            AlertLinkCopied = AlertLinkCopied(f0, f1)
    }
}
