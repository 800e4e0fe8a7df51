/*
 * Pairs a display label with an optional invitation and reported-user id.
 */
package com.peldanor.sponic.ui.screens

internal data class ReportTarget(
    val invitationId: String?,
    val reportedUserId: String?,
    val label: String,
)
