/*
 * Reports a foreground event to AppUsageRecorder each time the activity reaches STARTED while a
 * non-blank auth token exists; without one it returns at once.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.peldanor.sponic.network.AppUsageRecorder

internal suspend fun observeForegroundUsage(
    activity: MainActivity,
    appAuthToken: MutableState<String>
) {
    val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        AppUsageRecorder.onForeground(token)
    }
}
