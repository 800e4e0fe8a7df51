/*
 * Checks AppRoutes in both directions. parse turns a full URL or a bare path under /app into a
 * route key with parameters, buildPath turns a key and parameters back into an encoded path, and a
 * round trip ties the two together. normalizeEmailEntry rewrites /e/ e-mail links into /app routes
 * with email_type, email_cta and email_link_kind tracking parameters. It gives null for links that
 * are not e-mail entries, and normalizeLink passes those through unchanged.
 */
package com.peldanor.sponic.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppRoutesTest {
    @Test
    fun parseMatchesTheFirstSpecAfterAnOptionalLocaleAndKeepsOnlyListedQueryValues() {
        // The pl segment is skipped, the path id and the listed tab parameter are kept, and the
        // unlisted x and the fragment are dropped.
        assertEquals(
            AppRoute("invitation", mapOf("invitationId" to "Ab-12", "tab" to "mine")),
            AppRoutes.parse("https://app.example/app/pl/events/Ab-12?tab=mine&x=1#top"),
        )
        // A "?" inside the fragment starts no query.
        assertEquals(AppRoute("ideas", emptyMap()), AppRoutes.parse("/app/ideas#top?q=x"))
        // events/attendees stands above events/:invitationId.
        assertEquals(
            AppRoute("invitation_attendees", mapOf("invitation" to "i1")),
            AppRoutes.parse("/app/events/attendees?invitation=i1"),
        )
        // Legacy templates still land on the canonical key; the bare path is home.
        assertEquals(AppRoute("invitation", mapOf("invitationId" to "x")), AppRoutes.parse("/app/invitations/x"))
        assertEquals(AppRoute("home", emptyMap()), AppRoutes.parse("https://app.example/app"))
        // A path outside /app and an unknown /app path both give null.
        assertNull(AppRoutes.parse("https://app.example/web/events"))
        assertNull(AppRoutes.parse("/app/no/such/page"))
    }

    @Test
    fun buildPathFillsAndEncodesParamsAndRefusesMissingRequiredOnes() {
        // The space becomes %20, not +; invitationId fills the path template and tab goes to the
        // query.
        assertEquals("/app/events/a%20b?tab=mine", AppRoutes.buildPath("invitation", mapOf("invitationId" to "a b", "tab" to "mine")))
        // A blank tags value is left out of the query, while q is kept.
        assertEquals("/app/ideas?q=a%20b", AppRoutes.buildPath("ideas", mapOf("q" to "a b", "tags" to " ")))
        assertEquals("/app", AppRoutes.buildPath("home"))
        // invitation needs invitationId, so building without it gives null, as does an unknown
        // key.
        assertNull(AppRoutes.buildPath("invitation"))
        assertNull(AppRoutes.buildPath("nope"))
        // What buildPath writes, parse reads back.
        val params = mapOf("conversationId" to "c 1+2", "kind" to "group")
        assertEquals(AppRoute("messages-thread", params), AppRoutes.parse(AppRoutes.buildPath("messages-thread", params)!!))
    }

    @Test
    fun normalizeEmailEntryRewritesEmailLinksIntoAppRoutesWithTrackingParams() {
        // The upper-case EMAIL_TYPE is replaced rather than duplicated, x and the fragment are
        // kept, the digest kind maps to idea_digest_email, and the ideas destination sets the CTA.
        assertEquals(
            "https://app.example/app/ideas?x=1&email_type=idea_digest_email&email_cta=ideas&email_link_kind=content#f",
            AppRoutes.normalizeEmailEntry("https://app.example/e/digest/ideas?x=1&EMAIL_TYPE=old#f"),
        )
        val uuid = "0f8fad5b-d9cb-469f-a165-70867728950e"
        assertEquals(
            "/app/events/$uuid?email_type=calendar_event&email_cta=events&email_link_kind=content",
            AppRoutes.normalizeEmailEntry("/e/event/events/${uuid.uppercase()}"),
        )
        // Unknown destination falls back to /app/ with the "app" CTA; a non-UUID id is dropped.
        assertEquals(
            "/app/?email_type=spotka_waitlist&email_cta=app&email_link_kind=content",
            AppRoutes.normalizeEmailEntry("/e/waitlist/elsewhere/not-a-uuid"),
        )
        // A link that is already an /app route is not an e-mail entry, so normalizeEmailEntry
        // gives null while normalizeLink returns it unchanged.
        assertNull(AppRoutes.normalizeEmailEntry("https://app.example/app/ideas"))
        assertEquals("https://app.example/app/ideas", AppRoutes.normalizeLink("https://app.example/app/ideas"))
    }
}
