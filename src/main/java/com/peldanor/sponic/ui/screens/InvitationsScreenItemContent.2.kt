/*
 * Renders one lazy-list item that shows either a loading spinner or a timeout error with a retry
 * button, depending on whether the cold load has timed out. The class only holds the screen's
 * shared state holders, timing budgets, client and credentials, and passes them on. None of that
 * state is changed here. It is read when building the retry action, or forwarded to load so a
 * retry works on the same objects the rest of the screen holds.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaErrorRetry
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * Constructed with every state holder and setting the retry needs, so the composable body takes
 * only the item scope.
 */
private class InvitationsScreenItemContent(
    private val copyStrings: Map<String, String>,
    private val msgTryAgain: String,
    private val scope: CoroutineScope,
    private val matchLists: MatchListFreshness,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val client: SpotkaInvitationsClient,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val msgLoadFailed: String,
    private val coldLoadTimedOut: MutableState<Boolean>,
    private val loadGeneration: MutableState<Int>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val deletedInvitationIds: MutableState<Set<String>>,
) {
    /**
     * Being an operator invoke, an instance can be called like a composable function from inside a
     * lazy list's item block.
     */
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // Reading the state's value during composition subscribes this item to it, so flipping the
        // flag later recomposes the item and switches it between the spinner and the error view.
        val coldTimedOut = coldLoadTimedOut.value
        if (coldTimedOut) {
            // The message is looked up by key in the copy map, with a fixed English text passed as
            // the fallback.
            val copyRefreshFailed = copyText(copyStrings, "mobile.errors.timeout", fallback = "This took too long. Try again.")
            // Remembering the action keeps the same lambda instance across recompositions. It is
            // rebuilt only when one of the listed keys changes. Values that are not listed, such
            // as the timing budgets and the state holders, are the ones captured when the lambda
            // was last built.
            val onRetryTimedOutColdLoad =
                remember(
                    scope,
                    copyStrings,
                    matchLists,
                    authToken,
                    refreshAuthToken,
                    client,
                    prefs,
                    topBarActions,
                    msgLoadFailed,
                ) {
                    // The action is a suspend lambda, so the retry component is what decides the
                    // coroutine it runs in.
                    suspend {
                        // Forwards every shared state holder and setting unchanged, so the retried
                        // load uses the same state objects the screen reads.
                        load(
                            loadGeneration,
                            state,
                            loading,
                            refreshing,
                            error,
                            rankingSpinnerBudgetMs,
                            pollIntervalStartMs,
                            pollBudgetMs,
                            pollIntervalCapMs,
                            scope,
                            msgLoadFailed,
                            rankingPollExhausted,
                            matchGeneralLoaded,
                            matchGeneralError,
                            matchGeneralLoading,
                            matchGeneralResults,
                            copyStrings,
                            matchLists,
                            matchGeneralLoadGeneration,
                            client,
                            authToken,
                            refreshAuthToken,
                            prefs,
                            topBarActions,
                            pendingDeletionIds,
                            deletedInvitationIds,
                        )
                    }
                }
            // The test tag lets UI tests find this error view by the tag string.
            SponicaErrorRetry(
                message = copyRefreshFailed,
                retryLabel = msgTryAgain,
                onRetry = onRetryTimedOutColdLoad,
                modifier = Modifier.testTag("events.error"),
            )
        } else {
            // Any state other than timed out falls here, so the item shows a spinner full width,
            // centered horizontally and padded by the theme's sixth spacing step.
            Row(
                modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step6),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
