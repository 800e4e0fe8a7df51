package com.peldanor.sponic.ui.screens

/**
 * Listing timestamp parts for an interview card: a label and the date text
 * shown next to it.
 */
internal data class IdeaListedDateParts(
    val label: String,
    val date: String
)
