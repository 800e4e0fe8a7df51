/*
 * Carries one profile card's display fields and the backend mapping its chips use.
 */
package com.peldanor.sponic.ui.screens

/**
 * Only id, label and prompt are required; the rest default to empty.
 */
internal data class ProfileCardUi(
    val id: String, val label: String, val value: String = "", val chips: List<String> = emptyList(),
    val prompt: String, val tags: List<String> = emptyList(),
    // Backend attribute slots for this card, and a map from chip label to backend identifier slug.
    val attributeIds: List<String> = emptyList(), val chipSlugs: Map<String, String> = emptyMap(),
)
