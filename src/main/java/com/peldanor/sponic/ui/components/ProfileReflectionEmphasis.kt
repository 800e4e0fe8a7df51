/*
 * Splits profile-reflection text into ordered segments, each flagged as emphasized or not, and
 * renders them as an AnnotatedString with emphasized parts in bold. parseMarkers strips `**...**`
 * markers. When no marker gives any emphasis, it tries legacyEnglishSegments on the raw text
 * instead. resolve uses caller-supplied segments only when their joined text matches the input,
 * and otherwise falls back to parseMarkers. emphasizeClaim bolds the first case-insensitive
 * occurrence of a claim string. The object holds no state beyond its compiled regex.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle

/**
 * Resolves profile-reflection text into UI segments.
 *
 * Prefers `**fact**` markers or supplied segments. Falls back to deterministic
 * parsing of known English reflection patterns when the text has no markers.
 */
object ProfileReflectionEmphasis {

    /**
     * The inner text must be at least one character with no asterisk or line break, so markers
     * wrapping such text stay as literal characters.
     */
    private val MARKER = Regex("""\*\*([^*\n]+?)\*\*""")

    /**
     * Deterministic fallback when the text has no `**...**` markers.
     */
    private fun legacyEnglishSegments(source: String): List<ProfileReflectionSegment>? {
        // Returns null unless the text opens with a phrase such as "we have", "we already know" or
        // "spotka already knows", in any letter case.
        if (!Regex("""^(we (?:already )?(?:have|know)|spotka already knows)\b""", RegexOption.IGNORE_CASE).containsMatchIn(source)) {
            return null
        }

        // These ranges are inclusive index ranges into source.
        val emphasized = mutableListOf<IntRange>()

        // Only the first match counts: "We know you as a gardener, including your soil."
        // emphasizes "gardener", because the capture stops at ", including" or at sentence
        // punctuation.
        Regex("""\bas (?:an? )?(.+?)(?=,\s*including\b|[.!?])""", RegexOption.IGNORE_CASE)
            .find(source)
            ?.groups
            ?.get(1)
            ?.range
            ?.let { emphasized += it }

        // The clause after "including your" is cut into comma- or "and"-separated items. In "soil
        // and light", the second item is " and light", which is trimmed to "light".
        Regex(
            """\bincluding your (.+?)(?=[.!?])""",
            RegexOption.IGNORE_CASE,
        )
            .find(source)
            ?.groups
            ?.get(1)
            ?.let { clause ->
                Regex("""[^,]+?(?=\s*(?:,| and |$))""", RegexOption.IGNORE_CASE)
                    .findAll(clause.value)
                    .forEach { item ->
                        var relativeStart = item.value.length - item.value.trimStart().length
                        // relativeStart counts the leading whitespace that trimming drops, so
                        // offsets still point into the clause.
                        var facetPart = item.value.trim()
                        Regex("""^and\s+""", RegexOption.IGNORE_CASE)
                            .find(facetPart)
                            ?.value
                            ?.let { prefix ->
                                relativeStart += prefix.length
                                // Stripping "and " adds its length to relativeStart: for " and
                                // light", the offset becomes 1 + 4 = 5.
                                facetPart = facetPart.removeRange(0, prefix.length)
                            }
                        // An item made only of "and" is skipped.
                        if (facetPart.isNotEmpty()) {
                            // The source index is the clause start plus the item offset in the
                            // clause plus the skipped prefix. In "soil and light", "light" starts
                            // at clause index 9.
                            val start = clause.range.first + item.range.first + relativeStart
                            emphasized += start until (start + facetPart.length)
                        }
                    }
            }

        // Null lets parseMarkers keep its own unemphasized result.
        if (emphasized.isEmpty()) return null

        val segments = mutableListOf<ProfileReflectionSegment>()
        var cursor = 0
        for (range in emphasized.sortedBy { it.first }) {
            // A range that starts inside text already emitted is dropped whole.
            if (range.first < cursor) continue
            if (range.first > cursor) {
                segments += ProfileReflectionSegment(source.substring(cursor, range.first), emphasized = false)
            }
            // IntRange.last is inclusive, hence the +1 here and for the cursor.
            segments += ProfileReflectionSegment(source.substring(range.first, range.last + 1), emphasized = true)
            cursor = range.last + 1
        }
        if (cursor < source.length) {
            segments += ProfileReflectionSegment(source.substring(cursor), emphasized = false)
        }
        return segments
    }

    /**
     * Parse `**marker**` emphasis into segments. Returns plain text with markers
     * removed plus explicit emphasis ranges.
     *
     * If no emphasis was found but the string matches a known English
     * reflection pattern, apply deterministic fallback emphasis.
     */
    fun parseMarkers(input: String?): Pair<String, List<ProfileReflectionSegment>> {
        // Null input is handled like an empty string.
        val source = input.orEmpty()
        if (source.isEmpty()) return "" to emptyList()

        val segments = mutableListOf<ProfileReflectionSegment>()
        var last = 0
        for (match in MARKER.findAll(source)) {
            if (match.range.first > last) {
                segments += ProfileReflectionSegment(
                    text = source.substring(last, match.range.first),
                    emphasized = false,
                )
            }
            // The delimiters themselves are dropped; only the inner text is kept.
            val fact = match.groupValues.getOrElse(1) { "" }
            if (fact.isNotEmpty()) {
                segments += ProfileReflectionSegment(text = fact, emphasized = true)
            }
            last = match.range.last + 1
        }
        if (last < source.length) {
            segments += ProfileReflectionSegment(
                text = source.substring(last),
                emphasized = false,
            )
        }
        // plain is the input with all matched markers removed.
        val cleaned = segments.filter { it.text.isNotEmpty() }
        val plain = cleaned.joinToString("") { it.text }

        // No emphasis found — try the English pattern fallback.
        if (cleaned.none { it.emphasized }) {
            // Emphasis is absent here only if no marker matched, so source equals plain and the
            // fallback offsets line up.
            legacyEnglishSegments(source)?.let { fallback ->
                return source to fallback
            }
        }

        return plain to cleaned
    }

    /**
     * Resolve segments for rendering. Prefers [segments] when their
     * concatenation matches the parsed plain text or the raw input; otherwise
     * parses markers from [plainOrMarked].
     */
    fun resolve(
        plainOrMarked: String?,
        segments: List<ProfileReflectionSegment>? = null,
    ): Pair<String, List<ProfileReflectionSegment>> {
        val fromMarkers = plainOrMarked.orEmpty()
        // Parsed up front, because it is both the comparison target for supplied segments and the
        // default result.
        val parsed = parseMarkers(fromMarkers)

        if (!segments.isNullOrEmpty()) {
            val clean = segments.filter { it.text.isNotEmpty() }
            val joined = clean.joinToString("") { it.text }
            // Supplied segments are ignored unless they spell exactly the marker-stripped text or
            // the raw input. For "I **grow** herbs", ["I ", "grow", " herbs"] is accepted.
            if (clean.isNotEmpty() && (joined == parsed.first || joined == fromMarkers)) {
                // Segments that still hold `**` are reparsed, so their own emphasis flags are
                // replaced by what the markers say.
                if (clean.any { it.text.contains("**") }) {
                    return parseMarkers(joined)
                }
                return joined to clean
            }
        }

        return parsed
    }

    /** Split plain text into segments with [claimText] emphasized. */
    fun emphasizeClaim(
        text: String?,
        claimText: String?,
    ): List<ProfileReflectionSegment> {
        // Surrounding whitespace in the claim is ignored.
        val claim = claimText?.trim().orEmpty()
        val source = text.orEmpty()
        if (source.isEmpty()) return emptyList()
        if (claim.isEmpty()) {
            return listOf(ProfileReflectionSegment(text = source, emphasized = false))
        }
        // The claim is escaped so it matches literally, and (?iu) makes the match Unicode
        // case-insensitive. For "You love Basil", the claim "basil" emphasizes "Basil".
        val pattern = "(?iu)${Regex.escape(claim)}"
        val match = Regex(pattern).find(source)
            ?: return listOf(ProfileReflectionSegment(text = source, emphasized = false))
        val start = match.range.first
        val end = start + match.value.length
        val out = mutableListOf<ProfileReflectionSegment>()
        if (start > 0) {
            out += ProfileReflectionSegment(source.substring(0, start), emphasized = false)
        }
        out += ProfileReflectionSegment(source.substring(start, end), emphasized = true)
        if (end < source.length) {
            out += ProfileReflectionSegment(source.substring(end), emphasized = false)
        }
        return out.filter { it.text.isNotEmpty() }
    }

    fun toAnnotatedString(
        plainOrMarked: String?,
        segments: List<ProfileReflectionSegment>? = null,
    ): AnnotatedString {
        val (plain, resolved) = resolve(plainOrMarked, segments)
        // This happens only when the input is empty, since non-empty text always yields at least
        // one segment.
        if (resolved.isEmpty()) {
            return AnnotatedString(plain)
        }
        return buildAnnotatedString {
            for (segment in resolved) {
                if (segment.emphasized) {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(segment.text)
                    }
                } else {
                    append(segment.text)
                }
            }
        }
    }

    fun claimToAnnotatedString(
        text: String?,
        claimText: String?,
    ): AnnotatedString {
        val segments = emphasizeClaim(text, claimText)
        if (segments.isEmpty()) return AnnotatedString("")
        // The joined text equals the segments' own concatenation, so resolve accepts them as they
        // are unless the text contains `**`.
        return toAnnotatedString(
            segments.joinToString("") { it.text },
            segments,
        )
    }
}

/*
 * Shows profile reflection copy as one Material Text. Either a marked string or an explicit
 * segment list is turned into annotated text by ProfileReflectionEmphasis, and nothing is composed
 * when that result is empty.
 */

/**
 * Standalone emphasis text for profile reflections and similar profile copy.
 * Renders nothing when the resulting text is empty.
 */
@Composable
fun ProfileReflectionText(
    plainOrMarked: String,
    segments: List<ProfileReflectionSegment>? = null,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val annotated = ProfileReflectionEmphasis.toAnnotatedString(plainOrMarked, segments)
    // Returning early emits no Text node at all, so an empty reflection adds nothing to the
    // surrounding layout.
    if (annotated.isEmpty()) return
    Text(
        text = annotated,
        modifier = modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
    )
}
