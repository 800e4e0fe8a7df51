/*
 * Bundles the values and callbacks a top bar needs into one immutable object, so a screen passes a
 * single argument instead of many parameters. The bar reads the user, language and copy fields to
 * draw itself and calls the lambdas when items are tapped.
 */
package com.peldanor.sponic.ui.components

import com.peldanor.sponic.model.Language

/**
 * Most callbacks default to no-ops, so callers wire only the actions they offer. userName,
 * language, copyStrings and the four core callbacks have no default and must always be given.
 */
data class SponicaTopBarActions(
    val userName: String,
    val userEmail: String = "",
    val userPhoto: String? = null,
    val language: Language,
    val copyStrings: Map<String, String>,
    val onLanguageChanged: (Language) -> Unit,
    val onProfileClick: () -> Unit,
    val onSettingsClick: () -> Unit,
    val onLogout: () -> Unit,
    val isStaff: Boolean = false,
    val onInterviewTestClick: () -> Unit = {},
    val onFernClick: () -> Unit = {},
    // Optional action that opens the global Fast Capture flow so a plant can be
    // added from any screen. Null when the action isn't offered.
    val onFastCaptureClick: (() -> Unit)? = null,
    // Shows the "check for an update" overflow item. Defaults false.
    val showCheckForUpdate: Boolean = false,
    val onCheckForUpdateClick: () -> Unit = {},
    // Tapping the mailbox icon sends the user to the Messages tab (All).
    val onMessagesClick: () -> Unit = {},
    // Unread-message badge on the mailbox icon; 0 hides it.
    val unreadCount: Int = 0,
    // Overflow items that open an in-app form to file a bug / suggest a feature.
    val onReportBugClick: () -> Unit = {},
    val onRequestFeatureClick: () -> Unit = {},
    // Opens the My Garden home.
    val onHomeClick: () -> Unit = {},
)
