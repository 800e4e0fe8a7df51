/*
 * Enumerates six trailing glyphs; declaration order fixes each entry's ordinal.
 */
package com.peldanor.sponic.ui.screens

/** The trailing glyph shown on a Home row. */
enum class HomeSlotGlyph {
    Mail,
    Time,
    Groups,
    Check,
    Clock,
    Refresh,
}
