/*
 * Enumerates three tabs: summary, transcript and media.
 */
package com.peldanor.sponic.ui.screens

internal enum class InterviewInfoTab {
    Summary,
    Transcript,
    Media
}
