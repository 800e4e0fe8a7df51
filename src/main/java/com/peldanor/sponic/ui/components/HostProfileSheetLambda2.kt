/*
 * Renders the body of a host profile sheet as one scrolling column: photos or an avatar, the name,
 * then a loading indicator or the fetched profile, and at the end block and report buttons.
 * HostProfileSheetLambda2 keeps no state of its own. The caller passes MutableState holders for
 * the profile, the loading and failure flags, the shared interests and the safety dialogs, and
 * Content reads them on every recomposition. A present profile becomes a headline, labelled
 * fields, interests and outbound links, each shown only when it is non-blank. Writes go back only
 * through those holders: edited interests replace profile, and the safety buttons set
 * showBlockConfirm or showReport.
 */
package com.peldanor.sponic.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.ProfileHeadline
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostPublicProfileClient
import com.peldanor.sponic.ui.screens.languageDisplayLabel
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaSpacing
import androidx.compose.runtime.MutableState

/**
 * The caller creates and owns every MutableState passed in here, so a change made there or here
 * recomposes Content. profile, showBlockConfirm and showReport are the only holders this class
 * writes to.
 */
internal class HostProfileSheetLambda2(
    private val photoUrls: List<String>,
    private val displayName: String,
    private val copyStrings: Map<String, String>,
    private val target: HostProfileTarget,
    private val showSafetyActions: Boolean,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String,
    private val profile: MutableState<HostPublicProfileClient.PublicProfile?>,
    private val loading: MutableState<Boolean>,
    private val fetchFailed: MutableState<Boolean>,
    private val inCommon: MutableState<HostPublicProfileClient.InCommon?>,
    private val context: Context,
    private val safetyBusy: MutableState<Boolean>,
    private val showBlockConfirm: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {
        // Content declares its own Column rather than relying on the receiving ColumnScope.
        // navigationBarsPadding comes before verticalScroll, so the inset stays fixed outside the
        // scrolling area. The paddings that follow verticalScroll apply to the content and scroll
        // with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(vertical = SponicaSpacing.step2)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (photoUrls.isNotEmpty()) {
                // spacedBy with CenterHorizontally centres the photos when they fit the width.
                // horizontalScroll lets them pan when there are more than fit, for example four
                // 120dp photos with 10dp gaps on a narrow screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (url in photoUrls) {
                        // Each photo is cropped into a 120dp rounded square, so images of any
                        // aspect ratio line up in the row.
                        AsyncImage(
                            model = url,
                            contentDescription = displayName,
                            modifier = Modifier
                                .size(120.dp)
                                .clip(RoundedCornerShape(16.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            } else {
                // With no photo URLs, the avatar is drawn at the same 120dp size and falls back to
                // whatever MemberAvatar shows for a null URL.
                MemberAvatar(avatarUrl = null, name = displayName, size = 120)
            }

            Text(
                displayName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            when {
                // Loading is checked first, so while it is true only the spinner shows, even if
                // profile already holds a value.
                loading.value -> {
                    Spacer(Modifier.height(SponicaSpacing.step2))
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        copyText(copyStrings, "mobile.host_profile.loading", fallback = "Loading profile…"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    // A blank blurb counts as missing, so only real text reaches the fallback
                    // below.
                    val blurb = target.blurb?.takeIf { it.isNotBlank() }
                    if (profile.value == null) {
                        // The unavailable notice needs both a failed fetch and a non-blank userId.
                        // Without a userId there is no profile to fetch, so the sheet quietly
                        // shows only the blurb.
                        if (fetchFailed.value && !target.userId.isNullOrBlank()) {
                            Text(
                                copyText(
                                    copyStrings,
                                    "mobile.host_profile.unavailable",
                                    fallback = "This host’s full profile isn’t available right now.",
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The target's blurb is shown whenever no profile is loaded, with or
                        // without the failure notice above it.
                        blurb?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // The null case was handled in the branch above, so the `!!` holds here. p
                        // is a snapshot that the callbacks below copy from.
                        val p = profile.value!!
                        p.district?.takeIf { it.isNotBlank() }?.let { district ->
                            Row(
                                Modifier,
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                            ) {
                                Icon(
                                    Icons.Filled.LocationOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(SponicaIconSize.small),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(
                                    district,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }

                        // roleLine joins the computed headline and the company with " · ",
                        // skipping blank parts. For example, headline "Designer" and company
                        // "Studio" give "Designer · Studio". A blank headline with company
                        // "Studio" gives just "Studio", and both blank give "".
                        val roleLine =
                            ProfileHeadline.headline(
                                p.job_title,
                                p.day_to_day.orEmpty().mapNotNull { it.code },
                                p.field?.let { f ->
                                    val raw = f.label?.trim().orEmpty()
                                    // The field label is trimmed before use. A null or
                                    // whitespace-only label passes "" to headline, and any other
                                    // label is the English fallback for its copy_key lookup.
                                    if (raw.isEmpty()) ""
                                    else copyText(copyStrings, f.copy_key.orEmpty(), fallback = raw)
                                },
                                label = { _, key, english -> copyText(copyStrings, key, fallback = english) },
                            ).let { headline ->
                                listOfNotNull(
                                    headline.takeIf { it.isNotBlank() },
                                    p.company?.takeIf { it.isNotBlank() },
                                ).joinToString(" · ")
                            }
                        // roleLine is computed even when blank because hasDetail below also reads
                        // it.
                        if (roleLine.isNotBlank()) {
                            Text(
                                roleLine,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }

                        // The in-common section appears only when showSafetyActions is on, the
                        // same flag that marks the viewer as signed in for
                        // CompactProfileInterests.
                        if (showSafetyActions) {
                            // Chips are collected in a fixed order: interests, then language codes
                            // turned into display labels, then goals, then a same-district chip
                            // when same_area is true. A null inCommon gives an empty list. For
                            // example, interests ["Hiking"], languages ["en"], null goals and
                            // same_area true give three labels plus the district chip.
                            val chips =
                                inCommon.value?.let { common ->
                                    buildList {
                                        common.interests?.let { addAll(it) }
                                        common.languages?.let { langs ->
                                            addAll(langs.map { code -> languageDisplayLabel(copyStrings, code) })
                                        }
                                        common.goals?.let { addAll(it) }
                                        if (common.same_area) {
                                            add(copyText(copyStrings, "mobile.host_profile.in_common.area", fallback = "Same district"))
                                        }
                                    }
                                }.orEmpty()
                            // The in-common chips are not counted in hasDetail, so they can appear
                            // together with the empty-profile message.
                            if (chips.isNotEmpty()) {
                                HostProfileField(
                                    copyText(copyStrings, "mobile.host_profile.in_common", fallback = "In common with you"),
                                    chips.joinToString(" · "),
                                )
                            }
                        }

                        p.bio?.takeIf { it.isNotBlank() }?.let { bio ->
                            HostProfileField(copyText(copyStrings, "mobile.host_profile.bio", fallback = "About"), bio)
                        }
                        // Language labels are mapped to display text before distinct, so two codes
                        // that map to the same label appear once.
                        p.languageLabels()
                            .map { languageDisplayLabel(copyStrings, it) }
                            .distinct()
                            .takeIf { it.isNotEmpty() }
                            ?.let { languages ->
                                HostProfileField(
                                    copyText(copyStrings, "mobile.host_profile.languages", fallback = "Languages"),
                                    languages.joinToString(", "),
                                )
                            }
                        // The nationality value is passed through ProfileHeadline.countryLabel
                        // rather than shown raw.
                        p.nationality?.takeIf { it.isNotBlank() }?.let { nationality ->
                            HostProfileField(
                                copyText(copyStrings, "mobile.host_profile.nationality", fallback = "Home country"),
                                ProfileHeadline.countryLabel(nationality),
                            )
                        }
                        p.community_goals?.takeIf { it.isNotBlank() }?.let { goals ->
                            HostProfileField(
                                copyText(copyStrings, "mobile.host_profile.community_goals", fallback = "Community goals"),
                                goals,
                            )
                        }
                        // This is rendered whenever a profile is present, even with an empty
                        // interest list. A change is written back as a copy of p with new
                        // interests, which replaces profile.value and recomposes the sheet.
                        CompactProfileInterests(
                            values = p.interestLabels(),
                            targetUserId = target.userId,
                            editable = showSafetyActions,
                            authToken = authToken,
                            refreshAuthToken = refreshAuthToken,
                            copyStrings = copyStrings,
                            onSaved = { profile.value = p.copy(interest_areas = it) },
                        )

                        // Each social or website entry becomes a (label, href) pair only when its
                        // field is non-blank. The href comes from personalUrlToHref or socialHref
                        // with the network name.
                        val personalLink =
                            p.personal_url
                                ?.takeIf { it.isNotBlank() }
                                ?.let { copyText(copyStrings, "mobile.host_profile.link.website", fallback = "Website") to personalUrlToHref(it) }
                        val instagramLink =
                            p.instagram
                                ?.takeIf { it.isNotBlank() }
                                ?.let { copyText(copyStrings, "mobile.host_profile.link.instagram", fallback = "Instagram") to socialHref("instagram", it) }
                        val linkedinLink =
                            p.linkedin
                                ?.takeIf { it.isNotBlank() }
                                ?.let { copyText(copyStrings, "mobile.host_profile.link.linkedin", fallback = "LinkedIn") to socialHref("linkedin", it) }
                        val telegramLink =
                            p.telegram
                                ?.takeIf { it.isNotBlank() }
                                ?.let { copyText(copyStrings, "mobile.host_profile.link.telegram", fallback = "Telegram") to socialHref("telegram", it) }
                        val facebookLink =
                            p.facebook
                                ?.takeIf { it.isNotBlank() }
                                ?.let { copyText(copyStrings, "mobile.host_profile.link.facebook", fallback = "Facebook") to socialHref("facebook", it) }
                        val tiktokLink =
                            p.tiktok
                                ?.takeIf { it.isNotBlank() }
                                ?.let { copyText(copyStrings, "mobile.host_profile.link.tiktok", fallback = "TikTok") to socialHref("tiktok", it) }

                        // Rows whose href could not be built are dropped.
                        val linkRows =
                            buildList {
                                personalLink?.let { add(it) }
                                instagramLink?.let { add(it) }
                                linkedinLink?.let { add(it) }
                                telegramLink?.let { add(it) }
                                facebookLink?.let { add(it) }
                                tiktokLink?.let { add(it) }
                                // Custom links are skipped when their url is blank or
                                // normalizePublicUrl returns null. A blank label falls back to the
                                // generic "Link" text. They come after the fixed networks, so the
                                // list order is website, Instagram, LinkedIn, Telegram, Facebook,
                                // TikTok, then custom links.
                                p.links?.orEmpty()?.forEach { link ->
                                    val rawUrl = link.url?.takeIf { it.isNotBlank() } ?: return@forEach
                                    val href = normalizePublicUrl(rawUrl) ?: return@forEach
                                    val label = link.label?.takeIf { it.isNotBlank() }
                                        ?: copyText(copyStrings, "mobile.host_profile.link.other", fallback = "Link")
                                    add(label to href)
                                }
                            }.filter { it.second != null }
                        // The Links heading is drawn only when at least one row survived the
                        // filter.
                        if (linkRows.isNotEmpty()) {
                            Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    copyText(copyStrings, "mobile.host_profile.links", fallback = "Links"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                // Each pair is destructured into label and href. The filter above
                                // keeps only rows with a non-null href, so the `!!` in the click
                                // handler holds.
                                for ((label, href) in linkRows) {
                                    // A label is limited to one line and cut with an ellipsis. The
                                    // whole row is clickable and passes the href to openUrl with
                                    // the captured Context.
                                    Text(
                                        text = label,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .clickable { openUrl(context, href!!) },
                                        color = MaterialTheme.colorScheme.primary,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }

                        // hasDetail mirrors the sections above so the empty message appears only
                        // when none of them rendered anything. District, bio, interests,
                        // languages, goals and nationality are tested directly. Links count only
                        // after filtering, so a profile whose link fields all fail to build still
                        // counts as empty.
                        val hasDetail =
                            roleLine.isNotBlank() ||
                                !p.district.isNullOrBlank() ||
                                !p.bio.isNullOrBlank() ||
                                p.interestLabels().isNotEmpty() ||
                                p.languageLabels().isNotEmpty() ||
                                !p.community_goals.isNullOrBlank() ||
                                !p.nationality.isNullOrBlank() ||
                                linkRows.isNotEmpty()
                        // For example, a profile with only a blank bio and an Instagram handle
                        // that socialHref cannot turn into an href reaches this message.
                        if (!hasDetail) {
                            Text(
                                copyText(
                                    copyStrings,
                                    "mobile.host_profile.empty",
                                    fallback = "This host hasn’t shared more about themselves yet.",
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // The safety buttons are placed outside the loading branch, so they are also shown
            // while the profile is loading or after the fetch fails. They need a non-blank userId
            // to act on.
            if (showSafetyActions && !target.userId.isNullOrBlank()) {
                // Both buttons are disabled while safetyBusy is true, and onClick checks it again.
                // A click delivered after busy turns true but before the button recomposes
                // therefore does nothing.
                OutlinedButton(
                    onClick = { if (!safetyBusy.value) showBlockConfirm.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !safetyBusy.value,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    // Clicking only sets showBlockConfirm. Whatever reads that shared state does
                    // the confirmation and the blocking.
                    Text(copyText(copyStrings, "mobile.block_host", fallback = "Block host"))
                }
                // Clicking only sets showReport, so the report flow is started by whichever code
                // observes that state.
                OutlinedButton(
                    onClick = { if (!safetyBusy.value) showReport.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !safetyBusy.value,
                ) {
                    Text(copyText(copyStrings, "mobile.report.cta", fallback = "Report"))
                }
            }
        }
    }
}
