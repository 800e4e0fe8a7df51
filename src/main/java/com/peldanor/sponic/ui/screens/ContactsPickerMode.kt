/*
 * Exhaustive when-expressions over this enum must handle both modes.
 */
package com.peldanor.sponic.ui.screens

/** Pick cohosts vs. guests. */
enum class ContactsPickerMode {
    Cohost,
    Guest
}
