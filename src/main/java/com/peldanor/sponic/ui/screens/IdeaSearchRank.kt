/*
 * Orders and filters search results for ideas and invitation matches by how literally the query
 * words appear in their text. Each item is reduced to a title string, a metadata string joined
 * from its descriptive fields, and an identity key, and the generic rank function sorts items into
 * four tiers while dropping repeated keys. Server idea results are kept only when they hit the
 * query or carry a non-generic explanation, with visible lexical hits as the fallback. Match
 * results put visible lexical hits ahead of server answers, deduplicated by identity.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient

/** Names, titles, and descriptions that literally match a search must lead those that merely fit the profile. */
object IdeaSearchRank {

    /**
     * Trims, lowercases and splits on runs of whitespace, so "  Jazz  Bar " gives ["jazz", "bar"];
     * a null or blank query gives an empty list.
     */
    fun normalizeQueryWords(query: String?): List<String> =
        (query ?: "").trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

    /**
     * Matching is by substring, not whole word, so "art" hits "party"; the words must already be
     * lowercase, as normalizeQueryWords returns them, and an empty word list passes every text.
     */
    fun textHasAllWords(text: String?, words: List<String>): Boolean {
        if (words.isEmpty()) return true
        val hay = (text ?: "").lowercase()
        return words.all { hay.contains(it) }
    }

    fun textHasAnyWord(text: String?, words: List<String>): Boolean {
        // An empty word list counts as no hit, so filters built on this function drop everything
        // for an empty query.
        if (words.isEmpty()) return false
        val hay = (text ?: "").lowercase()
        return words.any { hay.contains(it) }
    }

    /**
     * Flattens one level of nesting: each element of an iterable part is trimmed and kept if
     * non-blank, while nulls and blank strings are skipped and other values use toString.
     */
    fun joinMetadata(parts: Iterable<Any?>): String {
        val out = ArrayList<String>()
        for (part in parts) {
            when (part) {
                null -> {}
                is Iterable<*> -> {
                    for (child in part) {
                        val s = child?.toString()?.trim().orEmpty()
                        if (s.isNotEmpty()) out.add(s)
                    }
                }
                else -> {
                    val s = part.toString().trim()
                    if (s.isNotEmpty()) out.add(s)
                }
            }
        }
        return out.joinToString(" ")
    }

    fun ideaTitle(idea: SpotkaIdeasClient.Idea): String = idea.title ?: ""
    fun ideaMetadata(idea: SpotkaIdeasClient.Idea): String = joinMetadata(
        listOf(
            IdeaDisplayText.cleanUserFacingText(idea.description_own_words),
            idea.venue_name,
            idea.district,
            idea.tags,
            idea.cost_band,
            IdeaDisplayText.cleanUserFacingText(idea.reason),
            idea.language,
            idea.event_group?.title,
            IdeaDisplayText.cleanUserFacingText(idea.event_group?.description),
            idea.selection_reasons
                ?.flatMap { listOf(it.profile_claim_text, it.candidate_property, it.text) }
                .orEmpty()
        )
    )
    /**
     * Falls back from sourceKey to id to "title:" plus the title, so two ideas with neither key
     * and the same title collapse into one during ranking.
     */
    fun ideaIdentity(idea: SpotkaIdeasClient.Idea): String =
        idea.sourceKey.ifBlank { (idea.id ?: "").ifBlank { "title:" + (idea.title ?: "") } }
    fun matchTitle(match: SpotkaInvitationsClient.Match): String = match.title
    fun matchMetadata(match: SpotkaInvitationsClient.Match): String = joinMetadata(
        listOf(
            match.description,
            match.theme,
            match.activity_title,
            match.host_blurb,
            match.host_one_liner,
            match.guest_pitch,
            match.cost_model,
            match.appeal_breadth,
            match.location_candidates?.flatMap { listOf(it.name, it.district) }.orEmpty(),
            match.languages,
            match.reason,
            match.selection_reasons?.flatMap { listOf(it.profile_claim_text, it.candidate_property, it.text) }.orEmpty()
        )
    )
    /**
     * A blank invitation_id falls back to the title, so matches sharing a title are treated as
     * duplicates.
     */
    fun matchIdentity(match: SpotkaInvitationsClient.Match): String = match.invitation_id.ifBlank { "title:" + match.title }

    fun <T> rank(
        items: List<T>,
        query: String?,
        titleOf: (T) -> String,
        metadataOf: (T) -> String,
        idOf: (T) -> String
    ): List<T> {
        val words = normalizeQueryWords(query)
        // With no query words the input order is returned as a copy, and duplicates are not
        // removed.
        if (words.isEmpty() || items.isEmpty()) return items.toList()
        val seen = LinkedHashSet<String>()
        val tier0 = ArrayList<T>()
        val tier1 = ArrayList<T>()
        val tier2 = ArrayList<T>()
        val tier3 = ArrayList<T>()
        for (item in items) {
            val key = idOf(item)
            // The first item with a key wins, and later items with the same key are dropped from
            // every tier.
            if (!seen.add(key)) continue
            val title = titleOf(item)
            val meta = metadataOf(item)
            // Tier 0 has every word in the title, tier 1 every word in the metadata, tier 2 any
            // word in either, and tier 3 none. For "jazz bar", the title "Jazz at Bar X" is tier
            // 0, while the title "Jazz night" with "bar" only in the metadata is tier 2, because
            // the words are split across fields.
            when {
                textHasAllWords(title, words) -> tier0.add(item)
                textHasAllWords(meta, words) -> tier1.add(item)
                textHasAnyWord(title, words) || textHasAnyWord(meta, words) -> tier2.add(item)
                else -> tier3.add(item)
            }
        }
        // Each tier keeps its input order, so ordering within a tier is stable.
        return tier0 + tier1 + tier2 + tier3
    }

    fun rankIdeas(ideas: List<SpotkaIdeasClient.Idea>, query: String?): List<SpotkaIdeasClient.Idea> =
        rank(ideas, query, ::ideaTitle, ::ideaMetadata, ::ideaIdentity)

    fun lexicalIdeaHits(ideas: List<SpotkaIdeasClient.Idea>, query: String?): List<SpotkaIdeasClient.Idea> {
        val words = normalizeQueryWords(query)
        if (words.isEmpty()) return emptyList()
        // Ranking first, then filtering, removes tier 3 items and leaves tiers 0 to 2 in rank
        // order.
        return rankIdeas(ideas, query).filter { idea ->
            textHasAnyWord(ideaTitle(idea), words) || textHasAnyWord(ideaMetadata(idea), words)
        }
    }

    /**
     * Visible search answers must explain themselves. Generic fit phrases are not an explanation.
     */
    fun isVisibleIdeaSearchExplanation(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return false
        val generic = listOf(
            "practical fit", "stated preferences", "shared interests", "fits what you told fern",
            "fits what you told us", "what you told fern you enjoy", "what you told us you enjoy",
            "match for your search",
        )
        // The check is a case-insensitive substring test, so any text containing a generic phrase
        // is rejected even if it says more.
        return generic.none { text.contains(it, ignoreCase = true) }
    }

    fun hasIdeaSearchExplanation(idea: SpotkaIdeasClient.Idea): Boolean {
        if (isVisibleIdeaSearchExplanation(idea.reason)) return true
        // One non-blank, non-generic string among a selection reason's three fields is enough.
        return idea.selection_reasons.orEmpty().any { reason ->
            listOf(reason.text, reason.profile_claim_text, reason.candidate_property)
                .any { isVisibleIdeaSearchExplanation(it) }
        }
    }

    /**
     * Keep only search answers with a real explanation or a query hit in the visible card/metadata.
     */
    fun explainedIdeaSearchResults(ideas: List<SpotkaIdeasClient.Idea>, query: String?): List<SpotkaIdeasClient.Idea> {
        val ranked = rankIdeas(ideas, query)
        val words = normalizeQueryWords(query)
        // With an empty query the unfiltered input order is returned as is.
        if (words.isEmpty()) return ranked
        return ranked.filter { idea ->
            textHasAnyWord(ideaTitle(idea), words) ||
                textHasAnyWord(ideaMetadata(idea), words) ||
                hasIdeaSearchExplanation(idea)
        }
    }

    fun visibleIdeaSearchResults(
        serverIdeas: List<SpotkaIdeasClient.Idea>,
        visibleIdeas: List<SpotkaIdeasClient.Idea>,
        query: String?,
    ): List<SpotkaIdeasClient.Idea> {
        val rankedServer = explainedIdeaSearchResults(serverIdeas, query)
        // Visible ideas are used only when no server idea survives filtering, and they are
        // narrowed to lexical hits, which are empty for an empty query.
        return if (rankedServer.isNotEmpty()) rankedServer else lexicalIdeaHits(visibleIdeas, query)
    }

    fun rankMatches(matches: List<SpotkaInvitationsClient.Match>, query: String?): List<SpotkaInvitationsClient.Match> =
        rank(matches, query, ::matchTitle, ::matchMetadata, ::matchIdentity)

    fun lexicalMatchHits(matches: List<SpotkaInvitationsClient.Match>, query: String?): List<SpotkaInvitationsClient.Match> {
        val words = normalizeQueryWords(query)
        if (words.isEmpty()) return emptyList()
        return rankMatches(matches, query).filter { match ->
            textHasAnyWord(matchTitle(match), words) || textHasAnyWord(matchMetadata(match), words)
        }
    }

    /** Visible lexical hits first, then the unique ranked server answers. */
    fun visibleMatchSearchResults(
        serverMatches: List<SpotkaInvitationsClient.Match>,
        visibleMatches: List<SpotkaInvitationsClient.Match>,
        query: String?,
    ): List<SpotkaInvitationsClient.Match> {
        val out = ArrayList<SpotkaInvitationsClient.Match>()
        // Visible hits come first, so a server match with the same identity is skipped and the
        // visible copy is shown; for an empty query only the server list remains, deduplicated
        // here.
        val seen = LinkedHashSet<String>()
        (lexicalMatchHits(visibleMatches, query) + rankMatches(serverMatches, query)).forEach { match ->
            val key = matchIdentity(match)
            if (seen.add(key)) out.add(match)
        }
        return out
    }
}
