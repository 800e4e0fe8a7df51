/*
 * Renders one page of the more-info card pager as a scrollable column, capped at 380dp wide and
 * centred at the top. The kind of the first card on the chosen page decides which extra block
 * appears: either a setting section with the venue address and venue-site links, or an event-page
 * link. After that block, every card on the page is drawn as a visual band followed by its body.
 * Labels come from copyStrings via copyText, with English fallbacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Content of a single pager page: optional setting block, event link, then the page's cards. */
@Composable
internal fun MoreInfoCardStackPageContent(
    pages: List<List<SpotkaMoreInfoClient.Card>>,
    page: Int,
    hasSetting: Boolean,
    copyStrings: Map<String, String>,
    practical: SpotkaMoreInfoClient.Card?,
    sourceUrl: String?,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step4),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty page yields a null kind, which matches neither excluded kind, so the
            // setting block can still show.
            val pageKind = pages[page].firstOrNull()?.kind
            // Example: a first card of kind "history" with hasSetting true shows the heading,
            // while kind "logistics" hides it regardless of hasSetting.
            if (pageKind != "logistics" && pageKind != "what_it_is" && hasSetting) {
                MoreInfoHeading(
                    copyText(
                        copyStrings,
                        "mobile.invitations.more_info.setting",
                        fallback = "The setting",
                    ),
                )
                // The address line appears only when practical, its venue and the address are all
                // non-null; the links that follow keep only kind "venue_site".
                practical?.venue?.address?.let { MoreInfoDetailLine(Icons.Outlined.Place, it) }
                MoreInfoLinks(
                    practical?.links.orEmpty().filter { it.kind == "venue_site" },
                    copyStrings,
                )
            }
            if (pageKind == "what_it_is") {
                val eventLinkUrl = sourceUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    ?: practical?.links?.firstOrNull { it.kind == "official" || it.kind == "tickets" }?.url
                // No link is drawn when neither source yields a URL.
                eventLinkUrl?.let {
                    MoreInfoLinks(
                        listOf(
                            SpotkaMoreInfoClient.PageLink(
                                "official",
                                it,
                                copyText(
                                    copyStrings,
                                    "mobile.invitations.more_info.event_details",
                                    fallback = "Go to event page",
                                ),
                            ),
                        ),
                        copyStrings,
                    )
                }
            }
            pages[page].forEachIndexed { _, card ->
                MoreInfoVisualBand(card, copyStrings)
                MoreInfoCardBody(card, copyStrings, true)
            }
        }
    }
}
