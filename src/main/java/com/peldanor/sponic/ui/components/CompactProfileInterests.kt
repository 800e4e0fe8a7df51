/*
 * Renders a profile's interests as chips, collapsed to the first three with a toggle to show the
 * rest. On an editable profile it also offers a picker for choosing exactly three, which are sent
 * through ProfileSyncClient.saveProfile. A launched effect first fetches the profile, and the
 * picker stays hidden until the returned id matches targetUserId. The save coroutine reads the
 * current token and target through rememberUpdatedState and reports its progress through
 * onSavingChanged. It hands the server's list to onSaved.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Profile interests: the first 3 as chips, a toggle to show all, and on the own profile a picker for 3 featured ones. */
@Composable
fun CompactProfileInterests(values: List<String>, targetUserId: String?, editable: Boolean, authToken: String?, refreshAuthToken: suspend () -> String?, copyStrings: Map<String, String>, onSaved: (List<String>) -> Unit, onSavingChanged: (Boolean) -> Unit = {}) {
    fun t(key: String, fallback: String) = copyText(copyStrings, key, fallback = fallback)
    // Values are trimmed, blanks are dropped and duplicates keep their first position, so [" A",
    // "A", ""] becomes ["A"].
    val cleanValues = values.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // With no usable interests nothing is drawn, not even the heading.
    if (cleanValues.isEmpty()) return
    val compactMetadata = true
    // Keyed on cleanValues, so a new list collapses the view, closes the picker and reseeds draft.
    var expanded by remember(cleanValues) { mutableStateOf(false) }
    var editing by remember(cleanValues) { mutableStateOf(false) }
    var draft by remember(cleanValues) { mutableStateOf(cleanValues.take(3)) }
    // Not keyed, so a save in flight keeps its flag across list changes.
    var savingInterest by remember { mutableStateOf(false) }
    // Restarts on every flip of savingInterest, so the caller also sees the initial false.
    androidx.compose.runtime.LaunchedEffect(savingInterest) { onSavingChanged(savingInterest) }
    // The save coroutine can finish after later recompositions, so it reads these holders rather
    // than values captured at click time.
    val latestTargetUserId by rememberUpdatedState(targetUserId)
    val latestAuthToken by rememberUpdatedState(authToken)
    var saveFailed by remember { mutableStateOf(false) }
    val interestScope = rememberCoroutineScope()
    val profileSyncClient = remember { ProfileSyncClient() }
    // Reset whenever the target or token changes, which hides the picker until the fetch below
    // verifies again.
    var verifiedProfile by remember(targetUserId, authToken) { mutableStateOf(false) }
    var remoteDraft by remember(targetUserId, authToken) { mutableStateOf<List<String>>(emptyList()) }
    androidx.compose.runtime.LaunchedEffect(targetUserId, authToken, editable) {
        verifiedProfile = false
        remoteDraft = emptyList()
        if (!editable || targetUserId.isNullOrBlank()) return@LaunchedEffect
        // The passed token is preferred, with refreshAuthToken as the fallback. If both are null
        // or blank, the profile stays unverified.
        val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // Any non-Ok result, or an Ok result whose profile id differs even ignoring case, leaves
        // verifiedProfile false.
        when (val response = profileSyncClient.getProfile(token)) {
            is ProfileSyncClient.Result.Ok -> response.data?.profile?.let { profile -> if (profile.id.equals(targetUserId, ignoreCase = true)) {
                remoteDraft = profile.interest_areas ?: emptyList()
                // The draft is reseeded to the first three shown interests.
                draft = cleanValues.take(3)
                verifiedProfile = true
            } }
            else -> Unit
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.stackGap), horizontalAlignment = Alignment.Start) {
        Text(t("mobile.host_profile.interests", "Interests"), style = MaterialTheme.typography.labelMedium)
        // Collapsed, only the first three chips show, and tapping any chip expands the list.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
            (if (compactMetadata && !expanded) cleanValues.take(3) else cleanValues).forEach { value -> SuggestionChip(onClick = { expanded = true }, label = { Text(value) }) }
        }
        // The toggle and the picker exist only with more than three interests.
        if (cleanValues.size > 3) {
            // Collapsing also closes the picker.
            TextButton(onClick = {
                expanded = !expanded; if (!expanded) editing = false
            }) { Text(if (expanded) t("mobile.host_profile.interests.fewer", "Show fewer interests") else t("mobile.host_profile.interests.all", "See all {n} interests").replace("{n}", cleanValues.size.toString())) }
            // The picker needs an expanded list, an editable and verified profile, and at most 40
            // interests.
            if (expanded && editable && verifiedProfile && cleanValues.size <= 40) {
                TextButton(onClick = { editing = !editing }) { Text(t("mobile.host_profile.interests.feature", "Choose featured interests")) }
                if (editing) {
                    Text(t("mobile.host_profile.interests.feature_hint", "Choose exactly 3 to show first."))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
                        cleanValues.forEach { value ->
                            val selected = draft.contains(value)
                            // Unselected chips are disabled once three are chosen, so draft never
                            // exceeds three. Selected ones stay enabled for deselection, and all
                            // chips are disabled while saving.
                            FilterChip(selected = selected, onClick = {
                                draft = if (draft.contains(value)) draft - value else draft + value
                            }, label = { Text(value) }, enabled = !savingInterest && (selected || draft.size < 3))
                        }
                    }
                    // Enabled only when exactly three are selected and no save is running.
                    Button(onClick = {
                        interestScope.launch {
                            savingInterest = true
                            saveFailed = false
                            try {
                                // The token is re-read at click time, with the same fallback as
                                // the verification fetch.
                                val token = latestAuthToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.takeIf { it.isNotBlank() }
                                // A missing token, a non-Ok result or a missing profile all end as
                                // null and mark the save failed.
                                val updated = if (token == null) null else when (val response = profileSyncClient.saveProfile(token, mapOf("interest_areas" to draft + remoteDraft.filterNot { it in draft }))) {
                                    is ProfileSyncClient.Result.Ok -> response.data?.profile
                                    else -> null
                                }
                                // Here the id must match the latest target, ignoring case as the
                                // verification fetch does.
                                if (updated != null && updated.id.equals(latestTargetUserId, ignoreCase = true)) {
                                    // The caller gets the server's interest list, not the local
                                    // draft.
                                    onSaved(updated.interest_areas.orEmpty())
                                    editing = false
                                } else saveFailed = true
                            } finally {
                                // Runs even if the request throws or the coroutine is cancelled,
                                // so the chips and the button are re-enabled.
                                savingInterest = false
                            }
                        }
                    }, modifier = Modifier.testTag("profile.featured.save"), enabled = draft.size == 3 && !savingInterest) { Text(t("mobile.host_profile.interests.feature_save", "Save featured interests")) }
                    // The message stays until the next save attempt clears saveFailed.
                    if (saveFailed) Text(t("mobile.profile.save_failed", "Couldn’t save. Try again."), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
