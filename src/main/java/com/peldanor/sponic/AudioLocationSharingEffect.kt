/*
 * Writes a copy of the audio settings with only location sharing turned off, and only when it was
 * on, so an already-off state is never rewritten.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.AudioSettings

/** Location sharing needs an account: whenever no user e-mail is set,
 *  force location sharing off. */
internal fun audioLocationSharingEffect(
    userEmail: MutableState<String>,
    audioSettings: MutableState<AudioSettings>,
) {
    if (userEmail.value.isBlank() && audioSettings.value.locationSharing) {
        audioSettings.value = audioSettings.value.copy(locationSharing = false)
    }
}
