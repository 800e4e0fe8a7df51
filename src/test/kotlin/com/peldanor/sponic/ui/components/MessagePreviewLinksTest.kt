/*
 * Checks how links in message text are handled. Previews shorten each URL to its host, an ellipsis
 * and the last path segment. The text is split into link and plain segments that join back into
 * the input. The message body becomes an annotated string carrying link annotations, or null when
 * there is no link.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagePreviewLinksTest {
    @Test
    fun urlsAreShortenedForPreviewsButKeptWholeAsLinksInTheBody() {
        assertEquals("example.com/…/install-page", shortenPreviewUrl("https://www.example.com/docs/guides/setup/install-page/"))
        val text = "See https://example.com/docs/guides/setup/install-page, ok?"
        val segments = previewLinkSegments(text)
        // Trailing punctuation stays in the following plain run, and the segments rejoin the text.
        assertEquals(text, segments.joinToString("") { it.text })
        assertEquals("https://example.com/docs/guides/setup/install-page", segments.single { it.isLink }.text)
        // The preview replaces only the URL and keeps the words and punctuation around it as they
        // were.
        assertEquals("See example.com/…/install-page, ok?", previewWithShortLinks(text))
        assertTrue(previewHasLink(text))
        assertFalse(previewHasLink("no link here"))

        // A text without a link gives null rather than an annotated copy.
        assertNull(messageBodyAnnotated("plain", Color.Blue))
        val body = messageBodyAnnotated(text, Color.Blue)!!
        assertEquals(text, body.text)
        // The body keeps the whole URL as its text and carries exactly one link annotation over
        // it.
        assertEquals(1, body.getLinkAnnotations(0, body.length).size)
    }
}
