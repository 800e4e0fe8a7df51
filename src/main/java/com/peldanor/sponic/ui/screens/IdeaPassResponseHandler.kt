/*
 * Builds the suspend callback that runs once a pass (hide) request on an idea returns. Unless the
 * idea was already dismissed, it first shows a disappearing alert. That alert offers an undo,
 * which sends the idea's match request again through mutateIdea, and a secondary action that
 * points the hide-why controller at the idea. It then updates local state: a returned match goes
 * through applyIdeaMatchPatch, and otherwise the idea is removed by sourceKey from the list
 * response, both result lists and the stored cache. The caller's MutableState holders are shared
 * and written directly.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs here: the caller gets a lambda that captures every state holder now and acts only
 * when it is later invoked with the server's MatchResponse.
 */
internal fun ideaPassResponseHandler(
    alreadyDismissed: Boolean,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    topBarActions: SponicaTopBarActions,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea,
    ideaSourceKey: String,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoadGeneration: MutableState<Int>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideasBusyId: MutableState<String?>,
    selectedTab: MutableState<Int>,
    ideasConvertOverlay: MutableState<Boolean>,
    scope: CoroutineScope,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    msgSignInAgain: String,
    msgUpdateFailed: String,
    hideWhy: HideWhyController,
): suspend (SpotkaIdeasClient.MatchResponse) -> Unit = { response ->
    val patchedMatch = response.match
    // The hidden notice with its undo action is only shown when the idea was not dismissed before
    if (!alreadyDismissed) {
        val message = copyText(
            strings = copyStrings,
            key = "mobile.invitations.pass.done",
            fallback = "Hidden. We will stop suggesting this one.",
        )
        val undo = copyText(
            strings = copyStrings,
            key = "mobile.common.undo",
            fallback = "Undo",
        )
        // Undo rebuilds ideaMatchRequest for the same idea and hands it to mutateIdea together
        // with the busy id, token refresh and error messages. Its patch is applied only when the
        // reply carries a match, so a null match leaves every list untouched.
        alert.show(
            message = message,
            actionLabel = undo,
            onAction = {
                mutateIdea(
                    scope = scope,
                    ideasBusyIdState = ideasBusyId,
                    authToken = authToken,
                    refreshAuthToken = refreshAuthToken,
                    alert = alert,
                    msgSignInAgain = msgSignInAgain,
                    copyStrings = copyStrings,
                    prefs = prefs,
                    topBarActions = topBarActions,
                    msgUpdateFailed = msgUpdateFailed,
                    ideasLoadGenerationState = ideasLoadGeneration,
                    ideasState = ideasState,
                    ideaResults = ideaResults,
                    ideaGeneralResults = ideaGeneralResults,
                    selectedTabState = selectedTab,
                    ideasConvertOverlayState = ideasConvertOverlay,
                    ideaSourceKey = ideaSourceKey,
                    apiCall = ideaMatchRequest(ideasClient, idea),
                    updateIdea = { patch ->
                        patch.match?.let { matchedIdea ->
                            applyIdeaMatchPatch(
                                prefs, topBarActions, ideasLoadGeneration, ideasState,
                                ideaResults,
                                ideaGeneralResults, matchedIdea,
                            )
                        }
                    },
                )
            },
            secondaryLabel = copyText(
                strings = copyStrings,
                key = "mobile.invitations.hide_why.open",
                fallback = "Why?",
            ),
            onSecondary = {
                hideWhy.target =
                    HideWhyTarget.Idea(
                        idea.city_event_id,
                        idea.activity_id,
                    )
            },
        )
    }
    if (patchedMatch != null) {
        applyIdeaMatchPatch(
            prefs, topBarActions, ideasLoadGeneration, ideasState, ideaResults,
            ideaGeneralResults,
            patchedMatch,
        )
    } else {
        // The generation counter rises even when ideasState is null, for example from 3 to 4. It
        // is the same counter that applyIdeaMatchPatch receives on the other branch.
        val nextGen = ideasLoadGeneration.value + 1
        ideasLoadGeneration.value = nextGen
        // Filtering by sourceKey drops every entry that shares ideaSourceKey, not only this idea:
        // two ideas keyed "a" both disappear. When the response is null, nothing is filtered or
        // cached.
        ideasState.value?.let { current ->
            val nextIdeas = current.ideas.filterNot { it.sourceKey == ideaSourceKey }
            val nextRes = current.copy(ideas = nextIdeas)
            ideasState.value = nextRes
            // The filtered response is written only when cacheUserId returns a non-empty id. The
            // entry is keyed by that id and the top bar language code, so a blank id skips the
            // write.
            cacheUserId(prefs).let { uid ->
                if (uid.isNotEmpty()) {
                    SpotkaIdeasStateCache.write(prefs, uid, topBarActions.language.code, nextRes)
                }
            }
        }
        // A null result list stays null rather than becoming an empty list, and the same holds for
        // the general results below.
        ideaResults.value?.let { list ->
            ideaResults.value = list.filterNot { it.sourceKey == ideaSourceKey }
        }
        ideaGeneralResults.value.let { list ->
            ideaGeneralResults.value = list.filterNot { it.sourceKey == ideaSourceKey }
        }
    }
}
