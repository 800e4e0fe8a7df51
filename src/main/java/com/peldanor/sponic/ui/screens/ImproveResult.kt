/*
 * Calls client.improve for a target's id and version, passing the top bar's current language code.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * Blank messages, such as "  ", are sent as null.
 */
internal suspend fun improveResult(
    token: String,
    client: SpotkaInvitationsClient,
    target: FernTarget,
    message: String?,
    topBarActions: SponicaTopBarActions,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.ImproveResponse> =
    client.improve(token, target.id, target.version, message?.takeIf(String::isNotBlank).orEmpty(), topBarActions.language.code)
