/*
 * Constant string tags that UI test automation uses to find login-screen elements; every value
 * starts with "login.", and a test matches an element only when it uses exactly the same string.
 */
package com.peldanor.sponic.ui.screens

// ─── Test tags for UI test automation ────────────────────────────────────
object LoginTestTags {
    const val EMAIL_FIELD = "login.email"
    const val USE_PASSWORD = "login.use_password"
    const val PASSWORD_FIELD = "login.password"
    const val CONTINUE_BUTTON = "login.continue"
    const val SUBMIT_PASSWORD = "login.submit_password"
    const val ERROR = "login.error"
    const val TAGLINE = "login.tagline"

    /** The staging-accounts hint line on the login screen. */
    const val STAGING_TEST_HINT = "login.staging_test_hint"
}
