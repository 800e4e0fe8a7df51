/*
 * Fixed set of pass reasons, each pairing a server value with a copy key and English fallback
 * text.
 */
package com.peldanor.sponic.ui.screens

/**
 * Reasons a user can give for passing on a card: [wire] is the value sent to
 * the server, [copyKey] the copy lookup key, and [fallback] the default text.
 */
enum class HideWhyBucket(val wire: String, val copyKey: String, val fallback: String) {
    /**
     * Declaration order is the order values() returns, so lists built from values() follow it.
     */
    NotMyThing("not_my_thing", "mobile.invitations.hide_why.not_my_thing", "Not my thing"),
    WrongKind("wrong_kind", "mobile.invitations.hide_why.wrong_kind", "Right topic, wrong kind"),
    Logistics("logistics", "mobile.invitations.hide_why.logistics", "Bad time, place or price"),
    NotNow("not_now", "mobile.invitations.hide_why.not_now", "Not now, or done it already"),
}
