/*
 * The "Yours" rows at the top of Home and the card that draws one. homeSlotRows turns the
 * spotka-invitations state and the next joined plan into ranked rows: member invitations waiting
 * for an answer, co-host requests, seats the viewer is waiting on, Fern's interview while it is not
 * done, the next plan (near or far) and the viewer's own invitations. Rows are ordered by their
 * kind's score and capped at three. HomeSlotCard draws the lead (icon, faces, plan thumbnail or
 * Fern), the eyebrow, title, subtitle and call to action; Wait rows are tinted.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.SpotkaTime
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.FernFace
import java.time.ZonedDateTime

/** A plan further away than this many days ranks as FarPlan. */
private const val NEAR_PLAN_DAYS = 7L

/** Home shows at most this many rows. */
private const val MAX_SLOT_ROWS = 3

/**
 * The ranked rows for Home's "Yours" area, best first. [languageCode] is kept for copy that
 * varies with the language; [hasCompletedInterview] adds Fern's row only when it is exactly false.
 */
internal fun homeSlotRows(
    state: SpotkaInvitationsClient.StateResponse?,
    nextPlan: HomeNextPlan?,
    copyStrings: Map<String, String>,
    languageCode: String,
    hasCompletedInterview: Boolean?,
): List<HomeSlotRowModel> {
    // Rows are collected in this fixed order: invites, co-host requests, seat waits, Fern, the
    // next plan, then own invitations. The stable sort at the end keeps that order among rows with
    // equal scores.
    val rows = mutableListOf<HomeSlotRowModel>()
    // Invitations with a blank id are dropped, since the id forms both the row key and the
    // OpenEvent target.
    state?.invited.orEmpty().filter { it.invitation_id.isNotBlank() }.forEach { invite ->
        val from = invite.invited_by_name?.takeIf { it.isNotBlank() }
        // The subtitle prefers "From {name}". Without an inviter it falls back to the event time,
        // and with neither it is empty, which the card then hides.
        rows += HomeSlotRowModel(
            key = "invite:${invite.invitation_id}",
            kind = HomeSlotKind.Invite,
            eyebrow = copyText(copyStrings, "mobile.home.slot.invite.eyebrow", fallback = "You're invited"),
            title = invite.title.ifBlank { copyText(copyStrings, "mobile.home.slot.untitled", fallback = "An invitation") },
            subtitle = from?.let {
                // The inviter's name fills {name}; the same name drives the face lead below.
                copyText(copyStrings, "mobile.home.slot.invite.from", mapOf("name" to it), "From {name}")
            } ?: formatFixedEventWhen(invite.event_starts_at, invite.event_ends_at).orEmpty(),
            tier = HomeSlotTier.Wait,
            ctaLabel = copyText(copyStrings, "mobile.home.slot.invite.cta", fallback = "See invite"),
            lead = if (from != null) {
                // A known inviter shows their face with the mail glyph; an unknown one shows only
                // the glyph.
                HomeSlotLead.Face(HomeSlotPerson(from, invite.invited_by_avatar_url), HomeSlotGlyph.Mail)
            } else {
                HomeSlotLead.Icon(HomeSlotGlyph.Mail)
            },
            action = HomeSlotAction.OpenEvent(invite.invitation_id),
        )
    }
    // Co-host requests open through OpenOwnInvitation rather than OpenEvent. Blank ids are
    // dropped, as with invites.
    state?.cohost_invites.orEmpty().filter { it.invitation_id.isNotBlank() }.forEach { invite ->
        val host = invite.host_display_name?.takeIf { it.isNotBlank() }
        rows += HomeSlotRowModel(
            key = "cohost:${invite.invitation_id}",
            kind = HomeSlotKind.Cohost,
            eyebrow = copyText(copyStrings, "mobile.home.slot.cohost.eyebrow", fallback = "Co-host request"),
            title = invite.title.ifBlank { copyText(copyStrings, "mobile.home.slot.untitled", fallback = "An invitation") },
            subtitle = host?.let {
                // Without a host name the subtitle is empty, so the card shows just eyebrow, title
                // and call to action.
                copyText(copyStrings, "mobile.home.slot.cohost.from", mapOf("name" to it), "{name} asks you to co-host")
            }.orEmpty(),
            tier = HomeSlotTier.Wait,
            ctaLabel = copyText(copyStrings, "mobile.home.slot.cohost.cta", fallback = "Respond"),
            lead = if (host != null) {
                // No avatar is passed for the host, so the face always falls back to the host's
                // initial.
                HomeSlotLead.Face(HomeSlotPerson(host, null), HomeSlotGlyph.Groups)
            } else {
                HomeSlotLead.Icon(HomeSlotGlyph.Groups)
            },
            action = HomeSlotAction.OpenOwnInvitation(invite.invitation_id),
        )
    }
    // Only interests with state exactly "interested" count, and only while has_upcoming_plan is
    // not true; null counts as no plan. Once a plan exists, this row gives way to the next-plan
    // row.
    state?.my_interests.orEmpty()
        .filter { it.invitation_id.isNotBlank() && it.state == "interested" && it.has_upcoming_plan != true }
        .forEach { interest ->
            val people = interest.interested_preview.orEmpty()
                .mapNotNull { chip -> chip.display_name?.takeIf { it.isNotBlank() }?.let { HomeSlotPerson(it, chip.avatar_url) } }
            // The subtitle tries a fixed time, then the window label, then an empty string.
            rows += HomeSlotRowModel(
                key = "attend:${interest.invitation_id}",
                kind = HomeSlotKind.Attend,
                eyebrow = copyText(copyStrings, "mobile.home.slot.attend.eyebrow", fallback = "Waiting for a seat"),
                title = interest.title.ifBlank { copyText(copyStrings, "mobile.home.slot.untitled", fallback = "An invitation") },
                subtitle = formatFixedEventWhen(interest.event_starts_at, interest.event_ends_at)
                    ?: compactWindowLabel(interest.time_windows).orEmpty(),
                tier = HomeSlotTier.Wait,
                ctaLabel = copyText(copyStrings, "mobile.home.slot.attend.cta", fallback = "Open"),
                lead = if (people.isNotEmpty()) {
                    // At most three faces are kept; people whose names are null or blank were
                    // already dropped, so they cannot show an empty initial.
                    HomeSlotLead.Faces(people.take(3), HomeSlotGlyph.Clock)
                } else {
                    HomeSlotLead.Icon(HomeSlotGlyph.Clock)
                },
                action = HomeSlotAction.OpenEvent(interest.invitation_id),
            )
        }
    // Only an explicit false adds Fern's row; null, meaning not yet known, adds nothing.
    if (hasCompletedInterview == false) {
        rows += HomeSlotRowModel(
            key = "fern",
            kind = HomeSlotKind.Fern,
            eyebrow = copyText(copyStrings, "mobile.home.slot.fern.eyebrow", fallback = "Fern"),
            title = copyText(copyStrings, "mobile.home.slot.fern.title", fallback = "Tell Fern what you like"),
            subtitle = copyText(
                copyStrings,
                "mobile.home.slot.fern.subtitle",
                fallback = "A short chat helps Fern find people and plans for you.",
            ),
            tier = HomeSlotTier.Info,
            ctaLabel = copyText(copyStrings, "mobile.home.slot.fern.cta", fallback = "Start"),
            lead = HomeSlotLead.Fern,
            action = HomeSlotAction.StartInterview,
        )
    }
    // At most one plan row is added, for the single [nextPlan].
    if (nextPlan != null) {
        // If the start time cannot be parsed, start is null.
        val start = SpotkaTime.parseZoned(nextPlan.startsAt)
        // A missing or unparseable start counts as near. Otherwise near means not after now plus 7
        // days in the plan's own zone. A plan exactly 7 days out is near, while one 10 days out
        // becomes FarPlan.
        val near = start == null || !start.isAfter(ZonedDateTime.now(start.zone).plusDays(NEAR_PLAN_DAYS))
        // Only the start is given, with a null end.
        val whenText = formatFixedEventWhen(nextPlan.startsAt, null).orEmpty()
        // The subtitle joins time and location with " · " after dropping blank parts, so a plan
        // with neither has an empty subtitle.
        rows += HomeSlotRowModel(
            key = "plan:${nextPlan.id}",
            kind = if (near) HomeSlotKind.Plan else HomeSlotKind.FarPlan,
            eyebrow = if (nextPlan.isHost) {
                copyText(copyStrings, "mobile.home.slot.plan.hosting", fallback = "You're hosting")
            } else {
                copyText(copyStrings, "mobile.home.slot.plan.eyebrow", fallback = "Your next plan")
            },
            title = nextPlan.title,
            subtitle = listOf(whenText, nextPlan.locationText.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
            tier = HomeSlotTier.Mine,
            ctaLabel = copyText(copyStrings, "mobile.home.slot.plan.cta", fallback = "Open"),
            lead = HomeSlotLead.PlanThumb(nextPlan.imageUrl),
            action = HomeSlotAction.OpenCalendarEvent(nextPlan.id),
        )
    }
    // Archived and cancelled invitations are left out; every other status counts, drafts included.
    val own = state?.my_invitations.orEmpty().filter { it.status != "archived" && it.status != "cancelled" }
    // All of the viewer's own invitations collapse into one row with the fixed key "yours".
    if (own.isNotEmpty()) {
        // For example, 3 open invitations with 1 published give the title "3 invitations", the
        // subtitle "1 published" and the check glyph. With 0 published the glyph is the refresh
        // icon.
        val published = own.count { it.status == "published" }
        // This row always uses the FarPlan kind, so it ranks with far plans whatever its dates.
        rows += HomeSlotRowModel(
            key = "yours",
            kind = HomeSlotKind.FarPlan,
            eyebrow = copyText(copyStrings, "mobile.home.slot.yours.eyebrow", fallback = "Yours"),
            title = if (own.size == 1) {
                // A single invitation shows its own title, or the untitled wording when blank, and
                // its tap opens that invitation by id. Several open the whole list.
                own.first().title.ifBlank { copyText(copyStrings, "mobile.home.slot.untitled", fallback = "An invitation") }
            } else {
                copyText(copyStrings, "mobile.home.slot.yours.title", mapOf("count" to own.size.toString()), "{count} invitations")
            },
            subtitle = copyText(
                copyStrings,
                "mobile.home.slot.yours.published",
                mapOf("count" to published.toString()),
                "{count} published",
            ),
            tier = HomeSlotTier.Mine,
            ctaLabel = copyText(copyStrings, "mobile.home.slot.yours.cta", fallback = "Manage"),
            lead = HomeSlotLead.Icon(if (published > 0) HomeSlotGlyph.Check else HomeSlotGlyph.Refresh),
            action = if (own.size == 1) HomeSlotAction.OpenOwnInvitation(own.first().id) else HomeSlotAction.OpenYours,
        )
    }
    // The sort is stable, so equal scores keep the order in which rows were added. Only the top
    // three survive; for example, two invites, a co-host request and Fern's row leave whichever
    // three score highest.
    return rows.sortedByDescending { it.score }.take(MAX_SLOT_ROWS)
}

/** The icon drawn for a row glyph. */
private fun HomeSlotGlyph.icon(): ImageVector = when (this) {
    // The when has no else branch, so every glyph needs a branch here.
    HomeSlotGlyph.Mail -> Icons.Filled.Email
    HomeSlotGlyph.Time -> Icons.Filled.DateRange
    HomeSlotGlyph.Groups -> Icons.Filled.Face
    HomeSlotGlyph.Check -> Icons.Filled.CheckCircle
    HomeSlotGlyph.Clock -> Icons.Filled.Schedule
    HomeSlotGlyph.Refresh -> Icons.Filled.Refresh
}

/**
 * One "Yours" row. [fernAvatarUrl] draws Fern's lead; [homeStrength] is the profile strength
 * shown beside Fern's call to action.
 */
@Composable
internal fun HomeSlotCard(
    row: HomeSlotRowModel,
    fernAvatarUrl: String,
    homeStrength: Int,
    onClick: () -> Unit,
) {
    // The whole card is one tap target; the call-to-action text is a label only, not a separate
    // button.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (row.tinted) {
                // Tinted rows take the primary container colour; all others sit on the surface
                // variant.
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lead is drawn at a fixed 44.dp, so rows line up whatever kind of lead they have.
            HomeSlotLeadContent(row.lead, fernAvatarUrl)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = row.eyebrow,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank subtitles are skipped rather than drawn as an empty line, for example a
                // co-host request without a host name.
                if (row.subtitle.isNotBlank()) {
                    Text(
                        text = row.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The call to action sits in its own end-aligned column, with the strength stacked
            // under it when present.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = row.ctaLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The percentage shows only beside Fern's lead and only from 1 to 99, so 0 and 100
                // stay hidden. For example, a strength of 45 reads "45%".
                if (row.lead == HomeSlotLead.Fern && homeStrength in 1..99) {
                    Text(
                        text = "$homeStrength%",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** The lead of a row: its glyph, one or more faces, the plan's picture or Fern. */
@Composable
private fun HomeSlotLeadContent(lead: HomeSlotLead, fernAvatarUrl: String) {
    // One 44.dp modifier is shared by every lead branch, so icons, faces, thumbnails and Fern all
    // take the same space.
    val size = Modifier.size(44.dp)
    when (lead) {
        is HomeSlotLead.Icon -> Box(size, contentAlignment = Alignment.Center) {
            // The glyph is centred in the 44.dp box in the primary colour.
            Icon(lead.glyph.icon(), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
        is HomeSlotLead.Face -> HomeSlotFace(lead.person, size)
        is HomeSlotLead.Faces -> Box(size, contentAlignment = Alignment.Center) {
            // Each face is shifted 8.dp further than the last, giving paddings of 0, 8 and 16.dp.
            // These 28.dp faces overlap in a centred stack, and a fourth face is never drawn.
            lead.people.take(3).forEachIndexed { index, person ->
                HomeSlotFace(person, Modifier.padding(start = (index * 8).dp).size(28.dp))
            }
        }
        is HomeSlotLead.PlanThumb -> if (lead.imageUrl.isNullOrBlank()) {
            // A plan without a usable image URL shows the calendar glyph in the same 44.dp box.
            Box(size, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.DateRange, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        } else {
            // Plan pictures keep 10.dp rounded corners, unlike faces, which are clipped to
            // circles.
            AsyncImage(
                model = lead.imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = size.clip(RoundedCornerShape(10.dp)),
            )
        }
        // A blank Fern URL is passed as null, leaving FernFace to choose what it draws without a
        // picture.
        HomeSlotLead.Fern -> FernFace(url = fernAvatarUrl.takeIf { it.isNotBlank() }, modifier = size)
    }
}

/** A person's picture, or the first letter of their name when there is none. */
@Composable
private fun HomeSlotFace(person: HomeSlotPerson, modifier: Modifier) {
    // A null or blank avatar URL falls back to the initial.
    if (!person.avatarUrl.isNullOrBlank()) {
        AsyncImage(
            model = person.avatarUrl,
            contentDescription = person.name,
            contentScale = ContentScale.Crop,
            modifier = modifier.clip(CircleShape),
        )
    } else {
        // The initial is the name's first character in upper case, so "ana" shows "A". An empty
        // name would leave the circle blank.
        Box(modifier.clip(CircleShape), contentAlignment = Alignment.Center) {
            Text(
                text = person.name.take(1).uppercase(),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
