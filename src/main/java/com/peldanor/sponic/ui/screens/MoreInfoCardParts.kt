/*
 * The pieces of a "more info" card stack page and the sheet that shows an idea's stack: a small
 * heading, an icon-and-text detail line, the page's links, the visual band (picture and chips)
 * and the card body (title, hook, description, facts, pro and con, sources). The sheet pages
 * through the stack one card at a time.
 */
package com.peldanor.sponic.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Card kinds that carry the practical facts (venue, address, official links). */
private val PRACTICAL_KINDS = setOf("practical", "logistics")

/** A small section heading inside a page. */
@Composable
internal fun MoreInfoHeading(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

/** One fact with its icon. */
@Composable
internal fun MoreInfoDetailLine(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The page's links; only http(s) links are shown, each opens in the browser. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MoreInfoLinks(links: List<SpotkaMoreInfoClient.PageLink>, copyStrings: Map<String, String>) {
    // The context is read here during composition because the click lambda cannot read a
    // composition local itself.
    val context = LocalContext.current
    // Each link is paired with the URL that safeExternalUrl returns, and that URL, not the raw
    // link.url, is the one opened; links for which it returns null are dropped.
    val usable = links.mapNotNull { link -> safeExternalUrl(link.url)?.let { link to it } }
    // With no usable link nothing is emitted, so callers get no empty row taking up space.
    if (usable.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
        usable.forEach { (link, url) ->
            TextButton(onClick = {
                runCatching {
                    // The new-task flag lets the intent start from any context, and runCatching
                    // swallows a failure such as no app handling the URL, so a tap then does
                    // nothing instead of crashing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }) {
                // A null or blank label falls back to the shared
                // "mobile.invitations.more_info.link" copy string.
                Text(
                    link.label?.takeIf { it.isNotBlank() }
                        ?: copyText(copyStrings, "mobile.invitations.more_info.link", fallback = "Open link"),
                )
            }
        }
    }
}

/** The card's picture and its chips and badges. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MoreInfoVisualBand(card: SpotkaMoreInfoClient.Card, copyStrings: Map<String, String>) {
    // A null or blank image URL shows no picture; otherwise the image is cropped to a full-width
    // 16:9 box with rounded corners.
    card.image_url?.takeIf { it.isNotBlank() }?.let { url ->
        AsyncImage(
            model = url,
            contentDescription = card.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)),
        )
    }
    // Chips come first, then badges, trimmed, with empties dropped and exact duplicates removed in
    // first-seen order: chips [" Jazz", "outdoor"] and badges ["Jazz", ""] give ["Jazz",
    // "outdoor"]. The match is case-sensitive, so "jazz" would stay.
    val chips = (card.chips + card.badges).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (chips.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
            // The click handler is empty, so the chips only display text.
            chips.forEach { chip -> AssistChip(onClick = {}, label = { Text(chip) }) }
        }
    }
}

/**
 * The card's text: title, hook, description, the price, duration and journey facts, pro and con,
 * and (when [showSources]) its sources.
 */
@Composable
internal fun MoreInfoCardBody(card: SpotkaMoreInfoClient.Card, copyStrings: Map<String, String>, showSources: Boolean) {
    // Every part is optional; a null or blank field emits nothing, so the spacing only falls
    // between parts that are shown.
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        card.title?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        card.hook?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyLarge)
        }
        card.description?.takeIf { it.isNotBlank() }?.let {
            // Only the description goes through IdeaDisplayText.cleanUserFacingText; title and
            // hook are shown as received.
            Text(IdeaDisplayText.cleanUserFacingText(it), style = MaterialTheme.typography.bodyMedium)
        }
        card.price?.let { price ->
            val text = when {
                // The branches are checked in order: a "free" model wins even when an amount is
                // set, a single amount beats a range, and toInt truncates, so 49.9 shows "49 zł"
                // and 20.0–45.5 shows "20–45 zł". A range needs both ends; otherwise the note is
                // used, then the band.
                price.model == "free" -> copyText(copyStrings, "mobile.invitations.more_info.free", fallback = "Free")
                price.amount_pln != null -> "${price.amount_pln.toInt()} zł"
                price.min_pln != null && price.max_pln != null -> "${price.min_pln.toInt()}–${price.max_pln.toInt()} zł"
                else -> price.note ?: price.band
            }
            // When every price field is null or blank, no price line is drawn.
            text?.takeIf { it.isNotBlank() }?.let { MoreInfoDetailLine(Icons.Outlined.Payments, it) }
        }
        card.duration?.let { d ->
            val text = when {
                // With min 60 and max 90 this gives "60–90 min". Equal ends such as 60 and 60 fall
                // through to "60 min", and a lone max of 120 gives "120 min".
                d.min != null && d.max != null && d.min != d.max -> "${d.min}–${d.max} min"
                d.min != null -> "${d.min} min"
                d.max != null -> "${d.max} min"
                else -> null
            }
            // The approximate flag only prefixes a tilde, giving for example "~60–90 min"; with
            // neither bound set, no line is drawn.
            text?.let { MoreInfoDetailLine(Icons.Outlined.Schedule, if (d.approximate) "~$it" else it) }
        }
        // The minutes fill the {minutes} placeholder, so 12 gives "12 min away" with the fallback
        // copy.
        card.journey?.minutes?.let { minutes ->
            MoreInfoDetailLine(
                Icons.Outlined.DirectionsWalk,
                copyText(copyStrings, "mobile.invitations.more_info.journey", mapOf("minutes" to minutes.toString()), "{minutes} min away"),
            )
        }
        // Pro and con are shown as plain text lines marked with "+" and "–" rather than with
        // icons.
        card.pro?.takeIf { it.isNotBlank() }?.let { Text("+ $it", style = MaterialTheme.typography.bodyMedium) }
        card.con?.takeIf { it.isNotBlank() }?.let { Text("– $it", style = MaterialTheme.typography.bodyMedium) }
        if (showSources) {
            // Sources become links of kind "source" and are listed before the card's own links,
            // with "venue_site" links left out. All of them still pass through the http(s) filter
            // in MoreInfoLinks.
            MoreInfoLinks(
                card.sources.map { SpotkaMoreInfoClient.PageLink("source", it.url, it.label) } +
                    card.links.filter { it.kind != "venue_site" },
                copyStrings,
            )
        }
    }
}

/**
 * The sheet with an idea's card stack, one card per page; the practical card supplies the setting
 * block, and [sourceUrl] (the idea's public page) the event link.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MoreInfoSheet(
    cards: List<SpotkaMoreInfoClient.Card>,
    copyStrings: Map<String, String>,
    sourceUrl: String?,
    onDismiss: () -> Unit,
) {
    // The first card whose kind is "practical" or "logistics" supplies the setting; when none
    // matches it is null. hasSetting below is true only when that card also has a venue.
    val practical = cards.firstOrNull { it.kind in PRACTICAL_KINDS }
    // Each card is wrapped in its own single-card list, so the pager index picks exactly one card.
    val pages = cards.map { listOf(it) }
    // The page count is given as a lambda that reads pages.size, so the pager follows a change in
    // how many cards there are.
    val pagerState = rememberPagerState { pages.size }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Every page receives the same practical card and sourceUrl; only the page index differs.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().padding(horizontal = SponicaSpacing.step4)) { page ->
            MoreInfoCardStackPageContent(
                pages = pages,
                page = page,
                hasSetting = practical?.venue != null,
                copyStrings = copyStrings,
                practical = practical,
                sourceUrl = sourceUrl,
            )
        }
        // The indicator counts from one, so the third of five pages reads "3 / 5".
        Text(
            "${pagerState.currentPage + 1} / ${pages.size}",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(SponicaSpacing.step4).align(Alignment.CenterHorizontally),
        )
        // The spacer keeps the indicator clear of the sheet's bottom edge.
        androidx.compose.foundation.layout.Spacer(Modifier.height(SponicaSpacing.step4))
    }
}
