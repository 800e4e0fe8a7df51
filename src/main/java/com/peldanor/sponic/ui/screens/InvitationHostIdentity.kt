package com.peldanor.sponic.ui.screens

/**
 * Host identity shown on invitation surfaces.
 */
data class InvitationHostIdentity(
    val name: String,
    val avatarUrl: String?
)
