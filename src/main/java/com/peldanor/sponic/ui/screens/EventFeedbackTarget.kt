package com.peldanor.sponic.ui.screens

/** The source row that a feedback step refers to. */
data class EventFeedbackTarget(
    val sourceTable: String,
    val sourceId: String,
)
