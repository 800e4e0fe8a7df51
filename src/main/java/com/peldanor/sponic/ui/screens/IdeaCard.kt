/*
 * One idea on the Ideas tab: its picture, title, time and place, why Fern picked it, and the
 * card's actions — favorite, add to (or remove from) the calendar, host it (turn it into an
 * invitation), not for me (pass, or bring back a passed idea), tickets, guide, more info and
 * maps. In the compact view the description and the reasons fold away until the card is opened;
 * a collapse request (a new collapse nonce) folds it again. A reason can be answered "less like
 * this", which goes to the selection-reason feedback. The file also holds the link helpers the
 * cards use.
 */
package com.peldanor.sponic.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Test tags of an idea card. */
internal object IdeaCardTags {
    /**
     * Only the card tag gets a suffix: IdeaCard appends ":" and the index, so the fourth card
     * (index 3) is "ideas.card:3". The action tags below are used as they are, so every card
     * repeats them and tests have to search inside a single card.
     */
    const val CARD = "ideas.card"
    const val FAVORITE = "ideas.card.favorite"
    const val CALENDAR = "ideas.card.calendar"
    const val HOST = "ideas.card.host"
    const val NOT_FOR_ME = "ideas.card.not_for_me"
}

/**
 * One idea card. [busy] disables the actions while any idea action runs; [added] and [dismissed]
 * are the calendar and pass states to show. [onSelectionReasonFeedback] gets the reason's factor,
 * subtype, claim key and direction, and a callback for the outcome.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun IdeaCard(
    index: Int,
    idea: SpotkaIdeasClient.Idea,
    busy: Boolean,
    added: Boolean,
    dismissed: Boolean,
    fullView: Boolean,
    deepLinked: Boolean,
    collapseNonce: Int,
    copyStrings: Map<String, String>,
    languageCode: String,
    canConvert: Boolean,
    onAddToCalendar: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSelectionReasonFeedback: (String, String, String, String, (Boolean, Int?, String?) -> Unit) -> Unit,
    onConvert: () -> Unit,
    onHide: () -> Unit,
    onOpenUrl: (() -> Unit)?,
    onOpenGuide: (() -> Unit)?,
    onMoreInfo: (() -> Unit)?,
    onOpenMaps: () -> Unit,
    fernAvatarUrl: String?,
    modifier: Modifier = Modifier,
) {
    // A deep-linked card starts open; a new collapse nonce folds every card again.
    val expanded = remember(idea.sourceKey, collapseNonce) { mutableStateOf(deepLinked) }
    // In the full view the details always show and a title tap changes nothing visible. In the
    // compact view they follow expanded, which goes back to the deepLinked value whenever the
    // idea's sourceKey or the collapse nonce changes.
    val showDetails = fullView || expanded.value
    // One label style shared by the calendar, host, tickets and guide buttons, so those labels
    // stay the same size.
    val buttonTextStyle = MaterialTheme.typography.labelLarge
    Card(
        modifier = modifier.fillMaxWidth().testTag(IdeaCardTags.CARD + ":" + index),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (dismissed) {
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (deepLinked) 4.dp else 1.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Picks the first usable picture in the order card, full, thumb, skipping null and
            // blank entries; with a blank card URL and a set image_url the full image is used, and
            // with all three blank no image is drawn.
            val image = listOf(idea.image_card_url, idea.image_url, idea.image_thumb_url).firstOrNull { !it.isNullOrBlank() }
            // Compact cards show no picture, so the image costs nothing until the card is opened.
            if (image != null && showDetails) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
            ) {
                // A null or blank title falls back to the copy text. Tapping the title is the only
                // way to open or fold the card, and an open card allows one more line before the
                // ellipsis.
                Text(
                    text = idea.title?.takeIf { it.isNotBlank() }
                        ?: copyText(copyStrings, "mobile.invitations.ideas.untitled", fallback = "An idea"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = if (showDetails) 3 else 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { expanded.value = !expanded.value },
                )
                // A formatted fixed event time wins; only when that gives null is a non-blank
                // suggested_for_date used, and with neither the time part is dropped.
                val whenText = formatFixedEventWhen(idea.starts_at, idea.ends_at)
                    ?: idea.suggested_for_date?.takeIf { it.isNotBlank() }
                // Venue and district are trimmed, blanks dropped and duplicates removed, so a
                // venue "Hall " with the district "Hall" gives just "Hall".
                val place = listOfNotNull(idea.venue_name, idea.district).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                    .joinToString(", ")
                // With a time "Sat 20:00" and a place "Hall, Centre" the line reads "Sat 20:00 ·
                // Hall, Centre"; with neither it is empty and no text is drawn.
                val line = listOfNotNull(whenText, place.takeIf { it.isNotEmpty() }).joinToString(" · ")
                if (line.isNotEmpty()) {
                    Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The pass notice sits outside the details block, so a dismissed card says so even
                // when folded.
                if (dismissed) {
                    Text(
                        copyText(copyStrings, "mobile.invitations.ideas.dismissed", fallback = "Hidden — tap the thumb to bring it back."),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (showDetails) {
                    // The description goes through the same cleaning as the reasons, and an empty
                    // result draws nothing.
                    val description = IdeaDisplayText.cleanUserFacingText(idea.description_own_words)
                    if (description.isNotEmpty()) {
                        Text(description, style = MaterialTheme.typography.bodyMedium)
                    }
                    IdeaCardReasons(idea, copyStrings, busy, onSelectionReasonFeedback)
                    // A missing count counts as zero, and zero or less hides the line. The number
                    // is handed to the copy as its "count" value.
                    val others = idea.others_interested_count ?: 0
                    if (others > 0) {
                        Text(
                            copyText(
                                copyStrings,
                                "mobile.invitations.ideas.others_interested",
                                mapOf("count" to others.toString()),
                                "{count} others are interested",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The main actions.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // All four main actions are disabled while busy; the secondary links below
                    // have no busy check and stay tappable.
                    IconButton(
                        onClick = onToggleFavorite,
                        enabled = !busy,
                        modifier = Modifier.testTag(IdeaCardTags.FAVORITE),
                    ) {
                        // The icon gets the unfavorite label and the copy map and reads the
                        // favorite state from the idea itself.
                        IdeaCardFavoriteIcon(
                            idea,
                            copyText(copyStrings, "mobile.invitations.ideas.unfavorite", fallback = "Remove from favorites"),
                            copyStrings,
                        )
                    }
                    OutlinedButton(
                        onClick = onAddToCalendar,
                        enabled = !busy,
                        modifier = Modifier.testTag(IdeaCardTags.CALENDAR),
                    ) {
                        // The calendar button keeps one onAddToCalendar callback; only its label
                        // changes with added, so the caller decides whether a tap adds or removes.
                        if (added) IdeaCardSavedLabel(copyStrings, buttonTextStyle) else IdeaCardJustForMeLabel(copyStrings, buttonTextStyle)
                    }
                    // The host button is left out entirely, not just disabled, when the idea can't
                    // be converted.
                    if (canConvert) {
                        TextButton(
                            onClick = onConvert,
                            enabled = !busy,
                            modifier = Modifier.testTag(IdeaCardTags.HOST),
                        ) {
                            Text(
                                copyText(copyStrings, "mobile.invitations.ideas.host", fallback = "Host this"),
                                style = buttonTextStyle,
                                maxLines = 1,
                            )
                        }
                    }
                    IconButton(
                        onClick = onHide,
                        enabled = !busy,
                        modifier = Modifier.testTag(IdeaCardTags.NOT_FOR_ME),
                    ) {
                        // The same button and callback serve both passing and bringing back; only
                        // the dismissed flag passed to the icon differs.
                        IdeaCardNotForMeIcon(
                            dismissed,
                            copyText(copyStrings, "mobile.invitations.ideas.not_for_me", fallback = "Not for me"),
                        )
                    }
                }
                // The secondary links appear only when they lead somewhere.
                if (onOpenUrl != null || onOpenGuide != null || onMoreInfo != null || idea.hasDisplayedPlace) {
                    // FlowRow wraps the links onto another line when they don't fit the card's
                    // width.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
                        // Each link appears only when the caller passed a callback for it, so a
                        // null callback is how the caller hides it.
                        onOpenUrl?.let {
                            TextButton(onClick = it) {
                                Text(copyText(copyStrings, "mobile.invitations.ideas.tickets", fallback = "Tickets"), style = buttonTextStyle)
                            }
                        }
                        onOpenGuide?.let {
                            TextButton(onClick = it) {
                                IdeaCardViewGuideLabel(
                                    copyText(copyStrings, "mobile.invitations.ideas.view_guide", fallback = "View guide"),
                                    buttonTextStyle,
                                )
                            }
                        }
                        onMoreInfo?.let {
                            IconButton(onClick = it) {
                                Icon(
                                    Icons.Filled.Info,
                                    contentDescription = copyText(copyStrings, "mobile.invitations.ideas.more_info", fallback = "More info"),
                                )
                            }
                        }
                        // The maps button depends on the idea having a displayed place, not on its
                        // callback, which is never null.
                        if (idea.hasDisplayedPlace) {
                            IconButton(onClick = onOpenMaps) {
                                Icon(
                                    Icons.Outlined.Map,
                                    contentDescription = copyText(copyStrings, "mobile.invitations.ideas.open_map", fallback = "Open in maps"),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Why Fern picked the idea, each reason with a "less like this" answer. */
@Composable
private fun IdeaCardReasons(
    idea: SpotkaIdeasClient.Idea,
    copyStrings: Map<String, String>,
    busy: Boolean,
    onSelectionReasonFeedback: (String, String, String, String, (Boolean, Int?, String?) -> Unit) -> Unit,
) {
    // Reasons with null or blank text are dropped first, so a list holding only blank entries
    // falls back to the single reason string.
    val reasons = idea.selection_reasons.orEmpty().filter { !it.text.isNullOrBlank() }
    if (reasons.isEmpty()) {
        // The single reason string gets no answer button, because it carries no factor to send.
        val reason = IdeaDisplayText.cleanUserFacingText(idea.reason)
        if (reason.isNotEmpty()) {
            Text(reason, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    reasons.forEach { reason ->
        // Each reason keeps its own answered state and message.
        val answered = remember(idea.sourceKey, reason.factor, reason.subtype) { mutableStateOf<String?>(null) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                IdeaDisplayText.cleanUserFacingText(reason.text),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            val factor = reason.factor.orEmpty()
            // A reason with no factor can't be answered, so it shows as plain text.
            if (answered.value == null && factor.isNotEmpty()) {
                // Subtype and claim key go out as empty strings when null, and the direction is
                // always "less_factor". The count and message in the outcome callback are ignored.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        onSelectionReasonFeedback(
                            factor,
                            reason.subtype.orEmpty(),
                            reason.profile_claim_key.orEmpty(),
                            "less_factor",
                        ) { ok, _, _ ->
                            // A saved answer hides the button; a failed one leaves it to try again.
                            if (ok) answered.value = factor
                        }
                    },
                ) {
                    Text(copyText(copyStrings, "mobile.selection_reason.less", fallback = "Less like this"))
                }
            }
        }
    }
}

/** An http(s) link with a host, or null for anything else. */
internal fun safeExternalUrl(raw: String?): String? {
    // Null, empty and whitespace-only input all give null. On success the trimmed text is
    // returned, not the parsed Uri.
    val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A parse that throws becomes null instead of reaching the caller.
    val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
    return text.takeIf { uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank() }
}

/** The guide link under the same rule as [safeExternalUrl]. */
internal fun safeGuideUrl(raw: String?): String? = safeExternalUrl(raw)

/** Opens [url] in a browser, alerting [unsafeMessage] or [unavailableMessage] when it can't. */
internal fun openUrlSafely(
    url: String,
    alert: DisappearingAlertController,
    unsafeMessage: String,
    context: Context,
    unavailableMessage: String,
) {
    // The order differs from this function's parameters, with url moved to the end.
    // openExternalUrl is called by position, so keep that order when either signature changes.
    openExternalUrl(alert, unsafeMessage, context, unavailableMessage, url)
}

/** Searches the venue (and district) in a map app, or alerts [msgNoMapApp]. */
internal fun openIdeaMaps(
    context: Context,
    alert: DisappearingAlertController,
    msgNoMapApp: String,
    venueName: String?,
    district: String?,
) {
    // Built the same way as the card's place line, so the map search uses exactly the place the
    // card shows.
    val query = listOfNotNull(venueName, district).map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(", ")
    // With no venue and no district there is nothing to search, and the no-map-app message is
    // shown instead of an empty query.
    if (query.isEmpty()) {
        alert(msgNoMapApp)
        return
    }
    try {
        // The query is URI-encoded after "geo:0,0?q=", so commas and spaces in "Hall, Centre"
        // survive. NEW_TASK lets the map start from a context that isn't an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        // Only a missing map app is caught; any other exception from startActivity reaches the
        // caller.
        alert(msgNoMapApp)
    }
}
