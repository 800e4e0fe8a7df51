/*
 * Holds fixed tag strings so UI tests can locate the beta waitlist screen.
 */
package com.peldanor.sponic.ui.screens

/** Stable Compose test tags for beta waitlist UI-tests. */
object BetaWaitlistTestTags {
    const val SCREEN = "beta.waitlist.screen"
}
