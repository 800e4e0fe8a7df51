/*
 * The hero image brief: what a saved image prompt says about the picture (scene mood and style),
 * the defaults an activity suggests, and the request and follow-up of a regeneration. The brief's
 * wording is "N people, activity, at place; mood …, style …".
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

private val BRIEF_PEOPLE = Regex("^\\s*(\\d+) people, ([^,;]+), at ([^;]+);")
private val BRIEF_MOOD = Regex("\\bmood (.+?)(?=,\\s*style\\b|;|$)")
private val BRIEF_STYLE = Regex("\\bstyle ([A-Za-z-]+)")

/** The brief a saved image prompt was made from, or null when the prompt is not a brief. */
internal fun savedHeroBriefFromPrompt(prompt: String?): SavedHeroBrief? {
    val text = prompt?.trim().orEmpty()
    val people = BRIEF_PEOPLE.find(text) ?: return null
    val mood = BRIEF_MOOD.find(text)?.groupValues?.get(1)?.trim().orEmpty()
    return SavedHeroBrief(
        activity = people.groupValues[2].trim(),
        headcount = people.groupValues[1].toIntOrNull() ?: 2,
        place = people.groupValues[3].trim(),
        attire = "",
        sceneMood = mood,
    )
}

/** The style a saved prompt asked for, else the default illustration. */
internal fun savedHeroStyleFromPrompt(prompt: String?): String =
    normalizeHeroStyle(BRIEF_STYLE.find(prompt.orEmpty())?.groupValues?.get(1))

/** A known style id, else "illustration". */
internal fun normalizeHeroStyle(value: String?): String {
    val v = value?.trim()?.lowercase().orEmpty()
    return HERO_STYLE_OPTIONS.firstOrNull { it.first == v }?.first ?: "illustration"
}

/** What people would wear for the activity, as a starting point for the brief. */
internal fun defaultAttireForActivity(activity: String): String {
    val a = activity.lowercase()
    return when {
        listOf("hike", "walk", "run", "bike", "climb").any { Regex("\\b$it").containsMatchIn(a) } -> "outdoor clothes"
        listOf("dinner", "wine", "opera", "theatre", "theater", "concert").any { it in a } -> "smart casual"
        listOf("swim", "beach", "sauna").any { it in a } -> "swimwear"
        else -> "casual clothes"
    }
}

/** The scene's mood the activity suggests, as a starting point for the brief. */
internal fun defaultSceneMoodForActivity(activity: String): String {
    val a = activity.lowercase()
    return when {
        listOf("hike", "walk", "run", "bike", "picnic", "park").any { Regex("\\b$it").containsMatchIn(a) } -> "sunny outdoors, relaxed"
        listOf("dinner", "wine", "bar", "concert", "party").any { it in a } -> "warm evening light, lively"
        listOf("board", "game", "book", "coffee", "tea").any { it in a } -> "cosy indoors, friendly"
        else -> "friendly and relaxed"
    }
}

/** The regeneration request with a confirmed brief payload. */
internal fun regenerateHeroRequest(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    payload: Map<String, Any?>,
): suspend (String) -> SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    HeroRegenerateCall(client, invitation, payload)

/** What follows a successful regeneration: the hero shows as generating and the list reloads. */
internal fun regenerateHeroAction(
    invitation: SpotkaInvitationsClient.Invitation,
    scope: CoroutineScope,
    heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    heroEditorError: MutableState<String?>,
    loadGeneration: MutableState<Int>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    msgLoadFailed: String,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
): suspend (SpotkaInvitationsClient.MutationData) -> Unit = HeroRegenerateHandler(
    invitation, scope, heroEditor, heroEditorError, loadGeneration, state, loading, refreshing, error,
    rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, msgLoadFailed, rankingPollExhausted,
    matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
    matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions, pendingDeletionIds,
    deletedInvitationIds,
)
