/*
 * Lists every in-app navigation destination as one sealed hierarchy, so a `when` over Screen can
 * be checked for exhaustiveness. Screens that take no arguments are singleton objects. Screens
 * that take arguments are data classes with structural equality and default values, so most of
 * them can be built with no arguments.
 */
package com.peldanor.sponic

import com.peldanor.sponic.model.AppMode

/**
 * In-app navigation destinations.
 */
sealed class Screen {
    data object Login : Screen()
    data object Home : Screen()
    data class Active(val mode: AppMode) : Screen()
    /**
     * Both fields have defaults, so Calendar() is valid and opens with tab 0.
     */
    data class Calendar(
        val eventId: String? = null,
        val initialTab: Int = 0,
    ) : Screen()
    /**
     * The default tab here is 1, not Calendar's 0. Every other field is a nullable string that
     * defaults to null.
     */
    data class Invitations(
        val externalInviteToken: String? = null,
        val initialTab: Int = 1,
        val focusInvitationId: String? = null,
        val openDraftInvitationId: String? = null,
        val fullScreenEventId: String? = null,
        val openAttendeesInvitationId: String? = null,
        val sharedInvitationKind: String? = null,
        val sharedInvitationRef: String? = null,
        val ideasQuery: String? = null,
        val ideasTags: String? = null,
        val ideasCost: String? = null,
        val ideaId: String? = null,
    ) : Screen()
    data object Media : Screen()
    data object Music : Screen()
    data object Library : Screen()
    data object Profile : Screen()
    data object Recordings : Screen()
    data object Transcript : Screen()
    data object Settings : Screen()
    /**
     * Modes and entry points in these screens are plain strings, so the compiler does not check
     * their values.
     */
    data class PreInterview(val nextMode: String = "voice", val entryPoint: String? = null) : Screen()
    data class TextInterview(val interviewType: String = "basic_profile", val entryPoint: String? = null) : Screen()
    data class ConSimVoice(val personaSlug: String? = null, val autoStart: Boolean = false) : Screen()
    data class VoiceHost(
        val mode: String = "interview",
        val room: String? = null,
        val gatheringLabel: String? = null,
        val autoStart: Boolean = false,
        val interviewType: String = "basic_profile",
        val entryPoint: String? = null,
    ) : Screen()
    data object OnboardingPayoff : Screen()
    /**
     * This is a plain object, not a data object, so its toString is the default
     * class-name-and-hash form rather than "LobbyList".
     */
    object LobbyList : Screen()
    data object FeatureRequest : Screen()
    data object ReportBug : Screen()
    data object TranslationHistory : Screen()
    data object Conversations : Screen()
    /**
     * Data-class equality compares every field, so a different launchNonce makes two otherwise
     * identical threads unequal.
     */
    data class MessageThread(
        val conversationId: String? = null,
        val kind: String = "member",
        val recipientAppUserId: String? = null,
        val title: String? = null,
        val eventSource: String? = null,
        val eventId: String? = null,
        val launchNonce: String? = null,
    ) : Screen()
    /**
     * invitationId is the only parameter without a default, so every caller must supply it.
     */
    data class InvitationAssist(
        val invitationId: String,
        val invitationTitle: String? = null,
        val intent: String = "discuss",
    ) : Screen()
}
