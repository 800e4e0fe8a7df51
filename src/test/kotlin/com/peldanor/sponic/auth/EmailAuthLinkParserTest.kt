/*
 * Checks EmailAuthLinkParser on e-mail sign-in links. It pulls out the token hash, a lower-cased
 * type and a decoded return path, and its sanitized URL keeps the other query parameters in their
 * order. Links on other hosts or with a refused type give null, as do return targets on another
 * host or outside /app.
 */
package com.peldanor.sponic.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EmailAuthLinkParserTest {
    @Test
    fun parsesTheAppHandoffAndDropsCredentialsFromTheSanitizedUrl() {
        val link = EmailAuthLinkParser.parse(
            "https://app.example/app?token_hash=abc123&type=MagicLink&return_to=%2Fapp%2Fcalendar&x=1"
        )!!
        assertEquals("abc123", link.tokenHash)
        assertEquals("magiclink", link.type)
        assertEquals("/app/calendar", link.returnTo)
        // token_hash and type are removed, but return_to stays percent-encoded as received.
        assertEquals("https://app.example/app?return_to=%2Fapp%2Fcalendar&x=1", link.sanitizedUrl)
    }

    @Test
    fun refusesOtherHostsTypesAndReturnTargets() {
        assertNull(EmailAuthLinkParser.parse("https://evil.example/app?token_hash=a&type=magiclink"))
        // recovery is refused even on the accepted host.
        assertNull(EmailAuthLinkParser.parse("https://app.example/app?token_hash=a&type=recovery"))
        assertNull(EmailAuthLinkParser.safeReturnTo("https://evil.example/app/ideas"))
        assertNull(EmailAuthLinkParser.safeReturnTo("/settings"))
    }
}
