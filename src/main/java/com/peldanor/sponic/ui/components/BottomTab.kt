/*
 * Enumerates the app's bottom navigation tabs as fixed constants.
 */
package com.peldanor.sponic.ui.components

enum class BottomTab {
    Home,
    Ideas,
    Invitations,
    Calendar,
    Messages,
    Music,
    Fern,
    Profile,
}
