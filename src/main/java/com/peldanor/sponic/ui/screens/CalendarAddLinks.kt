/*
 * Holds one add-to-calendar link string for each of four calendar services.
 */
package com.peldanor.sponic.ui.screens

private data class CalendarAddLinks(
    val google: String,
    val outlook: String,
    val office365: String,
    val yahoo: String
)
