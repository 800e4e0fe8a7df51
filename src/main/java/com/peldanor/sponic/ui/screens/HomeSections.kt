/*
 * The pieces HomeScreenContent stacks: the per-section load status with its retry, the events
 * rail (pages of three events with a star each), the host card fed by idea thumbnails, the profile
 * strength frame around the profile-slot question, the classic layout's welcome, messages, profile
 * and live-subtitles sections, and the small decisions behind them (which surface fills the
 * profile slot, whether the profile card is wanted or forced, whether acquisition cards hide their
 * strength encouragement).
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.AppMode
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostMvpProfileClient.HomeEvent
import com.peldanor.sponic.network.MessagingClient.ConversationSummary
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.ui.components.ProfileStrength
import com.peldanor.sponic.ui.components.ProfileStrengthVisual
import com.peldanor.sponic.ui.components.SponicaActionCard
import com.peldanor.sponic.ui.components.SponicaErrorRetry
import com.peldanor.sponic.ui.components.hasRenderableAcquisitionCard
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** The gap between Home sections in the rail layout. */
internal val HomeSectionGap: Dp = 24.dp

/** Letter spacing of Home's section headings. */
internal val HOME_HEADING_TRACKING: TextUnit = (-0.2).sp

/** Surfaces that may fill the profile slot when the server names none, in order of preference. */
private val PROFILE_SLOT_SURFACES = listOf("demographix", "social_targets", "activity_prefs")

// ---------------------------------------------------------------------------------------------
// Decisions
// ---------------------------------------------------------------------------------------------

/**
 * Whether the resume-interview card is wanted: the interview is not known to be done and the
 * profile is not complete yet.
 */
internal fun homeShowProfileCard(profileCompleteness: Int?, hasCompletedInterview: Boolean?): Boolean =
    hasCompletedInterview != true && !ProfileStrength.isComplete(ProfileStrength.normalize(profileCompleteness))

/**
 * The surface that fills the profile slot: the server's choice when it is among [surfaces];
 * otherwise, unless the server said it knows the slot (and left it empty), the first preferred
 * surface with a card to ask.
 */
internal fun homeProfileSlotSurface(
    slotSurfaceRaw: String?,
    surfaces: List<ProfileAcquisitionClient.SurfaceBlock>,
    profileSlotKnown: Boolean,
): String? {
    // Blank or whitespace-only server values count as no choice at all, so a name like "  " falls
    // through to the preference list instead of being looked up.
    val raw = slotSurfaceRaw?.trim()?.takeIf { it.isNotEmpty() }
    // A named surface wins outright, but it must be among the blocks received. If the server names
    // a surface absent from [surfaces], the slot stays empty (null) and the preference list is not
    // tried.
    if (raw != null) return raw.takeIf { name -> surfaces.any { it.surface == name } }
    // With no name given, a known slot means the server chose to leave it empty, so no local
    // default is picked.
    if (profileSlotKnown) return null
    // Walks "demographix", "social_targets", "activity_prefs" in that order and takes the first
    // one that has both a block and a renderable card. For example, if only "activity_prefs" has a
    // renderable card, the slot gets "activity_prefs"; if none do, the result is null.
    return PROFILE_SLOT_SURFACES.firstOrNull { name ->
        surfaces.any { it.surface == name && hasRenderableAcquisitionCard(it) }
    }
}

/** The profile section is forced on when no other section would show, so Home is never empty. */
internal fun homeForceProfileFallback(
    showWelcomeMessage: Boolean,
    showMessagesSlot: Boolean,
    showResumeInterview: Boolean,
    profileSlotConsumed: Boolean,
    showSocialTargets: Boolean,
    enableGatherings: Boolean,
    showActivitiesAcquisition: Boolean,
    enableTranslation: Boolean,
): Boolean = !(
    showWelcomeMessage || showMessagesSlot || showResumeInterview || profileSlotConsumed ||
        showSocialTargets || enableGatherings || showActivitiesAcquisition || enableTranslation
    )

/**
 * Acquisition cards hide their own strength encouragement when the profile area already paints
 * the strength bar, or when the profile is complete.
 */
internal fun homeSuppressAcquisitionStrength(profileAreaShown: Boolean, homeStrength: Int): Boolean =
    ProfileStrength.isComplete(homeStrength) ||
        (profileAreaShown && ProfileStrength.shouldShowProgress(homeStrength))

// ---------------------------------------------------------------------------------------------
// Section status
// ---------------------------------------------------------------------------------------------

/**
 * The load status of one Home section: a small spinner row until its first load, an error with a
 * retry after a failure, nothing once it has loaded. The calendar row words its error from
 * [HomeSectionLoadState.calendarErrorCopyKey].
 */
@Composable
internal fun HomeSectionStatus(
    title: String,
    section: HomeSectionLoadState<*>,
    copyStrings: Map<String, String>,
    onRetry: () -> Unit,
    calendar: Boolean = false,
) {
    // A failure is checked before loading, so a section that failed and is retrying still shows
    // its error and retry rather than the spinner.
    when {
        section.failed -> {
            val message = if (calendar) {
                // Only the calendar section takes its wording key from the section state itself;
                // every other section shares one generic key.
                copyText(copyStrings, section.calendarErrorCopyKey, fallback = "We couldn't load your calendar.")
            } else {
                // The section's title is substituted into the {section} placeholder, for example
                // "We couldn't load Events." when the title is "Events".
                copyText(
                    copyStrings,
                    "mobile.home.section.load_failed",
                    mapOf("section" to title),
                    "We couldn't load {section}.",
                )
            }
            // Retry is passed through a new lambda, so SponicaErrorRetry never holds [onRetry]
            // directly.
            SponicaErrorRetry(
                message,
                copyText(copyStrings, "mobile.common.try_again", fallback = "Try again"),
                { onRetry() },
            )
            // The gap is added only under an error; the loading row brings its own vertical
            // padding instead.
            Spacer(Modifier.height(SponicaSpacing.step3))
        }
        // Both flags must hold, so reloads after the first load draw nothing here. The section
        // keeps its current content and shows no spinner.
        section.showsInitialLoading && section.loading -> {
            // The spinner and its label sit on one row, with the 16.dp spinner vertically centred
            // against the small label text.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The stroke is thinned to 2.dp to match the 16.dp size; at that size the default
                // stroke would fill most of the ring.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                // The label fills {section} with the title, the same way as the error text.
                Text(
                    copyText(copyStrings, "mobile.home.section.loading", mapOf("section" to title), "Loading {section}…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        else -> Unit
    }
}

// ---------------------------------------------------------------------------------------------
// Events rail
// ---------------------------------------------------------------------------------------------

/** The rail's button label: "Next" before the last page, then "See more". */
@Composable
internal fun railPagerButtonLabel(pagerState: PagerState, chunks: Int, copyStrings: Map<String, String>) {
    // [chunks] must be the same page count the pager shows, otherwise the label switches on the
    // wrong page.
    Text(
        if (pagerState.currentPage < chunks - 1) {
            // The last index is chunks - 1. With 3 pages, pages 0 and 1 say "Next" and page 2 says
            // "See more". With 0 or 1 pages the test is always false, so the label is "See more"
            // from the start.
            copyText(copyStrings, "mobile.home.events.next", fallback = "Next")
        } else {
            // This label appears both on the final page and when there is at most one page.
            copyText(copyStrings, "mobile.home.events.see_more", fallback = "See more")
        },
    )
}

/** The rail's pages, three events each. */
@Composable
internal fun BoxWithConstraintsScope.railBoxContent(
    pagerState: PagerState,
    items: List<HomeEvent>,
    copyStrings: Map<String, String>,
    onOpenHomeEvent: (String) -> Unit,
    onToggleHomeEventFavorite: ((String, Boolean) -> Unit)?,
    onSeeMoreEvents: (() -> Unit)?,
) {
    // Events are cut into pages of three in list order. For example, 7 events become pages of 3, 3
    // and 1.
    val pages = items.chunked(3)
    // The pager's page count comes from [pagerState], not from [pages], so the caller's state must
    // be built with the matching chunk count.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // getOrNull guards a pager index past the last chunk: such a page draws an empty
            // column instead of throwing. [onSeeMoreEvents] is not used in this rail body.
            pages.getOrNull(page).orEmpty().forEach { event ->
                HomeEventRow(event, copyStrings, onOpenHomeEvent, onToggleHomeEventFavorite)
            }
        }
    }
}

/** One event on the rail: picture, title, time and place, and its star. */
@Composable
private fun HomeEventRow(
    event: HomeEvent,
    copyStrings: Map<String, String>,
    onOpenHomeEvent: (String) -> Unit,
    onToggleHomeEventFavorite: ((String, Boolean) -> Unit)?,
) {
    // A missing invitation id becomes an empty string. The row stays clickable with that value,
    // but the star is withheld further down.
    val id = event.invitation_id.orEmpty()
    // Only an explicit true counts as a favourite; null and false both draw the empty star.
    val favorite = event.is_favorite == true
    // The whole card opens the event, while the star's IconButton handles its own tap.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onOpenHomeEvent(id) },
        shape = RoundedCornerShape(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The smallest image is preferred: thumbnail first, then the card image, then the full
            // image. Null and blank URLs are skipped. With none left, no picture is drawn and the
            // text column takes the width.
            val image = listOf(event.image_thumb_url, event.image_card_url, event.image_url).firstOrNull { !it.isNullOrBlank() }
            if (image != null) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
                )
            }
            // The weight lets the text take whatever the picture and the star leave, so long
            // titles ellipsize instead of pushing the star off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    event.title.orEmpty(),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A fixed start and end wins; only when formatFixedEventWhen gives null is the
                // compact label of the time windows tried.
                val whenText = formatFixedEventWhen(event.event_starts_at, event.event_ends_at)
                    ?: compactWindowLabel(event.time_windows)
                // Time and place are joined with " · ". A blank place is dropped, and if both
                // parts are missing the string is empty and the line below is skipped.
                val line = listOfNotNull(whenText, event.place?.takeIf { it.isNotBlank() }).joinToString(" · ")
                if (line.isNotBlank()) {
                    // One line only, so a long place is cut with an ellipsis rather than wrapping
                    // under the title.
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The host line appears only for a non-blank name, which fills the {name}
                // placeholder.
                event.host_name?.takeIf { it.isNotBlank() }?.let { host ->
                    Text(
                        copyText(copyStrings, "mobile.home.events.host", mapOf("name" to host), "Hosted by {name}"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            // The star needs both a callback and a real id. Without an id there would be nothing
            // to address the toggle to.
            if (onToggleHomeEventFavorite != null && id.isNotEmpty()) {
                // The callback receives the wanted new state, the opposite of the current one. The
                // star's look changes only when the caller feeds back an updated is_favorite.
                IconButton(onClick = { onToggleHomeEventFavorite(id, !favorite) }) {
                    Icon(
                        if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = if (favorite) {
                            // The content description names the action a tap performs, so a
                            // starred event reads as "Remove from favorites".
                            copyText(copyStrings, "mobile.invitations.unfavorite", fallback = "Remove from favorites")
                        } else {
                            copyText(copyStrings, "mobile.invitations.favorite", fallback = "Add to favorites")
                        },
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Host card and profile strength frame
// ---------------------------------------------------------------------------------------------

/**
 * The "host something" card. With a draft it offers to continue it ([hostLabel] is its title);
 * otherwise it shows up to three idea thumbnails and offers to host from an idea. When Fern leads
 * the slots, the card says so in its line.
 */
@Composable
internal fun HomeHostCard(
    copyStrings: Map<String, String>,
    languageCode: String,
    hostIdeas: List<HomeIdeaPreview>,
    slotsFernLeads: Boolean,
    hostLabel: String?,
    hasDraft: Boolean,
    onClick: () -> Unit,
) {
    // A draft with a label gets the named wording. A draft with a null label falls back to the
    // generic "continue" title, and without a draft the label is ignored.
    val title = when {
        hasDraft && hostLabel != null ->
            copyText(copyStrings, "mobile.home.host.continue_named", mapOf("title" to hostLabel), "Continue “{title}”")
        hasDraft -> copyText(copyStrings, "mobile.home.host.continue", fallback = "Continue your draft")
        else -> copyText(copyStrings, "mobile.home.host.title", fallback = "Host something")
    }
    // The line is chosen in priority order: draft, then [slotsFernLeads], then whether ideas
    // exist, then the empty wording. A draft therefore hides the Fern line even when
    // [slotsFernLeads] is true.
    val line = when {
        hasDraft -> copyText(copyStrings, "mobile.home.host.draft_line", fallback = "Your invitation is waiting to be finished.")
        // The Fern line beats the ideas line, yet the thumbnails below still render whenever ideas
        // exist, so both can show together.
        slotsFernLeads -> copyText(
            copyStrings,
            "mobile.home.host.fern_line",
            fallback = "After your chat with Fern, ideas here get more personal.",
        )
        // This wording is reached only with no draft and no Fern lead; the thumbnails row below
        // uses the same isNotEmpty test.
        hostIdeas.isNotEmpty() -> copyText(copyStrings, "mobile.home.host.ideas_line", fallback = "Start from one of Fern's ideas.")
        else -> copyText(copyStrings, "mobile.home.host.empty_line", fallback = "Invite people to something you'd enjoy.")
    }
    // The whole card is one tap target; the thumbnails have no clicks of their own.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The thumbnails depend only on [hostIdeas], not on [hasDraft], so a draft card can
            // still show idea pictures under its draft line.
            if (hostIdeas.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // At most three thumbnails are drawn; any further ideas are ignored here.
                    hostIdeas.take(3).forEach { preview ->
                        AsyncImage(
                            model = preview.imageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Frames the profile-slot question with the member's profile strength. The frame opens the
 * profile only when [onOpenProfile] is given.
 */
@Composable
internal fun HomeProfileStrengthFrame(
    homeStrength: Int,
    userPhoto: String?,
    userName: String,
    copyStrings: Map<String, String>,
    onOpenProfile: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card becomes clickable only when [onOpenProfile] is non-null, so without it taps fall
    // through to [content].
    Card(
        modifier = Modifier.fillMaxWidth().let { if (onOpenProfile != null) it.clickable(onClick = onOpenProfile) else it },
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // No photo URL, or a blank one, leaves out the avatar entirely; the title then
                // starts the row.
                if (!userPhoto.isNullOrBlank()) {
                    // A corner radius of 18.dp on a 36.dp square gives a circle, and [userName]
                    // serves as the avatar's description.
                    AsyncImage(
                        model = userPhoto,
                        contentDescription = userName,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(18.dp)),
                    )
                }
                Text(
                    copyText(copyStrings, "mobile.home.profile_strength.title", fallback = "Your profile"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The bar is gated by ProfileStrength.shouldShowProgress, so some strengths draw only
            // the header and [content].
            if (ProfileStrength.shouldShowProgress(homeStrength)) {
                // The value text is the raw number with a percent sign, for example 45 gives
                // "45%". ProfileStrength.pickCue chooses among the three worded cues from the same
                // strength.
                ProfileStrengthVisual(
                    percent = homeStrength,
                    label = copyText(copyStrings, "mobile.profile.strength.label", fallback = "Profile strength"),
                    valueText = "$homeStrength%",
                    cueText = ProfileStrength.pickCue(
                        homeStrength,
                        copyText(copyStrings, "mobile.profile.strength.cue_low", fallback = "A few answers go a long way."),
                        copyText(copyStrings, "mobile.profile.strength.cue_mid", fallback = "Fern is getting to know you."),
                        copyText(copyStrings, "mobile.profile.strength.cue_high", fallback = "Almost there."),
                    ),
                )
            }
            // The slot question comes last, under the header and any strength bar, inside the same
            // card.
            content()
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Classic layout sections
// ---------------------------------------------------------------------------------------------

/** The welcome message with its dismiss button. */
@Composable
internal fun welcomeMessageCard(copyStrings: Map<String, String>, message: String, onDismiss: () -> Unit) {
    // The message card has no click of its own; only the close button acts.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        // Top alignment keeps the close button level with the first line when the message wraps
        // onto several lines.
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
            // The weight gives the text all width except the button's, so long messages wrap
            // instead of squeezing the button out.
            Text(message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = onDismiss) {
                // Dismissal is left wholly to [onDismiss]; this card keeps no hidden state and
                // will show again if the caller still passes it.
                Icon(Icons.Filled.Close, contentDescription = copyText(copyStrings, "mobile.dismiss", fallback = "Dismiss"))
            }
        }
    }
}

/** Unread conversations (up to three) and a link to all messages. */
@Composable
internal fun messagesCard(
    previews: List<ConversationSummary>,
    copyStrings: Map<String, String>,
    unreadCount: Int,
    onMessagesClick: () -> Unit,
    onPreviewClick: (ConversationSummary) -> Unit,
) {
    // Every preview passed in is drawn; any cap on how many appear has to be applied by the
    // caller.
    previews.forEach { preview ->
        SponicaActionCard(
            icon = Icons.Filled.Email,
            title = preview.title?.takeIf { it.isNotBlank() } ?: preview.other.name,
            description = preview.last_message?.body.orEmpty(),
            avatarName = preview.other.name.takeIf { it.isNotBlank() },
            avatarUrl = preview.other.avatar_url,
            descriptionMaxLines = 2,
            highlighted = true,
            onClick = { onPreviewClick(preview) },
        )
        // A 10.dp gap follows every preview, the last one included, which spaces it from the
        // messages button.
        Spacer(Modifier.height(10.dp))
    }
    // [unreadCount] fills {count} as given, so 0 reads "0 unread — open messages".
    TextButton(onClick = onMessagesClick) {
        Text(
            copyText(copyStrings, "mobile.home.messages.unread", mapOf("count" to unreadCount.toString()), "{count} unread — open messages"),
        )
    }
}

/**
 * The classic profile section: the interview card (when [renderProfileCard]) with its strength,
 * then the profile-slot question.
 */
@Composable
internal fun ColumnScope.profileSectionContent(
    renderProfileCard: Boolean,
    interviewStrengthPct: Int?,
    interviewShowsStrength: Boolean,
    copyStrings: Map<String, String>,
    forceProfileFallback: Boolean,
    showResumeInterview: Boolean,
    userPromptText: String,
    profileCompletionSegments: List<ProfileReflectionSegmentWire>,
    interviewStarted: Boolean,
    onVoiceHostClick: () -> Unit,
    block: ProfileAcquisitionClient.SurfaceBlock?,
    fernAvatarUrl: MutableState<String>,
    acquisitionCompletedSurfaces: Set<String>,
    savingSurface: String?,
    onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String) -> Unit,
    onAcquisitionDefer: (String, String) -> Unit,
    onAcquisitionTalkToFern: (String, String) -> Unit,
    suppressEncouragement: Boolean,
    onAcquisitionShown: (String) -> Unit,
    onAddCustomInterest: suspend (String) -> String,
) {
    // The card and the question below are independent. Either can show alone, and with both off
    // the section draws nothing.
    if (renderProfileCard) {
        // Started and shown reads "Continue". Shown but not started reads "Start". When
        // [showResumeInterview] is false, [interviewStarted] is not consulted and the card invites
        // more detail.
        val title = when {
            showResumeInterview && interviewStarted ->
                copyText(copyStrings, "mobile.home.profile_interview.resume", fallback = "Continue your chat with Fern")
            showResumeInterview ->
                copyText(copyStrings, "mobile.home.profile_interview.start", fallback = "Start your chat with Fern")
            else -> copyText(copyStrings, "mobile.home.profile_interview.more", fallback = "Tell Fern more about you")
        }
        // The description tries the user prompt first, then the reflection segments joined with no
        // separator, then fixed wording. The wording depends on [forceProfileFallback], so a Home
        // showing only this section gets its own text.
        val description = userPromptText.takeIf { it.isNotBlank() }
            ?: profileCompletionSegments.joinToString("") { it.text }.takeIf { it.isNotBlank() }
            ?: if (forceProfileFallback) {
                copyText(copyStrings, "mobile.home.profile_interview.fallback", fallback = "Fern finds better plans the more it knows you.")
            } else {
                copyText(copyStrings, "mobile.home.profile_interview.body", fallback = "A short voice chat helps Fern find people and plans for you.")
            }
        // The card's tap always goes to [onVoiceHostClick], whichever title was picked.
        SponicaActionCard(
            icon = Icons.Filled.Mic,
            title = title,
            description = description,
            avatarUrl = fernAvatarUrl.value.takeIf { it.isNotBlank() },
            supportingContent = if (interviewShowsStrength && interviewStrengthPct != null) {
                {
                    // The interview bar passes an empty cue, unlike the strength frame, which
                    // picks a worded cue.
                    ProfileStrengthVisual(
                        percent = interviewStrengthPct,
                        label = copyText(copyStrings, "mobile.profile.strength.label", fallback = "Profile strength"),
                        valueText = "$interviewStrengthPct%",
                        cueText = "",
                    )
                }
            } else {
                // With [interviewShowsStrength] false or no percentage, the card gets no
                // supporting content at all.
                null
            },
            onClick = onVoiceHostClick,
        )
    }
    // A null block means the profile slot has nothing to ask, so only the card, if any, appears.
    if (block != null) {
        // The gap is added only when the card sits above; on its own the question starts flush.
        if (renderProfileCard) Spacer(Modifier.height(10.dp))
        // All acquisition callbacks pass through unchanged; [suppressEncouragement] lets the
        // question hide its own strength prompt when a bar is already on screen.
        profileAcquisitionContent(
            block = block,
            acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
            savingSurface = savingSurface,
            copyStrings = copyStrings,
            onAcquisitionAnswer = onAcquisitionAnswer,
            onAcquisitionDecline = onAcquisitionDecline,
            onAcquisitionDefer = onAcquisitionDefer,
            onAcquisitionTalkToFern = onAcquisitionTalkToFern,
            suppressEncouragement = suppressEncouragement,
            onAcquisitionShown = onAcquisitionShown,
            onAddCustomInterest = onAddCustomInterest,
            fernAvatarUrl = fernAvatarUrl,
        )
    }
}

/** The live subtitles entry: one card that switches the app into subtitles mode. */
@Composable
internal fun liveSubtitlesContent(
    copyStrings: Map<String, String>,
    translationActive: Boolean,
    onModeSelected: (AppMode) -> Unit,
) {
    // A tap always asks for subtitles mode, even when [translationActive] is already true; only
    // the wording and highlight change.
    SponicaActionCard(
        icon = Icons.Filled.Subtitles,
        title = copyText(copyStrings, "mobile.home.live_subtitles.title", fallback = "Live subtitles"),
        description = if (translationActive) {
            // The active wording replaces the pitch while subtitles run, and highlighted reuses
            // the same flag.
            copyText(copyStrings, "mobile.home.live_subtitles.active", fallback = "Subtitles are running.")
        } else {
            copyText(copyStrings, "mobile.home.live_subtitles.body", fallback = "See what people around you say, as text.")
        },
        highlighted = translationActive,
        onClick = { onModeSelected(AppMode.SUBTITLES) },
    )
}
