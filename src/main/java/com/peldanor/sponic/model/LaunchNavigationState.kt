/*
 * Holds launch navigation state in a ViewModel so that it outlives configuration changes: the
 * encoded route, the time the app went to the background, a pending home-reset marker and a
 * pending email auth link. redeemEmailAuthLink memoizes one redemption per link, so repeated calls
 * share one Deferred. clearEmailAuthLink forgets state only when it belongs to the given link.
 */
package com.peldanor.sponic.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldanor.sponic.auth.EmailAuthLink
import com.peldanor.sponic.auth.EmailAuthLinkRedemptionGate
import com.peldanor.sponic.auth.SupabaseSessionClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class LaunchNavigationState : ViewModel() {
    var encodedRoute: String? = null
    var backgroundedAtMs: Long? = null
    var pendingHomeResetGeneration: Long? = null
    var pendingEmailAuthLink: EmailAuthLink? = null
    private var emailAuthRedemption:
        Pair<EmailAuthLink, Deferred<SupabaseSessionClient.Result>>? = null

    fun redeemEmailAuthLink(
        link: EmailAuthLink,
        client: SupabaseSessionClient,
    ): Deferred<SupabaseSessionClient.Result> {
        // Only the most recent link is cached; a different link starts a new redemption and
        // replaces it.
        emailAuthRedemption?.let { (redeemedLink, redemption) ->
            if (redeemedLink == link) return redemption
        }
        // The work runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        return viewModelScope.async {
            // If the gate refuses this link, a 409 error is returned without calling the client.
            if (!EmailAuthLinkRedemptionGate.begin(link)) {
                return@async SupabaseSessionClient.Result.Error(
                    409,
                    "duplicate_email_auth_redemption",
                    null,
                )
            }
            // finally calls finish on success, failure or cancellation, so the gate never stays
            // held for this link.
            try {
                client.verifyMagicLinkTokenHash(link.tokenHash, link.type)
            } finally {
                EmailAuthLinkRedemptionGate.finish(link)
            }
        }.also { redemption -> emailAuthRedemption = link to redemption }
    }

    fun clearEmailAuthLink(link: EmailAuthLink) {
        if (pendingEmailAuthLink == link) {
            pendingEmailAuthLink = null
        }
        if (emailAuthRedemption?.first == link) {
            emailAuthRedemption = null
        }
    }
}
