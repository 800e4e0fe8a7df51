package com.peldanor.sponic.auth

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Builds a fresh Credential Manager `GetSignInWithGoogleOption` per sign-in:
 * a new random raw nonce, with its SHA-256 hex set as the option's nonce.
 */
object GoogleSignInNonce {
    private val secureRandom = SecureRandom()

    /**
     * Builds a `GetSignInWithGoogleOption` for [webClientId] carrying the hashed nonce, and
     * returns it alongside the raw nonce.
     */
    fun buildSignInOption(webClientId: String): Pair<String, GetSignInWithGoogleOption> {
        val rawNonce = random()
        val option = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(sha256(rawNonce))
            .build()
        return Pair(rawNonce, option)
    }

    /** 32 bytes of SecureRandom as hex. */
    private fun random(): String {
        val b = ByteArray(32)
        secureRandom.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 of [input] as hex. */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
