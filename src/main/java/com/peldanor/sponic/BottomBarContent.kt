/*
 * Maps the current screen to a bottom-bar tab and draws the bar with badges, and turns tab taps
 * into navigation. The chosen tab flows through three stages: the screen is mapped to topLevelTab,
 * a SideEffect stores it in the caller-owned lastBottomTab, and selectedTab falls back to that
 * stored value when the screen has no tab. Tap handling only writes the shared MutableState
 * holders passed in (screen, secondaryBackStack, lastScreenJpeg and the interests-return flags),
 * so the caller's recomposition carries out the actual navigation.
 */
package com.peldanor.sponic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.components.BottomTab
import com.peldanor.sponic.ui.components.SponicaBottomBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * Renders the [SponicaBottomBar] when [siblingBottomBarVisible] is set, and
 * owns the tab-to-screen mapping + reset-back-stack-on-tab-switch behavior.
 *
 * The highlighted tab is derived from [currentScreen]; screens without a tab
 * of their own fall back to the last remembered top-level tab.
 *
 * Fern is special: tapping it is handled by [SponicaTopBarActions.onFernClick]
 * rather than navigating to a screen.
 */
@Composable
fun BottomBarContent(
    currentScreen: Screen,
    siblingBottomBarVisible: Boolean,
    topBarActions: SponicaTopBarActions,
    lastBottomTab: MutableState<BottomTab>,
    copyStrings: MutableState<Map<String, String>>,
    unreadMessageCount: MutableState<Int>,
    calendarUpcomingIds: State<List<String>>,
    calendarSeenIds: MutableState<Set<String>>,
    lastScreenJpeg: MutableState<ByteArray?>,
    pendingIdeasAutoSearch: MutableState<Boolean>,
    invitationsReloadToken: MutableIntState,
    screen: MutableState<Screen>,
    secondaryBackStack: MutableState<List<Screen>>,
) {
    // Tabs shown in the bar.
    val topLevelTabs = buildList {
        // The bar shows only these four tabs, in this order. The takeIf checks below test
        // membership in this list, so Messages and Music count as a screen's tab only while they
        // appear here.
        add(BottomTab.Home)
        add(BottomTab.Ideas)
        add(BottomTab.Invitations)
        add(BottomTab.Profile)
    }

    // Tab that the current screen belongs to, or null if it has none. Fern
    // is returned for its own screens even though it isn't a bar tab.
    val topLevelTab: BottomTab? = when (currentScreen) {
        is Screen.Profile -> BottomTab.Profile
        is Screen.Home -> BottomTab.Home
        is Screen.Invitations -> if (currentScreen.fullScreenEventId != null) {
            // A full-screen event has no tab of its own, so the bar keeps highlighting whatever
            // lastBottomTab holds.
            null
        } else {
            (if (currentScreen.initialTab == 2) BottomTab.Ideas else BottomTab.Invitations)
                .takeIf { it in topLevelTabs }
        }
        is Screen.Calendar -> BottomTab.Invitations
        is Screen.Conversations -> BottomTab.Messages.takeIf { it in topLevelTabs }
        is Screen.MessageThread -> if (currentScreen.kind == "fern") {
            // Fern is returned directly, so selectedTab becomes Fern while a Fern thread is open,
            // even though Fern is not in topLevelTabs.
            BottomTab.Fern
        } else {
            BottomTab.Messages.takeIf { it in topLevelTabs }
        }
        is Screen.Music -> BottomTab.Music.takeIf { it in topLevelTabs }
        is Screen.PreInterview -> BottomTab.Fern
        is Screen.TextInterview -> BottomTab.Fern
        is Screen.VoiceHost -> if (currentScreen.mode == "interview") BottomTab.Fern else null
        else -> null
    }

    // Remember which top-level tab the user was on, so screens without a
    // tab of their own can keep highlighting it.
    SideEffect {
        // The membership check keeps Fern out of lastBottomTab, so leaving a Fern screen for a
        // tabless one falls back to the last real tab. A SideEffect runs after each successful
        // composition, so the stored value is read on the next recomposition.
        if (topLevelTab != null && topLevelTab in topLevelTabs) {
            lastBottomTab.value = topLevelTab
        }
    }

    // The SideEffect above runs even while the bar is hidden, so the remembered tab keeps tracking
    // screens.
    if (siblingBottomBarVisible) {
        // Fall back to the remembered tab, then Home, when the current
        // screen has no tab of its own.
        val selectedTab = topLevelTab
            ?: lastBottomTab.value.takeIf { it in topLevelTabs }
            ?: BottomTab.Home
        // Reading the .value properties here makes the bar recompose when the strings, the photo,
        // the unread count or the calendar ids change.
        val strings = copyStrings.value
        val avatarUrl = topBarActions.userPhoto
        SponicaBottomBar(
            selectedTab = selectedTab,
            strings = strings,
            tabs = topLevelTabs,
            unreadMessageCount = unreadMessageCount.value,
            calendarBadgeCount = CalendarJoinedBus.navBadgeCount(
                upcomingIds = calendarUpcomingIds.value,
                calendarOpen = currentScreen is Screen.Calendar,
                seenIds = calendarSeenIds.value,
            ),
            avatarUrl = avatarUrl,
            onFernClick = topBarActions.onFernClick,
            onTabSelect = { tab ->
                // Leaving the bug report / feature request screens discards
                // the captured screenshot.
                if (currentScreen is Screen.ReportBug || currentScreen is Screen.FeatureRequest) {
                    // This runs before the Fern check, so even a Fern tap discards the screenshot.
                    lastScreenJpeg.value = null
                }
                if (tab == BottomTab.Fern) return@SponicaBottomBar
                val goingToInterestsInvitations = tab == BottomTab.Invitations &&
                    (
                        currentScreen is Screen.VoiceHost &&
                            currentScreen.interviewType == "interests" ||
                            currentScreen is Screen.TextInterview &&
                            currentScreen.interviewType == "interests"
                        )
                if (goingToInterestsInvitations) {
                    // For example, tapping Invitations from a TextInterview with interviewType
                    // "interests" goes here. The back stack is not cleared, and the next screen is
                    // left to returnFromInterestsInterview.
                    returnFromInterestsInterview(
                        pendingIdeasAutoSearch = pendingIdeasAutoSearch,
                        invitationsReloadToken = invitationsReloadToken,
                        screen = screen,
                    )
                    // Returning here skips the back-stack reset and the screen assignment below.
                    return@SponicaBottomBar
                }
                // Switching tabs drops any screens stacked above the base screen.
                secondaryBackStack.value = emptyList()
                screen.value = when (tab) {
                    // initialTab 2 maps back to the Ideas tab in the mapping above, so the Ideas
                    // highlight survives the round trip.
                    BottomTab.Ideas -> Screen.Invitations(initialTab = 2)
                    BottomTab.Home -> Screen.Home
                    BottomTab.Invitations -> Screen.Invitations()
                    BottomTab.Calendar -> Screen.Calendar()
                    BottomTab.Messages -> Screen.Conversations
                    BottomTab.Profile -> Screen.Profile
                    BottomTab.Music -> Screen.Music
                    // The early return for Fern means this branch only keeps the when exhaustive,
                    // and it reassigns the current screen unchanged.
                    BottomTab.Fern -> screen.value // handled above
                }
            },
        )
    }
}

/**
 * Leaves an interests interview for the Ideas tab: the interests just given should show at once,
 * so an automatic ideas search is requested and the invitations workspace reloads. The back stack
 * is kept, as the caller's comment says.
 */
internal fun returnFromInterestsInterview(
    pendingIdeasAutoSearch: MutableState<Boolean>,
    invitationsReloadToken: MutableIntState,
    screen: MutableState<Screen>,
) {
    pendingIdeasAutoSearch.value = true
    invitationsReloadToken.intValue += 1
    screen.value = Screen.Invitations(initialTab = 2)
}
