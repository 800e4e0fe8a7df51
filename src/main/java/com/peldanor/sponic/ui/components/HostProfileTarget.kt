/*
 * Carries host profile details, where only displayName is non-null.
 */
package com.peldanor.sponic.ui.components

data class HostProfileTarget(
    val userId: String?,
    val displayName: String,
    val avatarUrl: String?,
    val blurb: String? = null,
)
