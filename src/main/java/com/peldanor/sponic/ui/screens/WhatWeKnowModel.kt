/*
 * Holds the likes, not-for-me and wishes row lists the screen renders, each empty by default.
 */
package com.peldanor.sponic.ui.screens

/** The assembled three-section list the screen renders. */
data class WhatWeKnowModel(
    val likes: List<WhatWeKnowRow> = emptyList(),
    val notForMe: List<WhatWeKnowRow> = emptyList(),
    val wishes: List<WhatWeKnowRow> = emptyList()
) {
    val isEmpty: Boolean get() = likes.isEmpty() && notForMe.isEmpty() && wishes.isEmpty()
}
