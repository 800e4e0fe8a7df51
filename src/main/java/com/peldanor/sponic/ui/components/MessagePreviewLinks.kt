/*
 * Splits message text into plain runs and http/https URL runs, then renders them in three ways: as
 * a plain string with compact URL labels, as an AnnotatedString with underlined compact labels,
 * and as an AnnotatedString that keeps full URLs as tappable LinkAnnotation.Url spans. Every
 * renderer goes through previewLinkSegments, which calls shortenPreviewUrl to fill each link
 * segment's display label. The regexes are shared top-level values, and no function keeps state
 * between calls.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

/**
 * Inbox preview link rendering — compact display labels for https?:// URLs while
 * preserving the full absolute URL in text (openable on tap).
 *
 * Max compact label length aligned with [shortenPreviewUrl] default.
 */
const val PREVIEW_URL_MAX_CHARS = 30

/**
 * FULL URL pattern (whitespace / common delimiters excluded). Group 0 whole match.
 * Identify candidates only — display stays matched text unless shortening applies.
 */
private val URL_PATTERN = Regex("https?://[^\\s<>\"']{4,2048}", RegexOption.IGNORE_CASE)

/** Typical prose trailing punctuation to trim from matched URL tails. */
private val TRAILING_PUNCTUATION = Regex("[.,;:!?)\\]}'\"]+$")

/** Leading URI scheme such as `https://`. */
private val SCHEME_PREFIX = Regex("^[a-z][a-z0-9+.-]*://", RegexOption.IGNORE_CASE)

/** Leading `www.` host prefix. */
private val WWW_PREFIX = Regex("^www\\.", RegexOption.IGNORE_CASE)

/** Trailing slashes at the end of a URL. */
private val TRAILING_SLASHES = Regex("/+$")

/**
 * Compact display label for a URL. Strips scheme + leading www, elides mid-path
 * when the tail still overflows, caps total length with ellipsis at [max]
 * (falls back to 30 when [max] is 4 or less).
 * Never mutates persisted text.
 */
fun shortenPreviewUrl(raw: String, max: Int = PREVIEW_URL_MAX_CHARS): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return ""

    // Any max of 4 or less, including zero and negatives, is replaced by 30.
    val maxCap = if (max > 4) max else PREVIEW_URL_MAX_CHARS
    val stripped = trimmed
        .replace(SCHEME_PREFIX, "")
        .replace(WWW_PREFIX, "")
        .replace(TRAILING_SLASHES, "")

    if (stripped.length <= maxCap) return stripped

    val slash = stripped.indexOf('/')
    // With no slash there is no path to elide, so the result is cut to exactly maxCap characters,
    // ending in the ellipsis.
    if (slash < 0) return stripped.take(maxCap - 1) + "…"

    val host = stripped.substring(0, slash)
    val path = stripped.substring(slash + 1)
    val lastSeg = path.substringAfterLast('/')
    // The host and the last path segment are kept. For example,
    // "example.com/docs/guides/setup/install-page" is 42 characters, and it becomes
    // "example.com/…/install-page", which is 26 characters and fits 30.
    val elided = "$host/…/$lastSeg"
    if (elided.length <= maxCap) return elided

    // If even the elided form is too long, it is cut so its total length is exactly maxCap.
    return elided.take(maxCap - 1) + "…"
}

/**
 * Split body text into plain runs and tappable URL segments for Compose
 * pushLink. Returns empty list for null / empty.
 */
fun previewLinkSegments(text: String?): List<PreviewSegment> {
    val source = text ?: return emptyList()
    if (source.isEmpty()) return emptyList()

    val out = mutableListOf<PreviewSegment>()
    // cursor marks the end of what has already been emitted, so the text fields of the output
    // always join back to the source unchanged.
    var cursor = 0
    var match = URL_PATTERN.find(source)
    while (match != null) {
        var url = match.value
        val tail = TRAILING_PUNCTUATION.find(url)
        if (tail != null) {
            url = url.substring(0, url.length - tail.value.length)
        }
        if (url.isNotEmpty()) {
            if (match.range.first > cursor) {
                val plain = source.substring(cursor, match.range.first)
                out.add(PreviewSegment(text = plain, display = plain, isLink = false))
            }
            out.add(PreviewSegment(text = url, display = shortenPreviewUrl(url), isLink = true))
            // The cursor moves only past the trimmed URL, so the removed punctuation becomes the
            // start of the next plain run instead of being dropped.
            cursor = match.range.first + url.length
        }
        // The search restarts at cursor, and the scan stops once the whole source has been
        // consumed.
        match = if (cursor < source.length) URL_PATTERN.find(source, cursor) else null
    }
    // Any text after the last URL, or the whole text when there is no URL, becomes a final plain
    // run.
    if (cursor < source.length) {
        val plain = source.substring(cursor)
        out.add(PreviewSegment(text = plain, display = plain, isLink = false))
    }
    return out
}

/** True when [text] contains at least one http/https URL segment. */
fun previewHasLink(text: String?): Boolean =
    previewLinkSegments(text).any { it.isLink }

/**
 * Plain-text preview with compact link labels.
 * Plain runs stay verbatim; URLs shortened per [shortenPreviewUrl].
 */
fun previewWithShortLinks(text: String?): String =
    previewLinkSegments(text).joinToString("") { it.display }

/**
 * Compact link labels + underlined link styling for Compose [AnnotatedString].
 * Plain runs unchanged. Returns null when no URL is present.
 */
fun previewAnnotated(text: String?, linkColor: Color): AnnotatedString? {
    val segments = previewLinkSegments(text)
    // Returns null both when the text has no URL and when it is null or empty, because the segment
    // list is then empty.
    if (segments.none { it.isLink }) return null

    val linkStyle = SpanStyle(
        color = linkColor,
        textDecoration = TextDecoration.Underline,
    )
    val builder = buildAnnotatedString {
        for (seg in segments) {
            if (seg.isLink) {
                // Link runs are only styled and carry no link annotation, and they show the
                // compact label rather than the full URL.
                withStyle(linkStyle) { append(seg.display) }
            } else {
                append(seg.display)
            }
        }
    }
    return builder
}

/**
 * Same segments as [previewAnnotated], but keeps each https/http span annotated
 * for tap (Compose Text LinkAnnotation.Url), with underlined accent styling.
 * Plain runs unchanged. Returns null when no URL is present.
 */
fun messageBodyAnnotated(text: String?, linkColor: Color): AnnotatedString? {
    val segments = previewLinkSegments(text)
    if (segments.none { it.isLink }) return null
    return buildAnnotatedString {
        for (seg in segments) {
            if (seg.isLink) {
                // The full URL is appended as the visible text, so the rendered body reads exactly
                // like the source text, and the full URL is also the tap target.
                val url = seg.text // full matched URL, not compact display
                withLink(
                    LinkAnnotation.Url(
                        url = url,
                        styles = TextLinkStyles(
                            style = SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ),
                    ),
                ) {
                    append(url)
                }
            } else {
                append(seg.text)
            }
        }
    }
}
