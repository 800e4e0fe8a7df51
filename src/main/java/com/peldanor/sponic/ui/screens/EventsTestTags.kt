/*
 * Fixed test tag strings for finding the Events screen's empty, error, list, loaded and card
 * nodes.
 */
package com.peldanor.sponic.ui.screens

/**
 * Stable Events UI hooks on the shared Compose tree.
 */
object EventsTestTags {
    const val EMPTY = "events.empty"
    const val ERROR = "events.error"
    const val LIST = "events.list"
    const val LOADED = "events.loaded"
    const val CARD = "events.card"
}
