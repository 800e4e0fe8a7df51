/*
 * Exposes a remote participant's attributes as a bound property reference, the same form that flow
 * is applied to.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.room.participant.RemoteParticipant

import kotlin.reflect.KProperty0

private val RemoteParticipant.attributesProperty: KProperty0<Map<String, String>>
    get() = this::attributes
