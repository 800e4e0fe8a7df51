package com.peldanor.sponic.ui.screens

/**
 * The pasted-link read + how the member framed it.
 */
private data class SavedLinkRead(val read: LinkRead? = null, val draft: String? = null)
