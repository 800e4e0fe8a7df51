/*
 * Checks an invite token that arrives from outside the app with the invitations client, then shows
 * a preview, reloads the invitations screen or shows an alert. Two shared states stop repeat work:
 * handledExternalToken keeps the last token that reached a final outcome, and
 * externalInvitePreview keeps the token now being previewed. Most parameters are only passed on to
 * invitationsScreenLoad for the already-accepted case. externalInvitePreviewLoading stays true
 * while the peek is running.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * Peeks an external invite token when there is a live session and either shows its preview,
 * reloads the screen when it was already accepted, or alerts why it can't be used.
 */
internal suspend fun handleExternalInvite(
  externalInviteToken: String?,
  authToken: String?,
  alert: DisappearingAlertController,
  copyStrings: Map<String, String>,
  client: SpotkaInvitationsClient,
  handledExternalToken: MutableState<String?>,
  externalInvitePreview: MutableState<ExternalInvitePreview?>,
  externalInvitePreviewLoading: MutableState<Boolean>,
  loadGeneration: MutableState<Int>,
  stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  rankingSpinnerBudgetMs: Long,
  pollIntervalStartMs: Long,
  pollBudgetMs: Long,
  pollIntervalCapMs: Long,
  scope: CoroutineScope,
  msgLoadFailed: String,
  rankingPollExhausted: MutableState<Boolean>,
  matchGeneralLoaded: MutableState<Boolean>,
  matchGeneralError: MutableState<String?>,
  matchGeneralLoading: MutableState<Boolean>,
  matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
  matchLists: MatchListFreshness,
  matchGeneralLoadGeneration: MutableIntState,
  refreshAuthToken: (suspend () -> String?)?,
  prefs: SharedPreferences,
  topBarActions: SponicaTopBarActions,
  pendingDeletionIds: MutableState<Set<String>>,
  deletedInvitationIds: MutableState<Set<String>>,
) {
  // A null or blank token returns before any state changes, so the loading flag is not touched.
  val token = externalInviteToken?.takeIf { it.isNotBlank() } ?: return
  // These two guards stop the same token from being peeked or alerted again when the function is
  // called again with unchanged input.
  if (handledExternalToken.value == token) return
  if (externalInvitePreview.value?.token == token) return
  // The token is not marked handled here, so after sign-in a later call with the same token goes
  // on to the peek.
  if (authToken.isNullOrBlank()) {
    alert(
      copyText(
        copyStrings,
        "mobile.invitations.external.accept.sign_in",
        fallback = "Sign in to accept this invite.",
      ),
    )
    return
  }
  // This is set just before the try, so the finally block clears it on every exit, including the
  // early returns and a thrown exception.
  externalInvitePreviewLoading.value = true
  try {
    when (val peek = client.peekExternalInvite(token)) {
      is SpotkaInvitationsClient.Result.Ok -> {
        val data = peek.data.data
        val invitation = data?.invitation
        // A success with no data, no invitation or a blank invitation id is treated as not found.
        // The token is marked final so it is never peeked again.
        if (data == null || invitation == null || invitation.id.isBlank()) {
          handledExternalToken.value = token
          alert(externalAcceptMessage(copyStrings, "external_invite_not_found"))
          return
        }
        if (data.status == "accepted") {
          handledExternalToken.value = token
          alert(
            copyText(
              copyStrings,
              "mobile.invitations.external.accept.already",
              fallback = "You already accepted this invite.",
            ),
          )
          // The screen is reloaded with the current session so the accepted invitation shows up.
          // The last argument is passed by position as false.
          invitationsScreenLoad(
            loadGeneration = loadGeneration,
            stateResponse = stateResponse,
            loading = loading,
            refreshing = refreshing,
            error = error,
            rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
            pollIntervalStartMs = pollIntervalStartMs,
            pollBudgetMs = pollBudgetMs,
            pollIntervalCapMs = pollIntervalCapMs,
            scope = scope,
            msgLoadFailed = msgLoadFailed,
            rankingPollExhausted = rankingPollExhausted,
            matchGeneralLoaded = matchGeneralLoaded,
            matchGeneralError = matchGeneralError,
            matchGeneralLoading = matchGeneralLoading,
            matchGeneralResults = matchGeneralResults,
            copyStrings = copyStrings,
            matchLists = matchLists,
            matchGeneralLoadGeneration = matchGeneralLoadGeneration,
            client = client,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            prefs = prefs,
            topBarActions = topBarActions,
            pendingDeletionIds = pendingDeletionIds,
            deletedInvitationIds = deletedInvitationIds,
            false,
          )
          return
        }
        // The token is not marked handled on this path. The guard above, on the preview's token,
        // stops a second peek while this preview is shown.
        externalInvitePreview.value = ExternalInvitePreview(
          token = token,
          invitation = invitation,
          maskedEmail = data.email,
        )
      }
      is SpotkaInvitationsClient.Result.Error -> {
        // Only these error codes are final. Any other error shows an alert but leaves the token
        // unhandled, so a later call tries again.
        val termInvalid = setOf(
          "external_invite_revoked",
          "external_invite_not_found",
          "invitation_not_found",
        ).contains(peek.errorCode)
        if (termInvalid) {
          handledExternalToken.value = token
        }
        alert(externalAcceptMessage(copyStrings, peek.errorCode))
      }
    }
  } finally {
    externalInvitePreviewLoading.value = false
  }
}
