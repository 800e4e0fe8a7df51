package com.peldanor.sponic.ui.screens

/**
 * Identity of the event used as AI context: its id, its version, and the action
 * the sheet was opened for.
 */
internal data class FernTarget(val id: String, val version: Int, val action: String)
