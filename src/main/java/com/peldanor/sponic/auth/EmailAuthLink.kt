package com.peldanor.sponic.auth

/**
 * A parsed app-token auth link. [sanitizedUrl] is safe for diagnostics and error
 * messages because it omits rather than redacts credential bearing query parameters.
 */
data class EmailAuthLink(
    val tokenHash: String,
    val type: String,
    val fernTopic: String?,
    val returnTo: String?,
    val sanitizedUrl: String,
)
