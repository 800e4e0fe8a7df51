/*
 * A phone country choice: its key, fallback label and dial code.
 */
package com.peldanor.sponic.ui.screens

private data class PhoneCountryOption(
    val key: String,
    val fallbackLabel: String,
    val dialCode: String,
)
