package com.peldanor.sponic.network

/**
 * Display claims decoded from a Google ID token; blank claims are null.
 */
data class GoogleIdTokenPayload(
    val email: String?,
    val givenName: String?,
    val familyName: String?,
    val name: String?,
    val picture: String?,
    val locale: String?,
)
