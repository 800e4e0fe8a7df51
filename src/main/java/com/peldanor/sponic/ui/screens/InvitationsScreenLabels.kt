/*
 * Small labels and controls of the invitations screen: button captions, the hide-reason choices,
 * the publish sheet's captions, the hero editor's hints and style picker, and the matches
 * explainer card. Every text comes from the copy table with an English fallback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Draws one hide-reason choice from the bucket's own copyKey and fallback text, kept to a single
 * line with an ellipsis so a long translation cannot stretch the choice past its row.
 */
@Composable
internal fun hideWhyBucketLabel(copyStrings: Map<String, String>, bucket: HideWhyBucket) {
    Text(copyText(copyStrings, bucket.copyKey, fallback = bucket.fallback), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun hideWhyDismissLabel(copyStrings: Map<String, String>) {
    // The way out of the hide-reason prompt without choosing a reason.
    Text(copyText(copyStrings, "mobile.invitations.hide_why.skip", fallback = "Skip"))
}

/** Sends the chosen reason and thanks the member, or says it could not be saved. */
internal suspend fun hideWhyHostSend(
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    send: suspend (HideWhyTarget, Map<String, String>) -> Boolean,
    target: HideWhyTarget,
    body: Map<String, String>,
) {
    // Suspends until send reports whether the reason was stored, so the alert below always
    // reflects the finished attempt, never one still running.
    val sent = send(target, body)
    // A false from send picks the failure text, which asks the member to try again; true picks the
    // thanks.
    alert(
        if (sent) copyText(copyStrings, "mobile.invitations.hide_why.thanks", fallback = "Thanks — noted.")
        else copyText(copyStrings, "mobile.invitations.hide_why.failed", fallback = "Couldn't save that. Try again."),
    )
}

/**
 * The caption is passed in already translated and is only clipped to one line here, like the join
 * and hide captions below.
 */
@Composable
internal fun CancelSeatLabel(label: String) {
    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun JoinLabel(label: String) {
    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The favorite toggle's caption; a favorite reads "Saved". */
@Composable
internal fun InterestedLabel(item: SpotkaInvitationsClient.Match, label: String) {
    // Only is_favorite changes the text: a label such as "Interested" becomes "♥ Interested" for a
    // favorite, and the same clipping applies either way.
    Text(
        if (item.is_favorite) "♥ $label" else label,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun HideLabel(label: String) {
    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The host-cancel sheet's first way out: pick a new time for the event. */
@Composable
internal fun PrimaryButtonLabel(copyStrings: Map<String, String>) {
    // Limited to one line but without an ellipsis, so overflow is cut at the edge.
    Text(copyText(copyStrings, "mobile.invitations.host_cancel.new_time", fallback = "Pick a new time"), maxLines = 1)
}

/** The mode picker's primary choice: talk it through with Fern. */
internal fun primaryButtonLabel(copyStrings: Map<String, String>): String =
    copyText(copyStrings, "mobile.invitations.mode.speak", fallback = "Talk with Fern")

/** "Publish and invite N" once guests are listed, otherwise "Publish". */
@Composable
internal fun PublishPrimaryLabel(
    copyStrings: Map<String, String>,
    publishEmails: SnapshotStateList<String>,
    publishing: MutableState<Boolean>,
) {
    // The checks run in order, so while publishing is true the caption reads "Publishing…" even
    // when guest emails are listed.
    val text = when {
        publishing.value -> copyText(copyStrings, "mobile.invitations.publishing", fallback = "Publishing…")
        // The list size goes in as the count value; with three emails listed, "count" is "3" and
        // the fallback reads "Publish and invite 3".
        publishEmails.isNotEmpty() -> copyText(
            copyStrings, "mobile.invitations.publish_and_invite",
            mapOf("count" to publishEmails.size.toString()), "Publish and invite {count}",
        )
        else -> copyText(copyStrings, "mobile.invitations.publish", fallback = "Publish")
    }
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The secondary publish action: publish without sending the listed invites. */
@Composable
internal fun PublishSkipLabel(publishEmails: SnapshotStateList<String>, copyStrings: Map<String, String>) {
    // Reads the same list as PublishPrimaryLabel: an empty list offers publishing with no guests,
    // and a non-empty one offers publishing now and inviting later.
    Text(
        if (publishEmails.isEmpty()) copyText(copyStrings, "mobile.invitations.publish_no_guests", fallback = "Publish without inviting anyone")
        else copyText(copyStrings, "mobile.invitations.publish_skip_invites", fallback = "Publish, invite later"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Returns the content slot rather than drawing it, so a button can take it directly; the label is
 * captured when the slot is built.
 */
internal fun cancelLabelContent(label: String): @Composable RowScope.() -> Unit = { Text(label, maxLines = 1) }

/**
 * Same shape as cancelLabelContent, for the save button.
 */
internal fun saveLabelContent(label: String): @Composable RowScope.() -> Unit = { Text(label, maxLines = 1) }

@Composable
internal fun SearchRetryLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.common.try_again", fallback = "Try again"))
}

@Composable
internal fun LoadMoreMatchesLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.invitations.matches.load_more", fallback = "Show more events"))
}

@Composable
internal fun RevealNonPersonalizedLabel(activeMatches: List<SpotkaInvitationsClient.Match>, copyStrings: Map<String, String>) {
    // With no active matches the button offers all open events; once some are shown, it offers the
    // others as well.
    Text(
        if (activeMatches.isEmpty()) copyText(copyStrings, "mobile.invitations.matches.show_all", fallback = "Show all open events")
        else copyText(copyStrings, "mobile.invitations.matches.show_more_all", fallback = "Show other open events too"),
    )
}

/** Explains why matches can't be answered yet, with a way to the Mine tab to publish. */
@Composable
internal fun InvitationsCardContent(copyStrings: Map<String, String>, selectedTab: MutableState<Int>) {
    // Fills the card's width with step3 padding and step2 gaps between the title, body and button.
    Column(
        modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        Text(
            copyText(copyStrings, "mobile.invitations.unlock.title", fallback = "Host to join"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            copyText(
                copyStrings, "mobile.invitations.unlock.body",
                fallback = "Publish three invitations of your own to answer invitations from others.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Writes 0 into the caller's selectedTab, so the switch appears wherever the screen reads
        // that state.
        TextButton(onClick = { selectedTab.value = 0 }) {
            Text(copyText(copyStrings, "mobile.invitations.unlock.cta", fallback = "Go to my invitations"))
        }
    }
}

@Composable
internal fun HeroEditorLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.invitations.hero.brief_label", fallback = "What should the picture show?"))
}

@Composable
internal fun HeroEditorPlaceholder(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.invitations.hero.brief_placeholder", fallback = "For example: four friends at a board game café, warm evening light"))
}

/** What the picture will advertise: the activity, the headcount and the place. */
@Composable
internal fun HeroPreviewContent(copyStrings: Map<String, String>, facts: HeroEventFacts) {
    // Tighter step1 gaps than the explainer card, for a compact preview.
    Column(modifier = Modifier.padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
        Text(facts.activity, fontWeight = FontWeight.SemiBold)
        // The headcount is turned into a string for the count slot; a headcount of 4 with the
        // fallback reads "4 people".
        Text(
            copyText(copyStrings, "mobile.invitations.hero.headcount", mapOf("count" to facts.headcount.toString()), "{count} people"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A blank place leaves the line out instead of drawing an empty text.
        if (facts.place.isNotBlank()) Text(facts.place, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The hero image styles a host can pick from. */
internal val HERO_STYLE_OPTIONS: List<Pair<String, String>> = listOf(
    "photo" to "Photo",
    "illustration" to "Illustration",
    "watercolor" to "Watercolor",
    "poster" to "Poster",
)

/**
 * FlowRow belongs to ExperimentalLayoutApi, so the opt-in is needed to use it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HeroStylePicker(
    value: String,
    enabled: Boolean,
    copyStrings: Map<String, String>,
    onPick: (String) -> Unit,
) {
    // The chips wrap onto further rows when the width runs out, instead of being squeezed.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        // A chip is selected only when value equals its id, so a value outside HERO_STYLE_OPTIONS
        // selects none; each caption key is built from the id, for example "watercolor" gives
        // "mobile.invitations.hero.style.watercolor" with "Watercolor" as fallback. Clicking
        // reports the id even when it is already selected, and enabled false turns off every chip.
        HERO_STYLE_OPTIONS.forEach { (id, fallback) ->
            FilterChip(
                selected = value == id,
                onClick = { onPick(id) },
                enabled = enabled,
                label = { Text(copyText(copyStrings, "mobile.invitations.hero.style.$id", fallback = fallback)) },
            )
        }
    }
}

/** One answer chip of a feedback question. */
@Composable
internal fun SelfReportChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Holds no state of its own: the caller owns selected and decides in onClick what a tap
    // changes.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
