package com.peldanor.sponic.auth

/**
 * Lets a token hash be redeemed by at most one in-flight attempt per process, even if the
 * same deep link is delivered more than once.
 */
object EmailAuthLinkRedemptionGate {
    private val inFlightTokenHashes: MutableSet<String> = LinkedHashSet<String>()

    @Synchronized
    fun begin(link: EmailAuthLink): Boolean = inFlightTokenHashes.add(link.tokenHash)

    @Synchronized
    fun finish(link: EmailAuthLink) {
        inFlightTokenHashes.remove(link.tokenHash)
    }
}
