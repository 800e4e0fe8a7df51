package com.peldanor.sponic.ui.screens

// A reminder choice of [minutes]; `key` + [fallback] localise its label.
internal data class ReminderOption(val minutes: Int, val key: String, val fallback: String)
