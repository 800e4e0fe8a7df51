/*
 * Holds a Home plan; beyond id, title and startsAt, fields default to false or null.
 */
package com.peldanor.sponic.ui.screens

data class HomeNextPlan(
    val id: String,
    val title: String,
    val startsAt: String?,
    val isHost: Boolean = false,
    val invitationId: String? = null,
    val locationText: String? = null,
    val imageUrl: String? = null,
)
