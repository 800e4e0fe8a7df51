/*
 * Normalizes email addresses and digests them with SHA-256, so addresses that differ only in case
 * or surrounding spaces give the same hex string.
 */
package com.peldanor.sponic.contacts

import java.security.MessageDigest

object EmailHasher {
    /** Trim + lowercase. Applied to every email before hashing or storing. */
    fun normalize(email: String): String = email.trim().lowercase()

    /**
     * Returns the lowercase hex SHA-256 digest of [email] after normalization,
     * or null if the result is empty.
     */
    fun sha256Hex(email: String): String? {
        val n = normalize(email)
        if (n.isEmpty()) return null
        val bytes = MessageDigest.getInstance("SHA-256").digest(n.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
