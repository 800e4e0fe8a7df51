/*
 * Records an analytics event after a cohost invite, but only when the invite came from contacts.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.network.SpotkaInvitationsClient

suspend fun contactsInviteAnalytics(
    data: SpotkaInvitationsClient.MutationData,
    fromContacts: Boolean
) {
                                        // The mutation data is never read, so this flag alone
                                        // decides whether an event is sent.
                                        if (fromContacts) {
                                            Analytics.capture(
                                                "contacts_invite_sent",
                                                mapOf("kind" to "cohost")
                                            )
                                        }
}
