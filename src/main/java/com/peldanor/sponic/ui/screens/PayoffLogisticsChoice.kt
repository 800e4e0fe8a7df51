/*
 * One answer option: the stored value, plus a fallback label and copy key.
 */
package com.peldanor.sponic.ui.screens

internal data class PayoffLogisticsChoice(
    val value: String,
    val label: String,
    val copyKey: String,
)
