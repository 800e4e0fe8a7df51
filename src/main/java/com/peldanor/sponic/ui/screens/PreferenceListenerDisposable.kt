/*
 * Unregisters the stored preference-change listener from prefs when the owning Compose
 * DisposableEffect is disposed.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val prefs: SharedPreferences,
    private val genderListener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(genderListener)
    }
}
