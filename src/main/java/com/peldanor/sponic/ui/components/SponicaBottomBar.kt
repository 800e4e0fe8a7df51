/*
 * Draws the app's bottom navigation bar: one item per tab the caller lists, with Fern's item in
 * the middle when the list leaves it out. Each item shows an icon and a label from the copy map;
 * the Profile item shows the member's photo, the Messages item the unread count, and the item that
 * holds the calendar the calendar badge. Taps go to onTabSelect, and a Fern tap also calls
 * onFernClick, since Fern opens a conversation instead of a screen. The bar keeps no state; which
 * tab is highlighted comes from selectedTab.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText

/** Height of the bar, also used by overlays that must sit clear of it. */
internal val sponicaBottomBarHeight: Dp = 64.dp

/** Copy key and English label of each tab. */
internal fun bottomTabLabel(tab: BottomTab, strings: Map<String, String>): String = when (tab) {
    BottomTab.Home -> copyText(strings, "mobile.nav.home", fallback = "Home")
    BottomTab.Ideas -> copyText(strings, "mobile.nav.ideas", fallback = "Ideas")
    BottomTab.Invitations -> copyText(strings, "mobile.nav.invitations", fallback = "Events")
    BottomTab.Calendar -> copyText(strings, "mobile.nav.calendar", fallback = "Calendar")
    BottomTab.Messages -> copyText(strings, "mobile.nav.messages", fallback = "Messages")
    BottomTab.Music -> copyText(strings, "mobile.nav.music", fallback = "Music")
    BottomTab.Fern -> copyText(strings, "mobile.nav.fern", fallback = "Fern")
    BottomTab.Profile -> copyText(strings, "mobile.nav.profile", fallback = "Profile")
}

private fun bottomTabIcon(tab: BottomTab): ImageVector = when (tab) {
    BottomTab.Home -> Icons.Filled.Home
    BottomTab.Ideas -> Icons.Filled.Lightbulb
    BottomTab.Invitations -> Icons.Filled.Event
    BottomTab.Calendar -> Icons.Filled.CalendarMonth
    BottomTab.Messages -> Icons.Filled.MailOutline
    BottomTab.Music -> Icons.Filled.MusicNote
    BottomTab.Fern -> Icons.Filled.Spa
    BottomTab.Profile -> Icons.Filled.Person
}

/**
 * The items in display order: the given tabs, with Fern inserted after the first half when they
 * do not already hold it, so four tabs give Home, Ideas, Fern, Invitations, Profile.
 */
internal fun bottomBarItems(tabs: List<BottomTab>): List<BottomTab> =
    if (BottomTab.Fern in tabs) tabs
    else tabs.take(tabs.size / 2) + BottomTab.Fern + tabs.drop(tabs.size / 2)

/**
 * The calendar badge goes on the Calendar item, or on Invitations when Calendar is not listed,
 * since the calendar is reached from there. Badges with a count of 0 are hidden.
 */
@Composable
fun SponicaBottomBar(
    selectedTab: BottomTab,
    strings: Map<String, String>,
    tabs: List<BottomTab>,
    unreadMessageCount: Int,
    calendarBadgeCount: Int,
    avatarUrl: String?,
    onFernClick: () -> Unit,
    onTabSelect: (BottomTab) -> Unit,
) {
    val calendarTab = if (BottomTab.Calendar in tabs) BottomTab.Calendar else BottomTab.Invitations
    NavigationBar(
        modifier = Modifier
            .height(sponicaBottomBarHeight)
            .testTag(ShellTestTags.BOTTOM_BAR),
    ) {
        bottomBarItems(tabs).forEach { tab ->
            val label = bottomTabLabel(tab, strings)
            val badge = when (tab) {
                BottomTab.Messages -> unreadMessageCount
                calendarTab -> calendarBadgeCount
                else -> 0
            }
            NavigationBarItem(
                selected = tab == selectedTab,
                onClick = {
                    onTabSelect(tab)
                    if (tab == BottomTab.Fern) onFernClick()
                },
                icon = {
                    BadgedBox(
                        badge = {
                            if (badge > 0) Badge { Text(if (badge > 99) "99+" else badge.toString()) }
                        },
                    ) {
                        if (tab == BottomTab.Profile && !avatarUrl.isNullOrBlank()) {
                            MemberAvatar(avatarUrl = avatarUrl, name = label, size = 24)
                        } else {
                            Icon(bottomTabIcon(tab), contentDescription = null)
                        }
                    }
                },
                label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                modifier = Modifier.testTag(ShellTestTags.tabTag(tab)),
            )
        }
    }
}
