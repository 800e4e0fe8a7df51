/*
 * Holds three lists of display lines: loves, wants to try, and with.
 */
package com.peldanor.sponic.ui.screens

internal data class PayoffLinesUi(
    val loves: List<String>,
    val wantsToTry: List<String>,
    val with: List<String>,
)
