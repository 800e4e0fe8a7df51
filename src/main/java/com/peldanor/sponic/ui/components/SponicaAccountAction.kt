/*
 * The trailing actions of the top bar: an optional fast-capture button, the mailbox with its
 * unread badge, and the account avatar, which opens the account menu. The menu shows the signed-in
 * name and email, the interface languages, and the profile, settings, feedback, update, interview
 * test and log-out items. Every item closes the menu before it calls its callback, and the
 * optional items appear only when their flag is set.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * unreadCount 0 hides the mailbox badge, and counts above 99 read "99+". The language items call
 * onLanguageChanged only for a language other than the current one.
 */
@Composable
internal fun SponicaAccountAction(
    language: Language,
    copyStrings: Map<String, String>,
    onLanguageChanged: (Language) -> Unit,
    userName: String,
    userEmail: String,
    userPhoto: String?,
    onProfileClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onReportBugClick: () -> Unit,
    onRequestFeatureClick: () -> Unit,
    showFastCapture: Boolean,
    onFastCaptureClick: () -> Unit,
    showCheckForUpdate: Boolean,
    onCheckForUpdateClick: () -> Unit,
    onLogout: () -> Unit,
    showInterviewTest: Boolean,
    onInterviewTestClick: () -> Unit,
    onMessagesClick: () -> Unit,
    unreadCount: Int,
) {
    fun t(key: String, fallback: String) = copyText(copyStrings, key, fallback = fallback)
    var menuOpen by remember { mutableStateOf(false) }

    if (showFastCapture) {
        IconButton(onClick = onFastCaptureClick, modifier = Modifier.testTag("shell.fast_capture")) {
            Icon(Icons.Filled.Add, contentDescription = t("mobile.account.fast_capture", "Quick capture"))
        }
    }
    IconButton(onClick = onMessagesClick, modifier = Modifier.testTag("shell.messages")) {
        BadgedBox(
            badge = {
                if (unreadCount > 0) {
                    Badge { Text(if (unreadCount > 99) "99+" else unreadCount.toString()) }
                }
            },
        ) {
            Icon(Icons.Outlined.MailOutline, contentDescription = t("mobile.nav.messages", "Messages"))
        }
    }
    Box {
        IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag(ShellTestTags.ACCOUNT)) {
            MemberAvatar(avatarUrl = userPhoto, name = userName, size = 32)
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The account header is plain text, not an item.
            Column(
                modifier = Modifier.padding(
                    horizontal = SponicaSpacing.step4,
                    vertical = SponicaSpacing.step2,
                ),
            ) {
                Text(
                    text = userName,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (userEmail.isNotBlank()) {
                    Text(
                        text = userEmail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider()
            AccountMenuItem(t("mobile.account.profile", "Profile"), Modifier.testTag(ShellTestTags.ACCOUNT_PROFILE)) {
                menuOpen = false
                onProfileClick()
            }
            AccountMenuItem(t("mobile.account.settings", "Settings")) {
                menuOpen = false
                onSettingsClick()
            }
            HorizontalDivider()
            Language.UI_LOCALES.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = "${Language.flag(option.code)} ${option.name}",
                            fontWeight = if (option.code == language.code) FontWeight.Bold else null,
                        )
                    },
                    onClick = {
                        menuOpen = false
                        if (option.code != language.code) onLanguageChanged(option)
                    },
                )
            }
            HorizontalDivider()
            AccountMenuItem(t("mobile.account.report_bug", "Report a bug")) {
                menuOpen = false
                onReportBugClick()
            }
            AccountMenuItem(t("mobile.account.request_feature", "Request a feature")) {
                menuOpen = false
                onRequestFeatureClick()
            }
            if (showCheckForUpdate) {
                AccountMenuItem(t("mobile.account.check_for_update", "Check for updates")) {
                    menuOpen = false
                    onCheckForUpdateClick()
                }
            }
            if (showInterviewTest) {
                AccountMenuItem(t("mobile.account.interview_test", "Interview test")) {
                    menuOpen = false
                    onInterviewTestClick()
                }
            }
            HorizontalDivider()
            AccountMenuItem(t("mobile.account.logout", "Log out")) {
                menuOpen = false
                onLogout()
            }
        }
    }
}

/** One text item of the account menu. */
@Composable
private fun AccountMenuItem(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(label) }, onClick = onClick, modifier = modifier)
}
