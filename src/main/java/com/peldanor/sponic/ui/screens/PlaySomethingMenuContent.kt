/*
 * Builds the body of the preset picker menu. It emits one menu item per option and labels each
 * with PlaySomethingMenuItemLabel. Clicking an item closes the menu, stores the option's preset in
 * the shared selection state and saves it to preferences under a fixed key.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.peldanor.sponic.network.MusicClient

/**
 * Composable lambda passed as `content:` to the preset picker
 * `DropdownMenu`. Renders one `DropdownMenuItem` per preset option.
 *
 * Each option closes the menu and updates:
 *   - the `selectedPlaySomethingPreset` state, and
 *   - the `SharedPreferences` entry for the selected preset.
 */
internal class PlaySomethingMenuContent(
    private val playSomethingOptions: List<MusicClient.PresetOption>,
    private val prefs: SharedPreferences,
    private val psMenuOpen: MutableState<Boolean>,
    private val selectedPlaySomethingPreset: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Items appear in list order, and an empty option list gives an empty menu.
        playSomethingOptions.forEach { opt ->
            DropdownMenuItem(
                text = { PlaySomethingMenuItemLabel(opt) },
                onClick = remember(opt, prefs) {
                    {
                        // The same handler closes the menu before recording the choice.
                        psMenuOpen.value = false
                        selectedPlaySomethingPreset.value = opt.preset
                        // apply() writes in the background and returns without waiting. Any reader
                        // of the saved preset must use this exact key string.
                        prefs.edit().putInt("music_play_something_preset", opt.preset).apply()
                    }
                },
            )
        }
    }
}
