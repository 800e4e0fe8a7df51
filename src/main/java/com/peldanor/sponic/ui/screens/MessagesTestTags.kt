/*
 * Supplies stable test tags for the messages screen. The self check runs first, so a self-sent
 * fern message still gets the self bubble tag.
 */
package com.peldanor.sponic.ui.screens

internal object MessagesTestTags {
    const val THREAD_EMPTY = "messages.thread.empty"
    const val FERN_CARD = "messages.fern_card"
    const val THREAD = "messages.thread"

    fun bubble(
        fromSelf: Boolean,
        kind: String,
    ): String =
        when {
            fromSelf -> "messages.bubble.self"
            kind == "fern" -> "messages.bubble.fern"
            else -> "messages.bubble.member"
        }
}
