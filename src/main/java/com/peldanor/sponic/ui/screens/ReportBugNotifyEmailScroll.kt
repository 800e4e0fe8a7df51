/*
 * Scrolls the notify-email block into view without ever throwing.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the notify-by-email block into view, ignoring any failure. */
internal suspend fun bringNotifyEmailIntoView(requester: BringIntoViewRequester) {
    // Any failure is dropped, so the caller's coroutine continues.
    runCatching { requester.bringIntoView() }
}
