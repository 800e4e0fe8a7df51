package com.peldanor.sponic.ui.screens

/** An update message from the assist session; every field is optional. */
internal data class AssistUpdate(
    val type: String? = null,
    val can_undo: Boolean? = null,
    val explanation: String? = null,
)
