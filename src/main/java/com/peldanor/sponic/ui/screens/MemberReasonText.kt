/*
 * Turns raw ranking reasons into text a member may see. memberFacingReasonOrEmpty collapses
 * whitespace and blanks any reason that matches the ranker vocabulary. homeMatchReasonLine strips
 * a trailing tag and thanks copy and requires an English or Polish lead reporting what the member
 * said. It then rewrites that lead to speak as us and keeps only the first sentence. Both
 * functions end in the same ranker-word check, and an empty string means nothing should be shown.
 */
package com.peldanor.sponic.ui.screens

import java.text.Normalizer

// The Polish "you told Fern/us" verb, in its feminine, masculine and combined forms.
private const val PL_SAID = """Powiedzia[łl](?:a[śs]/e[śs]|a[śs]|e[śs]) (?:Fern|nam)"""

// Ranker vocabulary and labels that must never reach a member: a reason containing any of them is hidden.
private val rankerWordPatterns = listOf(
    Regex("""\b(?:the|this) member(?:'s|s)?\b""", RegexOption.IGNORE_CASE),
    Regex("""\bscor(?:e|es|ed|ing)\b""", RegexOption.IGNORE_CASE),
    Regex("""\banchor(?:s|ed)?\b""", RegexOption.IGNORE_CASE),
    Regex("""\bappeal(?:s)?\b""", RegexOption.IGNORE_CASE),
    Regex("""\brationale\b""", RegexOption.IGNORE_CASE),
    Regex("""\[OC[^\]]*\]""", RegexOption.IGNORE_CASE),
    Regex("""\b[a-z]+_[a-z][a-z_]*\b"""),
    // Polish ranker vocabulary.
    Regex("""\bużytkowni(?:k|ka|czk)\w*""", RegexOption.IGNORE_CASE),
    Regex("""\bczłon(?:ek|ka|kini)\w*""", RegexOption.IGNORE_CASE),
    Regex("""\bpunktacj\w*""", RegexOption.IGNORE_CASE),
    Regex("""\bwynik(?:i|u|iem)?\b""", RegexOption.IGNORE_CASE),
    // Bucket and criterion labels.
    Regex("""\bshared interests\b""", RegexOption.IGNORE_CASE),
    Regex("""\bpractical fit\b""", RegexOption.IGNORE_CASE),
    Regex("""\bstated preferences\b""", RegexOption.IGNORE_CASE),
    Regex("""\bmatches your interests\b""", RegexOption.IGNORE_CASE),
    Regex("""wspólne zainteresowania""", RegexOption.IGNORE_CASE),
    Regex("""praktyczne dopasowanie""", RegexOption.IGNORE_CASE),
)

// A short bracketed tag trailing the reason.
private val trailingModelTag = Regex("""\s*\[[0-9A-Za-z.]{1,6}]\s*$""")

// Acknowledgement copy that can trail a reason.
private val thanksDebris = Regex(
    """\s*(?:Thanks\s*[-—–]\s*(?:Fern will|we will) use that|Dzi[ęe]ki\s*[-—–]\s*(?:uwzgl[ęe]dnimy to|Fern to uwzgl[ęe]dni))\.?""",
    RegexOption.IGNORE_CASE,
)

/**
 * Null, empty or whitespace-only text counts as clean; otherwise a single matching pattern flags
 * the whole text.
 */
fun memberReasonHasRankerWords(text: String?): Boolean {
    val trimmed = text?.trim().orEmpty()
    if (trimmed.isEmpty()) return false
    return rankerWordPatterns.any { it.containsMatchIn(trimmed) }
}

fun memberFacingReasonOrEmpty(text: String?): String {
    // Newlines and runs of spaces become one space before the check, so "shared\ninterests" still
    // matches its label pattern.
    val collapsed = (text ?: "").replace(Regex("""\s+"""), " ").trim()
    return if (collapsed.isEmpty() || memberReasonHasRankerWords(collapsed)) "" else collapsed
}

/** The first sentence of [text]; a quote opened right after a leading label runs up to its closing mark
 * instead, so dots inside the quote do not end the sentence. */
private fun firstSentence(text: String): String {
    val quote = openingQuote.find(text)
    if (quote != null) {
        // A straight opening quote closes with a straight one, and „ or “ closes with ”.
        val close = if (quote.groupValues[2] == "\"") "\"" else "\u201d"
        // The search starts after the opening mark so a straight quote is not found as its own
        // close.
        val end = text.indexOf(close, quote.value.length)
        if (end >= 0) return text.substring(0, end + 1)
    }
    val sentence = sentenceStop.find(text)
    // Without a stop the whole text is the sentence; the stop itself is cut because
    // homeMatchReasonLine appends its own period.
    return if (sentence == null) text else text.substring(0, sentence.range.first)
}

// Polish leads that report what the member said, followed by `, że`.
private val plRewrittenLead = Regex(
    """^($PL_SAID|Fern us[łl]ysza[łl]a od Ciebie|Wiemy od Ciebie),\s*[żz]e\s""",
    RegexOption.IGNORE_CASE,
)

// Polish leads that introduce a quote of the member.
private val plDirectQuote = Regex(
    """^($PL_SAID|Z rozmowy z (?:Fern|nami))\s*:""",
    RegexOption.IGNORE_CASE,
)

// A leading label followed by an opening quotation mark.
private val openingQuote = Regex("""^([^„"“]*?:\s*)(["„“])""")

/**
 * The lookahead requires "you", "your" or a colon without consuming it, so cutting the lead's
 * length leaves that word in place.
 */
private val enLead = Regex("""^You told (?:Fern|us)(?=\s+your?\b|\s*:)""", RegexOption.IGNORE_CASE)

/** Folding that survives NFKD: Polish ł has no decomposition and must become l before the strip. */
private fun folded(text: String): String = Normalizer.normalize(text.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFKD)
    .replace(Regex("\\p{M}+"), "").lowercase()

/**
 * A stop counts only before whitespace or the end, so "3.5" does not end a sentence.
 */
private val sentenceStop = Regex("""[.!?](?=\s|$)""")

// A claim continues past its lead: a separator or "your" followed by content.
private val hasClaimBody = Regex("""(?:[:,]\s*|\byour?\s+)\S""", RegexOption.IGNORE_CASE)

/** The reason's first sentence, re-led so it is spoken as us ("You told us …", "Powiedziałaś nam …"), or ""
 * when it has no such lead, says nothing after the lead, or carries ranker words. */
fun homeMatchReasonLine(raw: String?): String {
    // Whitespace is collapsed first so the end-anchored tag pattern sees the true end; the thanks
    // copy is removed wherever it appears.
    val text = thanksDebris.replace(
        trailingModelTag.replace((raw ?: "").replace(Regex("""\s+"""), " ").trim(), ""),
        "",
    ).trim()
    if (text.isEmpty()) return ""
    val engLead = enLead.find(text)
    val line = if (engLead != null) {
        "You told us" + firstSentence(text).substring(engLead.value.length)
    } else {
        val clause = plRewrittenLead.find(text)
        // Group 1 excludes the ", że" or colon, so that punctuation stays in the remainder; with
        // neither Polish lead, the elvis returns "" from the whole function.
        val lead = (clause ?: plDirectQuote.find(text) ?: return "").groupValues[1]
        // Folding lets the prefix checks ignore case, diacritics and ł versus l.
        val bare = folded(lead)
        val oursPrefix = when {
            bare.startsWith("z rozmowy") -> "Z rozmowy z nami"
            // The combined form and the "Fern usłyszała" lead are replaced by a fixed lead chosen
            // by whether a ", że" clause or a colon quote follows.
            bare.contains("/") || bare.startsWith("fern uslyszala") ->
                if (clause != null) "Wiemy od Ciebie" else "Z rozmowy z nami"
            else -> lead.replace(Regex("""\s+Fern$""", RegexOption.IGNORE_CASE), " nam")
        }
        oursPrefix + firstSentence(text).substring(lead.length)
    }
    // The English prefix is dropped before testing, so "You told us:" with nothing after is
    // rejected.
    if (!hasClaimBody.containsMatchIn(line.replace(Regex("^You told us", RegexOption.IGNORE_CASE), ""))) return ""
    // Trailing spaces and dots are stripped so exactly one period is appended, and the ranker
    // check runs again on the rewritten line.
    val clean = line.replace(Regex("""[\s.]+$"""), "").trim()
    return if (clean.isEmpty() || memberReasonHasRankerWords(clean)) "" else "$clean."
}
