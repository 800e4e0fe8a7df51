/*
 * Resolves copy text from a key-to-text map. brandMobileStrings prepares a loaded map for a brand:
 * keys ending in the brand slug override their base keys, listed keys get built-in brand names
 * replaced by the display name, and shared.app_name is set. copyText later reads that name back to
 * brand both a key and its fallback. It then passes the template through ReviewedCopy.template for
 * the current UI language and fills {name} placeholders.
 */
package com.peldanor.sponic.model

import kotlin.text.Regex

/**
 * Only these keys have built-in brand names rewritten, in both brandMobileStrings and copyText.
 */
private val brandSubstitutionKeys = setOf(
    "mobile.home.welcome.message",
    "mobile.home.welcome.title",
    "mobile.profile.company_placeholder",
    "mobile.profile.error.personal_url_reserved",
    "shared.app_name",
)

/**
 * Matches a leftover token such as {count}: a letter, then letters, digits or underscores.
 */
private val unresolvedPlaceholder = Regex("""\{[a-zA-Z][a-zA-Z0-9_]*\}""")

private val searchEmptyCopyKeysWithoutShowMore = setOf(
    "mobile.invitations.matches.search_empty",
    "mobile.invitations.ideas.search_empty",
)

private val hiddenShowMoreEmptySearchCopy = Regex("(?i)\\b(show more|pokaż więcej)\\b")

internal fun brandMobileStrings(
    strings: Map<String, String>,
    brandDisplayName: String,
    brandSlug: String,
): Map<String, String> {
    val brandScoped = applyBrandKeyOverrides(strings, brandSlug)
    val brand = brandDisplayName.trim().ifBlank { "Acmely" }
    // A blank display name counts as the built-in one, which needs no rewriting, so only
    // shared.app_name is set.
    if (brand == "Acmely") return brandScoped + ("shared.app_name" to brand)

    return brandScoped.mapValues { (key, value) ->
        if (key in brandSubstitutionKeys) value.brandSubstitution(brand) else value
    } + ("shared.app_name" to brand)
}

private fun applyBrandKeyOverrides(
    strings: Map<String, String>,
    brandSlug: String,
): Map<String, String> {
    if (brandSlug.isBlank()) return strings
    val suffix = ".$brandSlug"
    val scoped = strings.filterKeys { it.endsWith(suffix) }
        .mapKeys { (key, _) -> key.removeSuffix(suffix) }
    // With slug "x", "a.title.x" is also stored as "a.title" and replaces the plain value, because
    // the right side of + wins; the suffixed key stays in the map.
    return if (scoped.isEmpty()) strings else strings + scoped
}

private fun String.brandSubstitution(brandDisplayName: String): String =
    replace(Regex("""\bAcme Works\b"""), brandDisplayName)
        .replace(Regex("""\bAcmely\b"""), brandDisplayName)

/**
 * Tokens with no matching argument stay in the text, and copyText uses them to detect incomplete
 * rendering.
 */
private fun String.renderCopy(args: Map<String, String>): String =
    args.entries.fold(this) { rendered, (name, value) -> rendered.replace("{$name}", value) }

internal fun copyText(
    strings: Map<String, String>,
    key: String,
    args: Map<String, String> = emptyMap(),
    fallback: String,
): String {
    if (key == "mobile.invitations.ideas.just_for_me") {
        // Stored long and short labels both map to the short form; a missing key uses fallback,
        // and any other stored text, even blank, is returned as is.
        return when (strings[key]) {
            "Save for Me", "+ cal" -> "+ cal"
            "Zapisz dla mnie", "+ kal" -> "+ kal"
            null -> fallback
            else -> strings.getValue(key)
        }
    }
    val template = strings[key].takeUnless { it.isNullOrBlank() } ?: fallback
    val normalizedTemplate = if (
        key == "mobile.interests.taxonomy.coworking" &&
        template in setOf("Coworking & body doubling", "Coworking i wspólna praca")
    ) {
        "Coworking"
    } else {
        template
    }
    val brand = strings["shared.app_name"].takeUnless { it.isNullOrBlank() || it == "Acmely" }
    val brandScopedTemplate = if (brand != null && key in brandSubstitutionKeys) {
        normalizedTemplate.brandSubstitution(brand)
    } else {
        normalizedTemplate
    }
    val brandScopedFallback = if (brand != null && key in brandSubstitutionKeys) {
        fallback.brandSubstitution(brand)
    } else {
        fallback
    }
    val rendered = ReviewedCopy.template(key, brandScopedTemplate, SpotkaUiLocale.current.language)
        .renderCopy(args)
    // Fall back when placeholders stay unresolved or empty-search copy mentions a hidden "show more".
    if ((args.isNotEmpty() && unresolvedPlaceholder.containsMatchIn(rendered)) ||
        (key in searchEmptyCopyKeysWithoutShowMore && hiddenShowMoreEmptySearchCopy.containsMatchIn(rendered))
    ) {
        return ReviewedCopy.template(key, brandScopedFallback, SpotkaUiLocale.current.language)
            .renderCopy(args)
    }
    return rendered
}

/** The same lookup without placeholder arguments, for callers that pass the fallback third. */
internal fun copyText(strings: Map<String, String>, key: String, fallback: String): String =
    copyText(strings, key, emptyMap(), fallback)

/** The same lookup called on the copy map itself. */
@JvmName("copyTextOf")
internal fun Map<String, String>.copyText(
    key: String,
    args: Map<String, String> = emptyMap(),
    fallback: String,
): String = copyText(this, key, args, fallback)
