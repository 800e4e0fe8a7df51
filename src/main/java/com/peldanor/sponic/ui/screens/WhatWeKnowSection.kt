/*
 * Turns the member's saved interests, guessed likes, guessed rejections and wishes into a
 * three-list model, and lets the member remove or flip each row on the Profile screen.
 * buildWhatWeKnow produces the WhatWeKnowModel that WhatWeKnowSection draws. Each button reports
 * an (op, row) pair through onAct, and that pair is the same input whatWeKnowRequest takes to
 * choose a backend mutation and applyWhatWeKnowLocally takes to rewrite WhatWeKnowLists. Feeding
 * the rewritten lists back into buildWhatWeKnow gives the updated model. whatWeKnowCardFace
 * condenses the same model into chips plus one summary line, and every button is disabled while
 * busy is true.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.interestCategory
import com.peldanor.sponic.ui.components.InterestChoice
import com.peldanor.sponic.ui.theme.SponicaSpacing

// What the app knows about the member, shown on the Profile screen. The member can
// read it and correct it: remove a topic, flip a topic between liked and not for me,
// or remove a stated wish. Every topic row carries its origin (said / we guessed).
// The pure builders + reducers below work without Compose.

const val WHAT_WE_KNOW_ATTRIBUTE_ID = "act_interest_coverage"

/**
 * A null or whitespace-only slug becomes "", which every builder and reducer here treats as having
 * no slug and skips; for example "  hiking " becomes "hiking".
 */
private fun slugOf(row: ProfileSyncClient.SavedInterest) = row.taxonomy_slug?.trim().orEmpty()

/// The pure model builder. Deduplicates by slug (so an interest present in both
/// `saved` and `guessed_*` renders once, from the Said row) and prunes slugless rows.
/// An interest the member marked both like and reject shows as NotForMe — rejection
/// wins. Like rows exclude any slug that is in the NotForMe set.
fun buildWhatWeKnow(
    saved: List<ProfileSyncClient.SavedInterest>,
    guessedLikes: List<ProfileSyncClient.SavedInterest>,
    guessedNot: List<ProfileSyncClient.SavedInterest>,
    wishes: List<ProfileSyncClient.MemberWish>,
): WhatWeKnowModel {
    // The not-for-me list is collected first because pushLike reads seenNot to keep rejected slugs
    // out of the likes.
    val notForMe = mutableListOf<WhatWeKnowRow>()
    val seenNot = mutableSetOf<String>()
    fun pushNot(row: ProfileSyncClient.SavedInterest, origin: WhatWeKnowOrigin) {
        val slug = slugOf(row)
        // Set.add returns false for a slug already seen, so the first occurrence wins. Since saved
        // is walked before guessedNot, a Said row beats a Guessed row for the same slug.
        if (slug.isEmpty() || !seenNot.add(slug)) return
        notForMe +=
            WhatWeKnowRow(
                kind = WhatWeKnowKind.NotForMe,
                key = "not:$slug",
                slug = slug,
                label = row.label ?: "",
                copyKey = row.copy_key ?: "",
                origin = origin,
            )
    }
    // A null valence counts as 1, so it is treated as a like. A saved row with valence 0 matches
    // neither this filter nor the likes filter and appears in no list.
    saved.filter { (it.valence ?: 1) < 0 }.forEach { pushNot(it, WhatWeKnowOrigin.Said) }
    guessedNot.forEach { pushNot(it, WhatWeKnowOrigin.Guessed) }

    val likes = mutableListOf<WhatWeKnowRow>()
    val seenLike = mutableSetOf<String>()
    fun pushLike(row: ProfileSyncClient.SavedInterest, origin: WhatWeKnowOrigin) {
        val slug = slugOf(row)
        // Example: saved holds "hiking" with valence 1 and guessedNot also holds "hiking". The
        // slug is already in seenNot, so it shows only under not-for-me, with origin Guessed.
        if (slug.isEmpty() || seenNot.contains(slug) || !seenLike.add(slug)) return
        likes +=
            WhatWeKnowRow(
                kind = WhatWeKnowKind.Like,
                key = "like:$slug",
                slug = slug,
                label = row.label ?: "",
                copyKey = row.copy_key ?: "",
                origin = origin,
            )
    }
    saved.filter { (it.valence ?: 1) > 0 }.forEach { pushLike(it, WhatWeKnowOrigin.Said) }
    guessedLikes.forEach { pushLike(it, WhatWeKnowOrigin.Guessed) }

    // Wishes are not deduplicated, and a wish without a slug keeps slug "". Only wishes with
    // status "active" and a non-blank id are kept, so a wish paused by applyWhatWeKnowLocally
    // drops out on the next build.
    val wishRows =
        wishes
            .filter { it.status == "active" && it.id.isNotBlank() }
            .map { w ->
                WhatWeKnowRow(
                    kind = WhatWeKnowKind.Wish,
                    key = "wish:${w.id}",
                    slug = w.taxonomy_slug?.trim().orEmpty(),
                    label = w.label ?: "",
                    copyKey = w.copy_key ?: "",
                    wishId = w.id,
                    text = w.text,
                )
            }

    // Within each list the order follows the input: saved rows first, then guessed rows, each in
    // list order.
    return WhatWeKnowModel(likes, notForMe, wishRows)
}

/// The backend mutation for the tapped row, or null to leave state untouched.
fun whatWeKnowRequest(op: WhatWeKnowOp, row: WhatWeKnowRow?): WhatWeKnowRequest? {
    // A null row means nothing was tapped, so no request is made.
    if (row == null) return null
    // Wish rows support only Remove. A Flip on a wish, or a wish with a blank id, yields null.
    if (row.kind == WhatWeKnowKind.Wish) {
        return if (op == WhatWeKnowOp.Remove && row.wishId.isNotBlank()) {
            WhatWeKnowRequest.RemoveWish(row.wishId)
        } else {
            null
        }
    }
    // A topic row without a usable slug cannot be addressed on the backend, so it produces no
    // request.
    val slug = row.slug.trim()
    if (slug.isEmpty()) return null
    // Four outcomes: Like+Remove drops the interest, Like+Flip records a rejection,
    // NotForMe+Remove clears the rejection, and NotForMe+Flip records an answer for the slug.
    return when (row.kind) {
        // A like is removed outright, or flipped to a rejection.
        WhatWeKnowKind.Like ->
            if (op == WhatWeKnowOp.Remove) {
                WhatWeKnowRequest.RemoveInterest(slug)
            } else {
                WhatWeKnowRequest.Acquisition("reject_option", slug)
            }
        // A not-for-me has its rejection cleared, or is flipped to an answer.
        WhatWeKnowKind.NotForMe ->
            if (op == WhatWeKnowOp.Remove) {
                WhatWeKnowRequest.Acquisition("clear_reject", slug)
            } else {
                WhatWeKnowRequest.Acquisition("answer", slug)
            }
        WhatWeKnowKind.Wish -> null
    }
}

/// The local lists after the tapped row is handled, so the surface moves instantly.
/// Removing a wish pauses it. For a topic, the slug is dropped from every list; a flip
/// then adds it back to `saved` with the opposite valence.
fun applyWhatWeKnowLocally(
    lists: WhatWeKnowLists,
    op: WhatWeKnowOp,
    row: WhatWeKnowRow,
): WhatWeKnowLists {
    // Flip on a wish returns the lists unchanged, which matches whatWeKnowRequest returning null
    // for that case.
    if (row.kind == WhatWeKnowKind.Wish) {
        if (op != WhatWeKnowOp.Remove) return lists
        // The wish stays in the list with status "paused" rather than being deleted.
        // buildWhatWeKnow keeps only "active" wishes, so it disappears from the surface.
        return lists.copy(
            wishes = lists.wishes.map { if (it.id == row.wishId) it.copy(status = "paused") else it },
        )
    }
    val slug = row.slug.trim()
    if (slug.isEmpty()) return lists
    // The match goes through slugOf, so stored slugs padded with whitespace are still dropped.
    val withoutSlug: (ProfileSyncClient.SavedInterest) -> Boolean = { slugOf(it) != slug }

    // Every saved row for the slug is removed, whatever its valence, so no stale like or rejection
    // survives.
    val keptSaved = lists.saved.filter(withoutSlug)
    val nextSaved =
        if (op == WhatWeKnowOp.Flip) {
            // Example: flipping a Like row "hiking" removes hiking from all three lists and
            // appends it to saved with valence -1. The rebuilt model then shows it under
            // not-for-me with origin Said. Flipping a NotForMe row appends valence 1 instead.
            keptSaved +
                ProfileSyncClient.SavedInterest(
                    slug,
                    if (row.kind == WhatWeKnowKind.Like) -1 else 1,
                    row.label,
                    row.copyKey,
                )
        } else {
            keptSaved
        }

    // Wishes are left as they were when a topic row is handled.
    return lists.copy(
        saved = nextSaved,
        guessedLikes = lists.guessedLikes.filter(withoutSlug),
        guessedNot = lists.guessedNot.filter(withoutSlug),
    )
}

/// The card face: the liked topics as chips; with no likes, a not-for-me line; with
/// neither, the wishes joined into one line. The label resolver is injected so this
/// stays a pure function.
fun whatWeKnowCardFace(
    model: WhatWeKnowModel,
    labelOf: (WhatWeKnowRow) -> String,
    notForMeTitle: String,
): WhatWeKnowCardFace {
    // Only one of three contents fills the card. With likes, the chips are shown and the line is
    // "". Example without likes: notForMe holds A and B with title "Not for me", so the line is
    // "Not for me: A · B".
    val chips = model.likes.map(labelOf)
    val notLine =
        if (chips.isEmpty() && model.notForMe.isNotEmpty()) {
            "$notForMeTitle: " + model.notForMe.joinToString(" · ", transform = labelOf)
        } else {
            ""
        }
    val emptyLine =
        if (chips.isEmpty() && notLine.isEmpty()) {
            // With no rows at all, joinToString over an empty list gives "", so both fields end up
            // empty.
            model.wishes.joinToString(" · ") { it.text }
        } else {
            notLine
        }
    return WhatWeKnowCardFace(chips, emptyLine)
}

/// A topic row's member-facing label: the row's copy key resolved through `t`, with the
/// row's label as fallback, or the slug when the label is blank.
fun whatWeKnowTopicLabel(row: WhatWeKnowRow, t: (String, String) -> String): String =
    t(row.copyKey, row.label.ifBlank { row.slug })

/**
 * Lays out, top to bottom, the hint, an empty-state note when the model is empty, the liked,
 * not-for-me and wish groups (each group only when it has rows, headed by a muted title), and then
 * the error text. Every copy lookup falls back to the English text given inline.
 */
@Composable
fun WhatWeKnowSection(
    model: WhatWeKnowModel,
    copyStrings: Map<String, String>,
    busy: Boolean,
    error: String?,
    onAct: (WhatWeKnowOp, WhatWeKnowRow) -> Unit,
) {
    // Adapts copyText to a (key, fallback, args) order, so call sites read key first and fallback
    // second. The args map fills placeholders such as {item}.
    val t: (String, String, Map<String, String>) -> String =
        { key, fallback, args -> copyText(copyStrings, key, args, fallback) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.StackGap),
    ) {
        WhatWeKnowMuted(
            t(
                "mobile.profile.known.hint",
                "This is what shapes the ideas and events we suggest. Remove anything that is wrong, or mark it as not for you.",
                emptyMap(),
            ),
        )
        if (model.isEmpty) {
            WhatWeKnowMuted(
                t(
                    "mobile.profile.known.empty",
                    "Nothing here yet. Pick a few interests and we will learn the rest as you go.",
                    emptyMap(),
                ),
            )
        }

        if (model.likes.isNotEmpty()) {
            WhatWeKnowMuted(t("mobile.profile.known.likes", "Things you like", emptyMap()))
            for (row in model.likes) {
                WhatWeKnowTopicRow(row, t, busy, onAct)
            }
        }
        if (model.notForMe.isNotEmpty()) {
            WhatWeKnowMuted(t("mobile.profile.known.not_for_me", "Not for me", emptyMap()))
            for (row in model.notForMe) {
                WhatWeKnowTopicRow(row, t, busy, onAct)
            }
        }
        if (model.wishes.isNotEmpty()) {
            WhatWeKnowMuted(t("mobile.profile.known.wishes", "Things you would love to do", emptyMap()))
            for (row in model.wishes) {
                WhatWeKnowWishRow(row, t, busy, onAct)
            }
        }

        // A null or blank error draws nothing.
        error?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * One topic row: the chip with an origin note, then a Remove button and a Flip button whose
 * wording depends on whether the row is a like.
 */
@Composable
private fun WhatWeKnowTopicRow(
    row: WhatWeKnowRow,
    t: (String, String, Map<String, String>) -> String,
    busy: Boolean,
    onAct: (WhatWeKnowOp, WhatWeKnowRow) -> Unit,
) {
    // The resolved label serves both the chip and the {item} placeholder in the accessibility
    // descriptions.
    val label = whatWeKnowTopicLabel(row) { k, d -> t(k, d, emptyMap()) }
    val isLike = row.kind == WhatWeKnowKind.Like
    val item = mapOf("item" to label)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.DenseGap),
    ) {
        // The topic chip, followed by a quiet note of where the signal came from.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.ControlGap),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.DenseGap),
        ) {
            InterestChoice(
                label,
                interestCategory(row.slug),
                isLike,
                false,
                slug = row.slug,
            )
            // Any origin other than Guessed is shown as "You said".
            WhatWeKnowMuted(
                if (row.origin == WhatWeKnowOrigin.Guessed) {
                    t("mobile.profile.known.guessed", "We guessed", emptyMap())
                } else {
                    t("mobile.profile.known.said", "You said", emptyMap())
                },
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.ControlGap),
            verticalAlignment = Alignment.Top,
        ) {
            WhatWeKnowActionButton(
                op = WhatWeKnowOp.Remove,
                row = row,
                text = t("mobile.profile.known.remove", "Remove", emptyMap()),
                a11y = t("mobile.profile.known.remove_a11y", "Remove {item}", item),
                busy = busy,
                onAct = onAct,
            )
            // Both branches send WhatWeKnowOp.Flip. Only the wording differs here, and the
            // direction of the flip comes from row.kind in whatWeKnowRequest and
            // applyWhatWeKnowLocally.
            if (isLike) {
                WhatWeKnowActionButton(
                    op = WhatWeKnowOp.Flip,
                    row = row,
                    text = t("mobile.profile.known.flip_to_not", "Not for me", emptyMap()),
                    a11y = t("mobile.profile.known.flip_to_not_a11y", "Mark {item} as not for me", item),
                    busy = busy,
                    onAct = onAct,
                )
            } else {
                WhatWeKnowActionButton(
                    op = WhatWeKnowOp.Flip,
                    row = row,
                    text = t("mobile.profile.known.flip_to_like", "I like it", emptyMap()),
                    a11y = t("mobile.profile.known.flip_to_like_a11y", "Mark {item} as something you like", item),
                    busy = busy,
                    onAct = onAct,
                )
            }
        }
    }
}

/**
 * One wish row: the wish text, tagged with its topic label when it has a slug, and a single Remove
 * button.
 */
@Composable
private fun WhatWeKnowWishRow(
    row: WhatWeKnowRow,
    t: (String, String, Map<String, String>) -> String,
    busy: Boolean,
    onAct: (WhatWeKnowOp, WhatWeKnowRow) -> Unit,
) {
    // This resolves the topic label the same way as whatWeKnowTopicLabel. The tag is skipped when
    // the wish has no slug, so no trailing " · " is shown.
    val tag =
        if (row.slug.isNotBlank()) t(row.copyKey, row.label.ifBlank { row.slug }, emptyMap()) else ""
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.DenseGap),
    ) {
        Text(
            text = if (tag.isNotEmpty()) row.text + " · " + tag else row.text,
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.ControlGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Here {item} is filled with the wish text rather than a topic label.
            WhatWeKnowActionButton(
                op = WhatWeKnowOp.Remove,
                row = row,
                text = t("mobile.profile.known.remove", "Remove", emptyMap()),
                a11y = t("mobile.profile.known.remove_a11y", "Remove {item}", mapOf("item" to row.text)),
                busy = busy,
                onAct = onAct,
            )
        }
    }
}

/**
 * A text button whose click forwards its fixed op and row to onAct. While busy is true it is
 * disabled, so no further op can be sent until the caller clears busy.
 */
@Composable
private fun WhatWeKnowActionButton(
    op: WhatWeKnowOp,
    row: WhatWeKnowRow,
    text: String,
    a11y: String,
    busy: Boolean,
    onAct: (WhatWeKnowOp, WhatWeKnowRow) -> Unit,
) {
    // The semantics modifier gives screen readers the a11y text, which names the item, in place of
    // the short visible text.
    TextButton(
        onClick = { onAct(op, row) },
        modifier = Modifier.semantics { contentDescription = a11y },
        enabled = !busy,
    ) { Text(text) }
}

/**
 * Small text in the onSurfaceVariant colour, used for the hint, the group titles and the origin
 * notes. The modifier lets the origin note center itself vertically in its FlowRow.
 */
@Composable
private fun WhatWeKnowMuted(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
