/*
 * Modes of the active (live audio) screen. The constant name is what a saved launch route stores
 * and what AppMode.valueOf reads back, so renaming one breaks restored routes.
 */
package com.peldanor.sponic.model

enum class AppMode {
    /** Live subtitles for what is said nearby. */
    SUBTITLES,
}
