/*
 * Holds an immutable filter state whose toggle returns a flipped copy; whether it is active
 * depends only on the request, never on whether any favorite exists.
 */
package com.peldanor.sponic.ui.screens

/**
 * Favorites filter for the interviews list.
 *
 * Toggling only changes [State.requested]; [State.isActive] mirrors it.
 */
object IdeaFavoritesFilter {

    data class State(
        val requested: Boolean = false,
        val hasFavorite: Boolean = false
    ) {
        val isActive: Boolean get() = requested

        /** Always toggleable, regardless of [hasFavorite]. */
        val isEnabled: Boolean get() = true

        fun toggle(): State = copy(requested = !requested)
    }
}
