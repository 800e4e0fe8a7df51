/*
 * Wraps the client's Google OAuth start call as a suspend function object from a string input to
 * the client's result.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaCalendarClient

private class GoogleOauthInitLambda(
  private val client: SpotkaCalendarClient
) : suspend (String) -> SpotkaCalendarClient.Result<SpotkaCalendarClient.OAuthResponse> {
  override suspend operator fun invoke(input: String): SpotkaCalendarClient.Result<SpotkaCalendarClient.OAuthResponse> {
    return client.googleOauthInit(input)
  }
}

/** The Google OAuth start call as the function value the connect action hands to callWithRefresh. */
internal fun connectGoogleResult(
  client: SpotkaCalendarClient
): suspend (String) -> SpotkaCalendarClient.Result<SpotkaCalendarClient.OAuthResponse> = GoogleOauthInitLambda(client)
