package com.peldanor.sponic.ui.screens

/**
 * Report to open when the app launches.
 */
internal data class InitialReportOpen(
    val description: String,
    val noAutofix: Boolean,
    val notifyEmail: String,
    val fernPrefill: Boolean,
)
