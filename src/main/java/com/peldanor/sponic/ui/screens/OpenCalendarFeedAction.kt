/*
 * Builds the coroutine block that asks the calendar client for a subscription feed, keeps its
 * address in Compose state and tries to open it in a calendar app. The public builder captures its
 * arguments and runs the private worker with rotate off. The worker calls itself once more with
 * rotate on when the server reports an existing feed but sends no usable URL. Failures land in the
 * error state; success shows a toast.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaCalendarClient
import kotlinx.coroutines.CoroutineScope

// Coroutine body that creates the feed (without rotating) and tries to open it.
internal fun createAndOpenFeed(
  copyStrings: Map<String, String>,
  context: Context,
  client: SpotkaCalendarClient,
  authToken: String?,
  refreshAuthToken: suspend () -> String?,
  error: MutableState<String?>,
  feedUrl: MutableState<String?>,
  appleFeedConnected: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
  createAndOpen(copyStrings, context, client, authToken, refreshAuthToken, error, feedUrl, appleFeedConnected, this, rotate = false)
}

private suspend fun createAndOpen(
  copyStrings: Map<String, String>,
  context: Context,
  client: SpotkaCalendarClient,
  authToken: String?,
  refreshAuthToken: suspend () -> String?,
  error: MutableState<String?>,
  feedUrl: MutableState<String?>,
  appleFeedConnected: MutableState<Boolean>,
  scope: CoroutineScope,
  rotate: Boolean
) {
  val result = callWithRefresh(authToken, refreshAuthToken) { token -> client.createFeed(token, rotate = rotate) }
  // A non-Ok result that is not an Error returns without touching any state.
  if (result !is SpotkaCalendarClient.Result.Ok) {
    if (result is SpotkaCalendarClient.Result.Error) error.value = calendarErrorText(result.errorCode, copyStrings, result.message)
    return
  }

  val webcal = result.data.webcal_url?.takeIf { it.isNotBlank() }
  val https = result.data.https_url?.takeIf { it.isNotBlank() }
  // Blank URLs are dropped and webcal comes before https, so a blank webcal with a set https gives
  // one candidate, the https address.
  val candidates = listOfNotNull(webcal, https)

  if (candidates.isNotEmpty()) {
    // Keep the feed URL in state so the screen can show it for manual subscribing.
    feedUrl.value = candidates.first()
    appleFeedConnected.value = true
    error.value = null

    // any stops at the first address whose startActivity does not throw, so https is tried only
    // after webcal fails.
    val opened = candidates.any { raw ->
      runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }.isSuccess
    }
    if (!opened) {
      error.value =
        copyText(copyStrings, "mobile.calendar.sync.subscribe_failed", fallback = "No app opened the calendar link. Copy the address below into your calendar instead.")
    } else {
      Toast.makeText(
        context,
        copyText(copyStrings, "mobile.calendar.sync.feed_created", fallback = "Calendar feed created."),
        Toast.LENGTH_SHORT
      ).show()
    }
    return
  }

  // The nested call passes rotate = true, so this branch can retry at most once.
  if (result.data.existing == true && !rotate) {
    // Feed already exists but came back without a URL; rotate once to obtain one.
    createAndOpen(copyStrings, context, client, authToken, refreshAuthToken, error, feedUrl, appleFeedConnected, scope, rotate = true)
  } else {
    error.value =
      copyText(copyStrings, "mobile.calendar.sync.feed_unavailable", fallback = "Couldn't get a calendar link. Try again.")
  }
}
