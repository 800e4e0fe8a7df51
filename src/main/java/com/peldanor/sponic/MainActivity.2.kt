/*
 * Translates between the app's navigation destinations and their text forms. Incoming intents,
 * share links and magic-link return paths become `AppRoute` or `Screen` values. Screens are
 * encoded into launch-route strings, so the last view can be restored, and decoded back; each
 * restore path forces any auto-start flag off. Routes map onto screens, which are then gated by
 * brand. Screens also yield analytics names, public share URLs and a sanitized context string. A
 * route chosen while signed out is kept in `SharedPreferences` in a URL-encoded format, which
 * `writePendingSignedOutRoute` writes and `readPendingSignedOutRoute` must parse back.
 */
package com.peldanor.sponic

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.peldanor.sponic.model.AppMode
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.AppRoutes
import com.peldanor.sponic.model.LastViewStore
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.push.PushIntentExtras
import com.peldanor.sponic.ui.screens.EventFeedbackTarget
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.min

private const val DEFAULT_WELCOME_MESSAGE = "Welcome to Acme Commons, where our goal is to provide you with social and wellness experiences enhanced by technology. To do this, we need to get to know you a little better. The interview covers topics related to your background, your interests, your preferences, and your goals. You can choose not to answer anything you don't want to. Keep in mind, you will always have access to everything we store and control over what is used and what is saved."
private const val KEY_DEBUG_MODE = "debug_mode"
private const val KEY_HAS_AUTHENTICATED_BEFORE = "has_authenticated_before"
private const val KEY_INTERVIEW_LANGUAGE = "interview_lang"
private const val KEY_PROFILE_COMPLETENESS = "profile_completeness"
private const val KEY_REMOTE_DIAGNOSTICS = "remote_diagnostics_enabled"
private const val KEY_SHOW_INTERVIEW_PROMPT = "debug_show_interview_prompt"
private const val KEY_SIGNUP_COMPLETED_SUBJECTS = "signup_completed_subjects"
private const val KEY_WELCOME_MESSAGE_DISMISSED = "welcome_message_dismissed"
private const val LAST_LOGIN_METHOD_EMAIL_OTP = "email_otp"
private const val LAST_LOGIN_METHOD_GOOGLE = "google"
private const val LAST_LOGIN_METHOD_KEY = "spotka.lastLoginMethod"
private const val LAST_LOGIN_METHOD_PASSWORD = "password"
private const val LOGIN_HISTORY_PREFS = "login_history"
private const val MENU_DISMISS_SETTLE_MS = 180L
/**
 * Preference key shared by `writePendingSignedOutRoute` and `readPendingSignedOutRoute`. Changing
 * it makes any route stored under the old key unreadable.
 */
private const val PENDING_SIGNED_OUT_ROUTE_KEY = "pending_signed_out_route_v1"
private const val TEST_SESSION_EXTRA = "sg_test_refresh_token"

/**
 * Builds a feedback target only from a push tap whose target is `event_feedback`. Any other
 * intent, or a missing intent, yields null.
 */
internal fun eventFeedbackTargetFromIntent(intent: Intent?): EventFeedbackTarget? {
    if (intent == null) return null
    if (PushIntentExtras.target(intent) != "event_feedback") return null
    val sourceTable = PushIntentExtras.sourceTable(intent)
    // A missing source table is accepted and defaults to `dinner_events` below. A present but
    // unrecognised table rejects the whole intent.
    if (sourceTable != null && sourceTable != "dinner_events" && sourceTable != "spotka_encounters") {
        return null
    }

    // The id comes from the first non-null of sourceId, eventId and gatheringId. If all are null,
    // the elvis `return null` exits the function, so a target is never built without an id.
    // Example: table absent, sourceId null, eventId "e1" gives ("dinner_events", "e1").
    return EventFeedbackTarget(
        sourceTable = sourceTable ?: "dinner_events",
        sourceId = PushIntentExtras.sourceId(intent)
            ?: PushIntentExtras.eventId(intent)
            ?: PushIntentExtras.gatheringId(intent)
            ?: return null
    )
}

/**
 * Turns home-feed events into at most three `Match` rows for seeding. Only events with a non-blank
 * invitation id and title qualify, kept in list order. A missing capacity becomes 2 guests, and a
 * null favourite flag becomes false. `match_reason` fills both `description` (empty string when
 * null) and the nullable `reason`; the images go to the `hero_image_*` fields.
 */
internal fun buildHomeEventsForByOthersSeed(
    homeEvents: List<HostMvpProfileClient.HomeEvent>
): List<SpotkaInvitationsClient.Match> {
    // The sequence is lazy, so filtering and mapping stop as soon as three qualifying events have
    // been taken.
    return homeEvents
        .asSequence()
        .filter { it.invitation_id.isNullOrBlank().not() && it.title.isNullOrBlank().not() }
        .take(3)
        .map { event ->
            SpotkaInvitationsClient.Match(
                invitation_id = event.invitation_id.orEmpty(),
                title = event.title.orEmpty(),
                description = event.match_reason.orEmpty(),
                hero_image_url = event.image_url,
                hero_image_card_url = event.image_card_url,
                hero_image_thumb_url = event.image_thumb_url,
                event_starts_at = event.event_starts_at,
                capacity = event.capacity ?: 2,
                is_favorite = event.is_favorite == true,
                reason = event.match_reason
            )
        }
        .toList()
}

/**
 * Returns true when an incoming [Intent] expresses deliberate user
 * intent to open a specific destination — a notification tap (carries
 * a `PushIntentExtras` target), an `ACTION_VIEW` of a public invitation
 * link or of a recognizable app / site URL (any URL that matches
 * [AppRoutes.parse]), or a non-blank `sg_action` extra.
 */
internal fun intentIsIntentionalLaunchRoute(intent: Intent?): Boolean {
    if (intent == null) return false
    // For `ACTION_VIEW` the public-invitation parser runs first, then the generic
    // `AppRoutes.parse` on the full URI string. Either match makes the launch intentional.
    if (intent.action == android.content.Intent.ACTION_VIEW && intent.data != null) {
        val uri = intent.data ?: return false
        if (publicInvitationAppRoute(uri) != null) return true
        val incoming = uri.toString()
        if (com.peldanor.sponic.model.AppRoutes.parse(incoming) != null) return true
    }
    // A push target counts whatever the intent action is, so a notification tap wins even when
    // there is no URI.
    if (PushIntentExtras.target(intent) != null) return true
    val sgAction = intent.getStringExtra("sg_action")
    if (sgAction != null && sgAction.isNotBlank()) return true
    return false
}

/**
 * Encode a top-level [Screen] into a launch route string.
 * Returns `null` for the auth screen, which is never restored; the
 * first-run payoff (`OnboardingPayoff`) is stored as Home so it never
 * replays on subsequent launches.
 */
internal fun encodeLaunchRoute(screen: Screen): String? = when (screen) {
    is Screen.Login -> null
    is Screen.OnboardingPayoff -> LastViewStore.encode("home")
    is Screen.Home -> LastViewStore.encode("home")
    is Screen.Active -> LastViewStore.encode(
        "active",
        mapOf("mode" to screen.mode.name)
    )
    is Screen.Recordings -> LastViewStore.encode("recordings")
    is Screen.Media -> LastViewStore.encode("media")
    is Screen.Invitations -> LastViewStore.encode(
        "invitations",
        mapOf("tab" to screen.initialTab.toString())
    )
    is Screen.Calendar -> LastViewStore.encode(
        "calendar",
        screen.eventId?.takeIf { it.isNotBlank() }?.let { mapOf("eventId" to it) } ?: emptyMap()
    )
    is Screen.Library -> LastViewStore.encode("library")
    is Screen.Music -> LastViewStore.encode("music")
    is Screen.Settings -> LastViewStore.encode("settings")
    is Screen.Profile -> LastViewStore.encode("profile")
    is Screen.ReportBug -> LastViewStore.encode("report_bug")
    is Screen.FeatureRequest -> LastViewStore.encode("feature_request")
    is Screen.TranslationHistory -> LastViewStore.encode("translation_history")
    is Screen.PreInterview -> LastViewStore.encode(
        "pre_interview",
        mapOf("nextMode" to screen.nextMode)
    )
    is Screen.VoiceHost -> LastViewStore.encode(
        "voice_host",
        buildMap<String, String> {
            // `mode` and `interviewType` are always written. Blank room or label values are left
            // out, so `decodeLaunchRoute` reads them back as null.
            put("mode", screen.mode)
            screen.room?.takeIf { it.isNotBlank() }?.let { put("room", it) }
            screen.gatheringLabel?.takeIf { it.isNotBlank() }?.let { put("gatheringLabel", it) }
            put("interviewType", screen.interviewType)
            // Never restore with autoStart=true.
            put("autoStart", "false")
        }
    )
    is Screen.TextInterview -> LastViewStore.encode(
        "text_interview",
        mapOf("interviewType" to screen.interviewType)
    )
    is Screen.InvitationAssist -> LastViewStore.encode(
        "invitation_assist",
        buildMap<String, String> {
            // `invitationId` is written even when blank. `decodeLaunchRoute` then drops the whole
            // route, because it requires a non-blank id.
            put("invitationId", screen.invitationId)
            screen.invitationTitle
                ?.takeIf { it.isNotBlank() }
                ?.let { put("invitationTitle", it) }
            put("intent", screen.intent)
        }
    )
    is Screen.LobbyList -> LastViewStore.encode("lobby_list")
    is Screen.Transcript -> LastViewStore.encode("transcript")
    is Screen.ConSimVoice -> LastViewStore.encode(
        "consim",
        buildMap<String, String> {
            // Only a non-blank persona slug is stored, and a missing one decodes to null.
            screen.personaSlug?.takeIf { it.isNotBlank() }?.let { put("personaSlug", it) }
            // Re-enter the room, but leave starting a session to the user.
            put("autoStart", "false")
        }
    )
    is Screen.Conversations -> LastViewStore.encode("messages")
    is Screen.MessageThread -> LastViewStore.encode(
        "messages_thread",
        buildMap<String, String> {
            // Only `kind` is written unconditionally. Every optional field is skipped when blank,
            // which mirrors the `takeIf` checks on decode.
            screen.conversationId?.takeIf { it.isNotBlank() }?.let { put("conversationId", it) }
            put("kind", screen.kind)
            screen.recipientAppUserId?.takeIf { it.isNotBlank() }?.let { put("recipientAppUserId", it) }
            screen.title?.takeIf { it.isNotBlank() }?.let { put("title", it) }
            screen.eventSource?.takeIf { it.isNotBlank() }?.let { put("eventSource", it) }
            screen.eventId?.takeIf { it.isNotBlank() }?.let { put("eventId", it) }
        }
    )
}

/**
 * Inverse of `encodeLaunchRoute`. It also accepts alias keys ("ideas", "invitation-assist",
 * "event", "interview", "messages-thread") that the encoder never writes. It returns null for an
 * undecodable string, an unknown key, or a route missing its required parameter. It never yields
 * Login or OnboardingPayoff, because neither is encoded under its own key.
 */
internal fun decodeLaunchRoute(encoded: String?): Screen? {
    val (key, params) = LastViewStore.decode(encoded) ?: return null
    return when (key) {
        "home" -> Screen.Home
        "invitations",
        "ideas" -> {
            // "ideas" always opens tab 2 and ignores params. Otherwise the stored tab is parsed
            // and clamped: "5" gives 2, "-1" gives 0, and "x" or a missing value gives 0.
            val tab = if (key == "ideas") 2 else params["tab"]?.toIntOrNull()?.coerceIn(0, 2) ?: 0
            Screen.Invitations(initialTab = tab)
        }
        "invitation-assist", "invitation_assist" ->
            params["invitationId"]?.takeIf { it.isNotBlank() }?.let { invitationId ->
                Screen.InvitationAssist(
                    invitationId = invitationId,
                    invitationTitle = params["invitationTitle"]?.takeIf { it.isNotBlank() },
                    intent = params["intent"] ?: "discuss"
                )
            }
        "calendar" -> Screen.Calendar(params["eventId"]?.takeIf { it.isNotBlank() })
        "event" -> params["eventId"]?.takeIf { it.isNotBlank() }?.let { Screen.Calendar(it) }
        "profile" -> Screen.Profile
        "settings" -> Screen.Settings
        "library" -> Screen.Library
        "music" -> Screen.Music
        "media" -> Screen.Media
        "recordings" -> Screen.Recordings
        "report_bug" -> Screen.ReportBug
        "feature_request" -> Screen.FeatureRequest
        "transcript" -> Screen.Transcript
        "translation_history" -> Screen.TranslationHistory
        "active" -> {
            // `valueOf` needs the exact enum constant name, matching what the encoder writes from
            // `mode.name`. Its exception for an unknown name is caught, and the whole route then
            // decodes to null.
            val mode = params["mode"]?.let { runCatching { AppMode.valueOf(it) }.getOrNull() }
            mode?.let { Screen.Active(it) }
        }
        "pre_interview" -> Screen.PreInterview(nextMode = params["nextMode"] ?: "voice")
        "voice_host",
        "interview" -> Screen.VoiceHost(
            mode = params["mode"] ?: "interview",
            room = params["room"]?.takeIf { it.isNotBlank() },
            gatheringLabel = params["gatheringLabel"]?.takeIf { it.isNotBlank() },
            autoStart = false,
            interviewType = params["interviewType"] ?: "basic_profile"
        )
        "text_interview" -> Screen.TextInterview(
            interviewType = params["interviewType"] ?: "basic_profile"
        )
        "lobby_list" -> Screen.LobbyList
        "consim" -> {
            // autoStart is ignored here: a restored room is always paused.
            Screen.ConSimVoice(
                personaSlug = params["personaSlug"]?.takeIf { it.isNotBlank() },
                autoStart = false
            )
        }
        "messages" -> Screen.Conversations
        "messages-thread",
        "messages_thread" -> {
            // A blank id becomes null. The nullable `equals` checks below are then false, so a
            // null id falls to the generic thread branch with no conversation id.
            val rawConvId = params["conversationId"]?.takeIf { it.isNotBlank() }
            when {
                rawConvId.equals("new", ignoreCase = true) -> {
                    // A persisted "new" row is the virtual compose card;
                    // land on the Conversations list instead.
                    Screen.Conversations
                }
                rawConvId.equals("fern", ignoreCase = true) -> {
                    // Persistent virtual thread.
                    Screen.MessageThread(conversationId = null, kind = "fern", title = "Fern")
                }
                else -> Screen.MessageThread(
                    conversationId = rawConvId,
                    kind = params["kind"] ?: "member",
                    recipientAppUserId = params["recipientAppUserId"]?.takeIf { it.isNotBlank() },
                    title = params["title"]?.takeIf { it.isNotBlank() },
                    eventSource = params["eventSource"]?.takeIf { it.isNotBlank() },
                    eventId = params["eventId"]?.takeIf { it.isNotBlank() }
                )
            }
        }
        else -> null
    }
}

/**
 * Maps a route tab name to the events workspace index after trimming and lowercasing, so " Mine "
 * gives 0. "ideas" or "2" gives 2. Null, "others" and anything unrecognised give 1.
 */
internal fun eventsWorkspaceTab(routeTab: String?): Int =
    when (routeTab?.trim()?.lowercase(java.util.Locale.ROOT)) {
        "yours", "mine", "0" -> 0
        "ideas", "2" -> 2
        else -> 1
    }

/**
 * Only "past" or "1" select the past tab (1). Every other value, including null, selects upcoming
 * (0).
 */
private fun calendarWorkspaceTab(routeTab: String?): Int =
    when (routeTab?.trim()?.lowercase(java.util.Locale.ROOT)) {
        "past", "1" -> 1
        else -> 0
    }

/**
 * A non-blank server tab always wins and is resolved through `eventsWorkspaceTab`. Otherwise the
 * push type decides: host-facing types open tab 0, and all others open tab 1.
 */
fun invitationPushTab(serverTab: String?, typeKey: String?): Int =
    when {
        !serverTab.isNullOrBlank() -> eventsWorkspaceTab(serverTab)
        // The type key is lowercased before the lookup, so "COHOST_INVITED" matches and gives 0. A
        // null key is not in the set and gives 1.
        typeKey?.trim()?.lowercase(java.util.Locale.ROOT) in HOST_FACING_INVITATION_PUSH_TYPES -> 0
        else -> 1
    }

/**
 * Entries must stay lowercase, because `invitationPushTab` lowercases the key before checking
 * membership.
 */
private val HOST_FACING_INVITATION_PUSH_TYPES = setOf(
    "invitation_interest",
    "invitation_proposal",
    "invitation_guest_withdrew",
    "invitation_guest_declined",
    "invitation_attendance_due",
    "invitation_proposal_reminder",
    // Host-actionable invitation activity: these alerts deep-link
    // into My Invitations (tab 0).
    "member_invite_responded",
    "cohost_responded",
    "cohost_invited",
    "event_question"
)

/**
 * Host used for the short `/i/` and `/p/` links, as the base for `emailAuthReturnRoute` and as the
 * origin of every URL built by `productUrl`.
 */
private const val PUBLIC_INVITE_SHORT_LINK_HOST = "shortlink.example"

/**
 * Accepted by `matches`, which needs the whole string to fit. Two forms pass: a hyphenated hex
 * UUID, or a lowercase slug of up to 70 characters, then a hyphen, then a 4–24 character token.
 * Example: "abcd-1234" passes as slug "abcd" plus token "1234".
 */
private val GENERIC_PUBLIC_INVITE_REF = Regex(
    "(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|[a-z0-9][a-z0-9-]{0,69}-[A-Za-z0-9_-]{4,24})"
)

/**
 * A lowercase hyphen-separated slug, then a hyphen, then exactly six ASCII letters or digits.
 * Example: "spring-picnic-Q7x9Z2" matches, but "picnic-Q7x9" does not.
 */
private val PERSONAL_PUBLIC_INVITE_REF = Regex("[a-z0-9]+(?:-[a-z0-9]+)*-[A-Za-z0-9]{6}")

/**
 * Compared against a host that has already been lowercased, so entries must be lowercase.
 */
private val VERIFIED_APP_LINK_HOSTS = setOf(
    "shortlink.example",
    "club.example",
    "company.example",
    "www.company.example"
)

/**
 * Parses a public invitation share link into a `shared-invitation`
 * route. Only HTTPS links on a verified App Link host are accepted:
 * either `/app/events/{id}?shareKind=...&shareRef=...` or the short
 * `/i/{ref}` and `/p/{ref}` forms on the short-link host. Anything
 * else yields `null`.
 */
internal fun publicInvitationAppRoute(uri: Uri): AppRoute? {
    // Case-insensitive scheme check. A URI with no scheme also fails, because `equals` on a null
    // receiver returns false.
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    val host = uri.host?.lowercase(java.util.Locale.ROOT).orEmpty()
    if (host !in VERIFIED_APP_LINK_HOSTS) return null
    val segments = uri.pathSegments

    // The long form is accepted on any verified host. The path id must look like a generic
    // reference even for personal shares, while the `shareRef` query value is checked against the
    // pattern for its kind.
    if (segments.size == 3 && segments[0] == "app" && segments[1] == "events") {
        val privateRef = segments[2]
        if (!GENERIC_PUBLIC_INVITE_REF.matches(privateRef)) return null
        // `shareKind` must be exactly "generic" or "personal", compared case-sensitively. Any
        // other value rejects the link.
        val kind = uri.getQueryParameter("shareKind")
            ?.takeIf { it == "generic" || it == "personal" }
            ?: return null
        val ref = uri.getQueryParameter("shareRef")?.takeIf { it.isNotBlank() } ?: return null
        // Example: shareKind=personal with shareRef "spring-picnic-Q7x9Z2" is checked against the
        // personal pattern and produces a `shared-invitation` route with kind personal.
        val refPattern = if (kind == "personal") PERSONAL_PUBLIC_INVITE_REF else GENERIC_PUBLIC_INVITE_REF
        return if (refPattern.matches(ref)) {
            AppRoute("shared-invitation", mapOf("kind" to kind, "ref" to ref))
        } else {
            null
        }
    }

    // Short links need exactly two segments and are accepted only on the short-link host. For
    // example, "/p/spring-picnic-Q7x9Z2" passes, but "/i/x/y" does not.
    if (segments.size != 2) return null
    if (host != PUBLIC_INVITE_SHORT_LINK_HOST) return null
    val kind = when (segments[0]) {
        "i" -> "generic"
        "p" -> "personal"
        else -> return null
    }
    val ref = segments[1]
    val refPattern = if (kind == "personal") PERSONAL_PUBLIC_INVITE_REF else GENERIC_PUBLIC_INVITE_REF
    if (!refPattern.matches(ref)) return null
    return AppRoute("shared-invitation", mapOf("kind" to kind, "ref" to ref))
}

internal fun emailAuthReturnRoute(returnTo: String): AppRoute? {
    // Preserve only app-owned, same-origin paths from magic-link
    // callbacks. The guard is before Uri.parse so absolute or
    // scheme-bearing values are rejected outright.
    if (!returnTo.startsWith("/") || returnTo.startsWith("//")) return null
    // The path is grafted onto the short-link host, so `/i/`, `/p/` and
    // `/app/events/...?shareKind=...` return paths reuse the share-link parser, including any
    // query string. When that yields null, the raw path goes to `AppRoutes.parse`. Example:
    // "/i/abcd-1234" becomes a generic shared-invitation route.
    return publicInvitationAppRoute(Uri.parse("https://$PUBLIC_INVITE_SHORT_LINK_HOST$returnTo"))
        ?: com.peldanor.sponic.model.AppRoutes.parse(returnTo)
}

/**
 * Maps a canonical app route onto the existing Screen stack. Keys
 * match those returned by [com.peldanor.sponic.model.AppRoutes.parse].
 */
internal fun AppRoute.toScreen(): Screen? = when (key) {
    "transcript" -> Screen.Transcript

    // The route carries the invitation refs and the launch intent.
    "invitation-assist" -> {
        // Only the presence of `invitationId` is required. The title passes through exactly as
        // carried by the route, blank or not.
        val id = params["invitationId"]
        if (id != null) {
            Screen.InvitationAssist(
                invitationId = id,
                invitationTitle = params["invitationTitle"],
                intent = params["intent"] ?: "discuss"
            )
        } else null
    }

    // Opens the feature-idea form.
    "feature-request" -> Screen.FeatureRequest

    "home" -> Screen.Home
    "music" -> Screen.Music
    "invitations" -> Screen.Invitations(initialTab = eventsWorkspaceTab(params["tab"]))
    // An invite link without a token maps to no destination.
    "invite" -> params["token"]?.takeIf { it.isNotBlank() }?.let {
        // The token focuses one invitation. Other `Invitations` fields keep their defaults.
        Screen.Invitations(externalInviteToken = it)
    }
    "ideas" -> {
        // Blank filters are turned into null so that they are not applied. The Ideas tab (2)
        // always opens, even when every filter is missing.
        val query = params["q"]?.takeIf { it.isNotBlank() }
        val tags = params["tags"]?.takeIf { it.isNotBlank() }
        val cost = params["cost"]?.takeIf { it.isNotBlank() }
        val fallbackIdea = params["idea"]?.takeIf { it.isNotBlank() }
        Screen.Invitations(
            initialTab = 2,
            ideasQuery = query,
            ideasTags = tags,
            ideasCost = cost,
            ideaId = fallbackIdea
        )
    }
    "event" -> params["eventId"]?.let { Screen.Calendar(it) }
    "calendar" -> Screen.Calendar(
        initialTab = calendarWorkspaceTab(params["tab"])
    )
    "library" -> Screen.Library
    "agent-onboarding" -> Screen.PreInterview(entryPoint = com.peldanor.sponic.ui.screens.AGENT_ONBOARDING_ENTRY_POINT)
    "invitation" -> params["invitationId"]?.takeIf { it.isNotBlank() }?.let { id ->
        if (id.equals("mine", ignoreCase = true) || id.equals("yours", ignoreCase = true)) {
            // "mine" and "yours" are tab names rather than event ids, so they open the My tab (0)
            // with no full-screen event.
            Screen.Invitations(initialTab = eventsWorkspaceTab("mine"))
        } else {
            // Any other id opens full-screen on the tab from `params["tab"]`. A missing tab
            // resolves to 1 through `eventsWorkspaceTab`.
            Screen.Invitations(
                initialTab = eventsWorkspaceTab(params["tab"]),
                fullScreenEventId = id
            )
        }
    }
    // Host guest-management deep link: opens the Guests view for the
    // given invitation.
    "invitation_attendees" -> params["invitation"]?.takeIf { it.isNotBlank() }?.let { id ->
        Screen.Invitations(
            initialTab = 1,
            openAttendeesInvitationId = id
        )
    }
    "messages" -> Screen.Conversations
    // Virtual destinations: "new" lands on the Conversations list
    // instead of a thread that can't be sent into; "fern" opens the
    // persistent Fern thread.
    "messages-thread" -> {
        // A missing conversation id maps to no destination here. The launch-route decoder instead
        // builds a thread with a null id.
        val rawConvId = params["conversationId"]
        when {
            rawConvId == null -> null
            rawConvId.equals("new", ignoreCase = true) -> Screen.Conversations
            rawConvId.equals("fern", ignoreCase = true) ->
                Screen.MessageThread(
                    conversationId = null,
                    kind = "fern",
                    title = "Fern"
                )
            else -> Screen.MessageThread(
                conversationId = rawConvId,
                kind = params["kind"] ?: "member"
            )
        }
    }
    "profile" -> Screen.Profile
    "interview" -> Screen.VoiceHost(
        mode = "interview",
        room = null,
        autoStart = params["autoStart"] == "true",
        entryPoint = "deep_link"
    )
    "settings" -> Screen.Settings
    "subtitles" -> Screen.Active(AppMode.SUBTITLES)
    "recordings" -> Screen.Recordings
    "media" -> Screen.Media
    "report-bug" -> Screen.ReportBug
    "shared-invitation" -> {
        // Kind and ref are validated again because this route can come from `AppRoutes.parse` or
        // stored preferences, not only from `publicInvitationAppRoute`.
        val kind = params["kind"]?.takeIf { it == "generic" || it == "personal" }
        val ref = params["ref"]?.takeIf { it.isNotBlank() }
        if (kind != null && ref != null) {
            // Public share links open over the Others tab.
            Screen.Invitations(
                initialTab = 1,
                sharedInvitationKind = kind,
                sharedInvitationRef = ref
            )
        } else {
            null
        }
    }
    else -> null
}

/** Translator, music, CoNsim and lobby surfaces are disabled for the
 * current brand; everything else stays reachable. */
private fun Screen.isEnabledForCurrentBrand(): Boolean = when {
    // Invitations and Calendar are checked first, so they stay enabled whatever the later rules
    // say. Data-class screens are matched with `is` and object screens with `==`. Example: the
    // "subtitles" deep link gives `Screen.Active`, which `normalizedForCurrentBrand` turns into
    // Home.
    this is Screen.Invitations || this is Screen.Calendar -> true
    this is Screen.Active || this == Screen.TranslationHistory -> false
    this == Screen.Music -> false
    this is Screen.ConSimVoice -> false
    this == Screen.LobbyList -> false
    else -> true
}

/** Mode-gate: when a deep link lands on a screen the active brand has
 * disabled, normalize to Home. */
internal fun Screen.normalizedForCurrentBrand(): Screen =
    if (isEnabledForCurrentBrand()) this else Screen.Home

/**
 * Stable analytics name for a top-level [Screen]. The translator
 * family uses a per-mode key (`translation_<mode>`); other screens use
 * a short snake_case name.
 */
internal fun Screen.analyticsName(): String = when (this) {
    // No else branch, so this `when` must name every Screen case. Adding a Screen type means
    // choosing its analytics name here.
    Screen.Login -> "login"
    Screen.OnboardingPayoff -> "onboarding_payoff"
    Screen.Home -> "home"
    is Screen.Active -> "translation_${mode.toString().lowercase(java.util.Locale.ROOT)}"
    Screen.Recordings -> "recordings"
    Screen.Media -> "media"
    is Screen.Invitations -> {
        // An Invitations screen showing one event full-screen reports as `event_detail` rather
        // than `invitations`.
        if (fullScreenEventId.isNullOrBlank()) "invitations" else "event_detail"
    }
    is Screen.Calendar -> "calendar"
    Screen.Library -> "library"
    Screen.Music -> "music"
    Screen.Settings -> "settings"
    Screen.Profile -> "profile"
    Screen.ReportBug -> "report_bug"
    Screen.FeatureRequest -> "feature_request"
    Screen.TranslationHistory -> "translation_history"
    is Screen.PreInterview -> "pre_interview"
    is Screen.VoiceHost -> if (mode == "interview") "interview_voice" else "gathering"
    is Screen.TextInterview -> "interview_text"
    is Screen.InvitationAssist -> "invitation_assist"
    Screen.LobbyList -> "lobby_list"
    Screen.Transcript -> "transcript"
    is Screen.ConSimVoice -> "consim_voice"
    Screen.Conversations -> "conversations"
    is Screen.MessageThread -> "message_thread"
}

/**
 * Maps a top-level [Screen] to its public share URL. Returns `null`
 * when the destination has no shareable route. Keep this in sync with
 * [com.peldanor.sponic.model.AppRoutes.buildPath].
 */
internal fun Screen.productUrl(): String? {
    // Screens not listed here, such as Login, Active, Music's siblings PreInterview and
    // ConSimVoice, and LobbyList, return null and have no share URL.
    val (key, params) = when (this) {
        is Screen.Home -> "home" to emptyMap<String, String>()
        is Screen.Invitations -> {
            val fullScreenId = fullScreenEventId
            when {
                // Priority is a full-screen event first, then the Ideas tab, then tab 0, and
                // finally everything else as "others". Tab names "yours" and "others" resolve back
                // to 0 and 1 through `eventsWorkspaceTab` when reopened.
                !fullScreenId.isNullOrBlank() -> "invitation" to mapOf("invitationId" to fullScreenId)
                // Null or blank filters are dropped by `mapOfNotNull`, so an unfiltered Ideas
                // screen shares a bare ideas route.
                initialTab == 2 -> "ideas" to mapOfNotNull(
                    "q" to ideasQuery,
                    "tags" to ideasTags,
                    "cost" to ideasCost,
                    "idea" to ideaId
                )
                initialTab == 0 -> "invitations" to mapOf("tab" to "yours")
                else -> "invitations" to mapOf("tab" to "others")
            }
        }
        is Screen.Calendar -> eventId?.takeIf { it.isNotBlank() }?.let {
            "event" to mapOf("eventId" to it)
        } ?: ("calendar" to emptyMap<String, String>())
        is Screen.Library -> "library" to emptyMap<String, String>()
        is Screen.Music -> "music" to emptyMap<String, String>()
        is Screen.Settings -> "settings" to emptyMap<String, String>()
        is Screen.Profile -> "profile" to emptyMap<String, String>()
        is Screen.Recordings -> "recordings" to emptyMap<String, String>()
        is Screen.Media -> "media" to emptyMap<String, String>()
        is Screen.Transcript -> "transcript" to emptyMap<String, String>()
        is Screen.Conversations -> "messages" to emptyMap<String, String>()
        is Screen.MessageThread -> {
            // A Fern thread has no conversation id, so it is shared as conversationId "fern".
            // `toScreen` maps that value back to the virtual Fern thread.
            val tid = conversationId?.takeIf { it.isNotBlank() }
            when {
                kind == "fern" && conversationId.isNullOrBlank() ->
                    "messages-thread" to mapOf<String, String>("conversationId" to "fern", "kind" to kind)
                tid != null -> "messages-thread" to mapOf<String, String>("conversationId" to tid, "kind" to kind)
                else -> "messages" to emptyMap<String, String>()
            }
        }
        is Screen.VoiceHost -> "interview" to emptyMap<String, String>()
        is Screen.InvitationAssist ->
            "invitation-assist" to mapOf("invitationId" to invitationId, "intent" to intent)
        else -> return null
    }
    // When `buildPath` has no path for the key, the screen is not shareable. Example:
    // `Invitations(initialTab = 0)` gives key "invitations" with tab=yours, and the built path is
    // prefixed with https and the short-link host.
    val path = AppRoutes.buildPath(key, params) ?: return null
    return "https://$PUBLIC_INVITE_SHORT_LINK_HOST$path"
}

/**
 * Free-form context for the active screen, formatted as
 * space-separated `key=value` pairs capped at 500 characters.
 * Returns `null` when the screen carries no extra context.
 */
internal fun Screen.screenContext(): String? {
    // Pairs are collected in order and formatted only at the end, so the sanitizing below applies
    // to every screen type.
    val parts = mutableListOf<Pair<String, String>>()
    when (this) {
        is Screen.Invitations -> {
            parts += "tab" to (
                when (initialTab) {
                    0 -> "yours"
                    2 -> "ideas"
                    else -> "others"
                }
            )
            focusInvitationId?.takeIf { it.isNotBlank() }?.let { parts += "focus_invitation" to it }
            fullScreenEventId?.takeIf { it.isNotBlank() }?.let { parts += "full_screen_event" to it }
            // Only the query length, capped at 200, is reported. The search text itself never
            // enters the context.
            ideasQuery?.takeIf { it.isNotBlank() }?.let { parts += "search_len" to min(200, it.length).toString() }
        }
        is Screen.Calendar -> {
            parts += "tab" to if (initialTab == 1) "past" else "upcoming"
            eventId?.takeIf { it.isNotBlank() }?.let { parts += "event_id" to it }
        }
        is Screen.MessageThread -> {
            conversationId?.takeIf { it.isNotBlank() }?.let { parts += "conversation_id" to it }
            parts += "thread_kind" to kind
        }
        is Screen.VoiceHost -> {
            parts += "mode" to mode
            // The default `basic_profile` type is left out, so only non-default interviews add
            // this pair.
            if (interviewType.isNotBlank() && interviewType != "basic_profile") {
                parts += "interview_type" to interviewType
            }
            // The room is cut to 64 characters before sanitizing, which later shortens it to at
            // most 80.
            room?.takeIf { it.isNotBlank() }?.let { parts += "room" to it.take(64) }
        }
        is Screen.TextInterview -> parts += "interview_type" to interviewType
        is Screen.InvitationAssist -> {
            parts += "invitation_id" to invitationId
            parts += "intent" to intent
        }
        is Screen.PreInterview -> parts += "next_mode" to nextMode
        is Screen.ConSimVoice -> {
            personaSlug?.takeIf { it.isNotBlank() }?.let { parts += "persona" to it }
        }
        is Screen.Active -> parts += "mode" to mode.name.lowercase(java.util.Locale.ROOT)
        else -> {}
    }
    // Screens with no pairs, and every screen that falls into the else branch, report null rather
    // than an empty string.
    if (parts.isEmpty()) return null
    return parts.joinToString(separator = " ") { (k, v) ->
        // Defensive: confine the side channel to alnum / underscore /
        // hyphen / dot / colon / slash so free-form search text doesn't
        // leak into structural tokens of the segment.
        val cleanKey = k.filter { ch -> ch.isLetterOrDigit() || ch == '_' }.take(32)
        // Spaces and `=` are stripped from values, so the space separator and `key=value` shape
        // stay unambiguous. `isLetterOrDigit` also accepts non-ASCII letters. Keys are cut to 32
        // characters and values to 80. The joined string is cut to 500, which can split the last
        // pair. Example: "tab=ideas search_len=12".
        val cleanValue = v.filter { ch ->
            ch.isLetterOrDigit() || ch == '_' || ch == '-' || ch == '.' || ch == ':' || ch == '/'
        }.take(80)
        "$cleanKey=$cleanValue"
    }.take(500).takeIf { it.isNotBlank() }
}

/**
 * A null route clears the stored value, so a later read returns null.
 */
internal fun writePendingSignedOutRoute(prefs: SharedPreferences, route: AppRoute?) {
    if (route == null) {
        prefs.edit().remove(PENDING_SIGNED_OUT_ROUTE_KEY).apply()
        return
    }
    // Stored as the URL-encoded key followed by `&name=value` pairs.
    val encoded = StringBuilder().apply {
        // Each piece is URL-encoded, so an `&` or `=` inside a name or value becomes `%26` or
        // `%3D`. The reader can then split on `&` and the first `=` without ambiguity. Example:
        // ("shared-invitation", {kind=personal}) is stored as "shared-invitation&kind=personal".
        append(URLEncoder.encode(route.key, "UTF-8"))
        for ((name, value) in route.params) {
            append('&')
            append(URLEncoder.encode(name, "UTF-8"))
            append('=')
            append(URLEncoder.encode(value, "UTF-8"))
        }
    }.toString()
    // `apply` commits to memory at once and writes to disk in the background.
    prefs.edit().putString(PENDING_SIGNED_OUT_ROUTE_KEY, encoded).apply()
}

/**
 * Returns null when nothing is stored, when the value is blank, or when the key fails to decode or
 * decodes blank. A malformed pair is dropped on its own: one with no `=`, one starting with `=`,
 * or one with a bad escape. The rest of the route survives.
 */
internal fun readPendingSignedOutRoute(prefs: SharedPreferences): AppRoute? {
    val raw = prefs.getString(PENDING_SIGNED_OUT_ROUTE_KEY, null)?.takeIf { it.isNotBlank() } ?: return null
    val parts = raw.split('&')
    val key = runCatching { URLDecoder.decode(parts.first(), "UTF-8") }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: return null
    val params = parts.drop(1).mapNotNull { pair ->
        val idx = pair.indexOf('=')
        // `idx <= 0` rejects both a missing `=` and an empty name. An empty value after `=` is
        // kept as "".
        if (idx <= 0) {
            null
        } else {
            val name = runCatching { URLDecoder.decode(pair.take(idx), "UTF-8") }.getOrNull()
            val value = runCatching { URLDecoder.decode(pair.drop(idx + 1), "UTF-8") }.getOrNull()
            // Duplicate names collapse in `toMap`, and the last occurrence wins.
            if (!name.isNullOrBlank() && value != null) name to value else null
        }
    }.toMap()
    return AppRoute(key, params)
}

/**
 * Keeps only non-null, non-blank values in argument order. A repeated key keeps its last non-blank
 * value.
 */
private fun mapOfNotNull(vararg pairs: Pair<String, String?>): Map<String, String> {
    val out = mutableMapOf<String, String>()
    pairs.forEach { (k, v) ->
        if (!v.isNullOrBlank()) out[k] = v
    }
    return out
}
