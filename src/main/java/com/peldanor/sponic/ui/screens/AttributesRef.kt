/*
 * Exposes a remote participant's attributes property as a reference for flow collection.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.room.participant.RemoteParticipant

private class AttributesRef(private val participant: RemoteParticipant) {
    val reference get() = participant::attributes
}
