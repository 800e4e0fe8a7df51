/*
 * Models each edit the screen can send as a request path plus a key→value body. Acquisition fills
 * its body with fixed attribute, surface and channel values around the action and slug, while both
 * removals post to one shared path and differ only in the action key and the id field.
 */
package com.peldanor.sponic.ui.screens

/** The single edit operation the screen emits. [endpoint] is the request
 *  path; [body] is the JSON request body as key→value pairs. */
sealed interface WhatWeKnowRequest {
    val endpoint: String
    /**
     * Values are strings, except Acquisition's values entry, which is a list of strings.
     */
    val body: Map<String, Any>

    /** Writes the slug into the `act_interest_coverage` attribute. */
    data class Acquisition(val action: String, val slug: String) : WhatWeKnowRequest {
        val attributeId: String
            get() = "act_interest_coverage"
        // Always one element: slug "yoga" gives ["yoga"].
        val values: List<String>
            get() = listOf(slug)
        val surface: String
            get() = "activity_prefs"
        val channel: String
            get() = "profile_editor"
        val replace: Boolean
            get() = false
        override val endpoint: String
            get() = "profile-acquisition"
        override val body: Map<String, Any>
            get() = mapOf(
                "action" to action,
                "attribute_id" to attributeId,
                "values" to values,
                "surface" to surface,
                "channel" to channel
            )
    }

    /** Remove a saved or guessed slug. */
    data class RemoveInterest(val slug: String) : WhatWeKnowRequest {
        override val endpoint: String
            get() = "spotka-ideas"
        /**
         * The action value is what separates this from a wish removal on the same path.
         */
        override val body: Map<String, Any>
            get() = mapOf("action" to "remove_interest", "slug" to slug)
    }

    /** Remove a wish by id (the `remove_wish` op carries no text). */
    data class RemoveWish(val wishId: String) : WhatWeKnowRequest {
        override val endpoint: String
            get() = "spotka-ideas"
        override val body: Map<String, Any>
            get() = mapOf("action" to "remove_wish", "wish_id" to wishId)
    }
}
