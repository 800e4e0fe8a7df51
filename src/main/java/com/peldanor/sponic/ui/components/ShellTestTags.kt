/*
 * Test tag strings for the bottom bar, account controls and tabs.
 */
package com.peldanor.sponic.ui.components

/** Stable shell test tags used by the runtime UI. */
object ShellTestTags {
    const val BOTTOM_BAR = "shell.bottom_bar"
    const val ACCOUNT = "shell.account"
    const val ACCOUNT_PROFILE = "shell.account.profile"
    const val TAB_EVENTS = "shell.tab.invitations"

    /**
     * An entry named FOO yields "shell.tab.foo".
     */
    fun tabTag(tab: BottomTab) = "shell.tab.${tab.name.lowercase()}"
}
