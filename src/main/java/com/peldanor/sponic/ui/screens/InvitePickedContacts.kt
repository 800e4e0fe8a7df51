/*
 * Holds an invitation, a client, a scope, a controller, a map, two strings and a callback, all
 * fixed at construction. It forwards them, with a list supplied at call time, to
 * invitePickedContacts through the one-argument function interface.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import kotlinx.coroutines.CoroutineScope

class InvitePickedContacts(
    private val mode: ContactsPickerMode,
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val scope: CoroutineScope,
    private val controller: DisappearingAlertController,
    private val map: Map<*, *>,
    private val text: String,
    private val client: SpotkaInvitationsClient,
    private val text1: String,
    private val callback: (Any?) -> Unit,
) : Function1<Any?, Any?> {
    /**
     * Every call reuses the same captured scope, so any coroutine started with it is cancelled
     * along with that scope. A non-list argument makes the cast throw.
     */
    override fun invoke(p1: Any?): Any = invitePickedContacts(mode, invitation, scope, controller, map, text, client, text1, callback, p1 as List<*>)

    companion object {
        @JvmStatic
        fun create(mode: ContactsPickerMode, invitation: SpotkaInvitationsClient.Invitation, scope: CoroutineScope, controller: DisappearingAlertController, map: Map<*, *>, text: String, client: SpotkaInvitationsClient, text1: String, callback: (Any?) -> Unit): InvitePickedContacts = InvitePickedContacts(mode, invitation, scope, controller, map, text, client, text1, callback)
    }
}
