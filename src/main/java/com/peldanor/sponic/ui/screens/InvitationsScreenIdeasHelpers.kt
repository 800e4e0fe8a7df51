/*
 * What the ideas item of the invitations screen derives and shows around the idea cards: which
 * ideas a surface lists (dismissed ones only where asked), the order that puts dismissed ideas
 * last, the merge of personalized and broader ideas, the tag and cost facets, the explainer card
 * with its stored dismissal, the filter chips, the broader-results retry and the self-clearing
 * broader-results error. Opening an outside link that the ideas link to is here as well.
 */
package com.peldanor.sponic.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.delay

/** Preference that remembers the ideas explainer was dismissed. */
internal const val IDEAS_EXPLAINER_DISMISSED_PREF = "invitations_ideas_explainer_dismissed"

/** How long a broader-results error stays before it clears itself. */
internal const val IDEA_GENERAL_ERROR_VISIBLE_MS = 8_000L

/** An idea the member passed on. */
internal fun isDismissedIdea(idea: SpotkaIdeasClient.Idea): Boolean =
    idea.state?.trim().equals("dismissed", ignoreCase = true)

/**
 * The ideas a surface lists: every idea when [dismissed] is true (search and favorites show the
 * passed ones too), else only those not passed.
 */
internal fun ideasForSurface(ideas: List<SpotkaIdeasClient.Idea>, dismissed: Boolean): List<SpotkaIdeasClient.Idea> =
    if (dismissed) ideas else ideas.filterNot(::isDismissedIdea)

/** The same ideas with the passed ones moved to the end, each group in its own order. */
internal fun ideasDismissedLast(ideas: List<SpotkaIdeasClient.Idea>): List<SpotkaIdeasClient.Idea> {
    val (passed, live) = ideas.partition(::isDismissedIdea)
    return live + passed
}

/** Personalized ideas first, then the broader ones that are not already listed (by source). */
internal fun mergePersonalizedWithGeneralIdeas(
    personalized: List<SpotkaIdeasClient.Idea>,
    general: List<SpotkaIdeasClient.Idea>,
): List<SpotkaIdeasClient.Idea> {
    val seen = personalized.map { it.sourceKey }.toHashSet()
    return personalized + general.filter { seen.add(it.sourceKey) }
}

/** True when [idea] carries every tag in [tags] (its taxonomy slug counts as a tag); no tags match all. */
internal fun ideaMatchesTagFilters(idea: SpotkaIdeasClient.Idea, tags: List<String>): Boolean {
    val wanted = tags.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    if (wanted.isEmpty()) return true
    val own = (idea.tags + listOfNotNull(idea.taxonomy_slug)).map { it.trim().lowercase() }.toSet()
    return wanted.all { it in own }
}

/** True when [idea] is in the cost band [cost]; a blank band matches every idea. */
internal fun ideaMatchesCostBand(idea: SpotkaIdeasClient.Idea, cost: String?): Boolean {
    val band = cost?.trim()?.lowercase().orEmpty()
    if (band.isEmpty()) return true
    val own = idea.cost_band?.trim()?.lowercase()
    if (own != null) return own == band
    // An idea without a band but with prices still counts as free when nothing is charged.
    return band == "free" && idea.price_max_pln == 0.0
}

/** Clears the broader-results error after a while, unless another error replaced it meanwhile. */
internal suspend fun dismissIdeaGeneralError(ideaGeneralError: MutableState<String?>) {
    val shown = ideaGeneralError.value ?: return
    delay(IDEA_GENERAL_ERROR_VISIBLE_MS)
    if (ideaGeneralError.value == shown) ideaGeneralError.value = null
}

/** The card that explains the ideas tab; its close action is stored so it stays closed. */
@Composable
internal fun InvitationsScreenExplainerCard(
    copyStrings: Map<String, String>,
    ideasExplainerDismissed: MutableState<Boolean>,
    prefs: SharedPreferences,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3).testTag("ideas.explainer"),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        Text(
            copyText(copyStrings, "mobile.invitations.ideas.explainer.title", fallback = "Ideas for you"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            copyText(
                copyStrings,
                "mobile.invitations.ideas.explainer.body",
                fallback = "Things to do around you, picked from what you like. Turn one into an invitation and others can join.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = {
                    prefs.edit().putBoolean(IDEAS_EXPLAINER_DISMISSED_PREF, true).apply()
                    ideasExplainerDismissed.value = true
                },
                modifier = Modifier.testTag("ideas.explainer.dismiss"),
            ) { Text(copyText(copyStrings, "mobile.invitations.ideas.explainer.dismiss", fallback = "Got it")) }
        }
    }
}

/**
 * One removable chip per active tag and for the cost band. Removing the last structured filter
 * also drops the favorites-only view and the text query the filters came with.
 */
@Composable
internal fun InvitationsScreenFilterChips(
    ideaFilterTags: SnapshotStateList<String>,
    copyStrings: Map<String, String>,
    ideaFilterCost: MutableState<String?>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideaQuery: MutableState<String>,
) {
    fun clearedAll() {
        if (ideaFilterTags.isEmpty() && ideaFilterCost.value.isNullOrBlank()) {
            ideasFavoritesOnly.value = false
            ideaQuery.value = ""
        }
    }
    ideaFilterTags.toList().forEach { tag ->
        InputChip(
            selected = true,
            onClick = {
                ideaFilterTags.remove(tag)
                clearedAll()
            },
            label = { Text(copyText(copyStrings, "mobile.ideas.tag.$tag", fallback = tag.replace('_', ' '))) },
            trailingIcon = { Text("\u00d7") },
            modifier = Modifier.testTag("ideas.filter.tag.$tag"),
        )
    }
    ideaFilterCost.value?.takeIf { it.isNotBlank() }?.let { cost ->
        InputChip(
            selected = true,
            onClick = {
                ideaFilterCost.value = null
                clearedAll()
            },
            label = { Text(copyText(copyStrings, "mobile.ideas.cost.$cost", fallback = cost.replace('_', ' '))) },
            trailingIcon = { Text("\u00d7") },
            modifier = Modifier.testTag("ideas.filter.cost"),
        )
    }
}

/** Label of the retry for the broader ideas. */
@Composable
internal fun InvitationsScreenGeneralRetryLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.invitations.ideas.general_retry", fallback = "Try again"))
}

/**
 * Opens an outside web link: only http(s) links go out, anything else alerts [msgLinkUnsafe];
 * [msgNoBrowser] when nothing can open it.
 */
internal fun openExternalUrl(
    alert: DisappearingAlertController,
    msgLinkUnsafe: String,
    context: Context,
    msgNoBrowser: String,
    url: String,
) {
    val uri = url.trim().takeIf { it.isNotEmpty() }?.let(Uri::parse)
    if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) {
        alert(msgLinkUnsafe)
        return
    }
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        alert(msgNoBrowser)
    }
}
