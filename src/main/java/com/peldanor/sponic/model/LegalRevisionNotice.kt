/*
 * Decides whether a legal revision notice is shown and builds the per-member preference key that
 * records its dismissal. The notice appears only for a non-blank member id when none of the
 * blocking conditions hold.
 */
package com.peldanor.sponic.model

object LegalRevisionNotice {
    const val CHANGES_URL = "https://legal.example/docs/terms#revision-20261029"

    const val DISMISSED_PREFIX = "spotka-legal-notice-20261029-dismissed"
    const val PREFS_NAME = "spotka_legal_notice"

    fun shouldShow(
        memberId: String?,
        onLoginScreen: Boolean,
        betaGated: Boolean,
        consentPending: Boolean,
        scripted: Boolean,
        keyboardVisible: Boolean,
        dismissed: Boolean,
    ): Boolean =
        !memberId.isNullOrBlank() &&
            !onLoginScreen &&
            !betaGated &&
            !consentPending &&
            !scripted &&
            !keyboardVisible &&
            !dismissed

    /**
     * The key is the prefix, a colon and the member id, so each member's dismissal is tracked
     * separately.
     */
    fun dismissedKey(memberId: String): String =
        "$DISMISSED_PREFIX:$memberId"
}
