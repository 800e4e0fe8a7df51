/*
 * Names profile-screen test tags as dotted strings under the profile prefix: fixed tags are
 * constants, and section tags come from a builder function.
 */
package com.peldanor.sponic.ui.screens

/** Stable Compose-semantics tags for the profile screen so tests can locate elements by
 *  stable identity rather than display text. */
object ProfileTestTags {
    const val SCREEN = "profile.screen"
    const val STRENGTH = "profile.strength"
    const val STRENGTH_PCT = "profile.strength.pct"
    const val HEADING = "profile.heading"

    // Compile-time string constants cannot carry string templates, so section tags are built here:
    // section("header") == "profile.section.header".
    fun section(name: String) = "profile.section.$name"

    // Convenience references for known sections (each equals section(name)).
    const val SECTION_HEADER = "profile.section.header"
    /**
     * This must stay equal to section("photos"), because a const val can't call the function and
     * so repeats the string.
     */
    const val SECTION_PHOTOS = "profile.section.photos"
    const val SECTION_PRIVACY = "profile.section.privacy"
}
