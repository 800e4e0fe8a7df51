/*
 * The reasons a member can pick when reporting another member, in display order. Each entry pairs
 * the reason code sent as report_member's reason with the copy key and English label of its radio
 * button.
 */
package com.peldanor.sponic.ui.screens

/** reason code → (copy key, English label). */
internal val reportReasonOptions: List<Pair<String, Pair<String, String>>> = listOf(
    "spam" to ("mobile.invitations.report.reason.spam" to "Spam or scam"),
    "harassment" to ("mobile.invitations.report.reason.harassment" to "Harassment or hate"),
    "inappropriate" to ("mobile.invitations.report.reason.inappropriate" to "Inappropriate content"),
    "safety" to ("mobile.invitations.report.reason.safety" to "Safety concern"),
    "other" to ("mobile.invitations.report.reason.other" to "Something else"),
)
