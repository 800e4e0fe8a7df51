/*
 * Renders the audio settings panel: an input device picker, an input gain slider, sample-rate
 * chips and a noise-suppression toggle, stacked in a padded column with dividers between them. The
 * composable keeps no state of its own. Each control reads its value from the passed-in
 * AudioSettings and reports a change by passing a modified copy to onAudioSettingsChanged. The
 * caller must store that copy and recompose with it, or the control keeps showing the old value.
 * Device choice goes through onDeviceSelected instead, so it is never part of the AudioSettings
 * copy.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.sampleRatePickerOptions
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun SettingsColumnContent(
    devices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
    copyStrings: Map<String, String>,
    onDeviceSelected: (AudioDevice) -> Unit,
    audioSettings: AudioSettings,
    onAudioSettingsChanged: (AudioSettings) -> Unit
) {
    Column(modifier = Modifier.padding(SponicaSpacing.step4)) {
        Text(text = translate(copyStrings, "mobile.settings.input_device", "Input Device"), style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(SponicaSpacing.step1))
        DeviceDropdown(
            devices = devices,
            selectedDevice = selectedDevice,
            copyStrings = copyStrings,
            onDeviceSelected = onDeviceSelected,
            autoLabel = translate(copyStrings, "mobile.settings.device_auto", "Auto")
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = SponicaSpacing.step3))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(translate(copyStrings, "mobile.settings.input_gain", "Input Gain"), modifier = Modifier.width(80.dp), style = MaterialTheme.typography.bodyMedium)
            // The 19 steps are stops between the ends of 0..2, giving 21 positions 0.1 apart (0.0,
            // 0.1 … 2.0). Every drag update sends a new copy with only gain changed.
            Slider(value = audioSettings.gain, onValueChange = { onAudioSettingsChanged(audioSettings.copy(gain = it)) }, modifier = Modifier.weight(1f), valueRange = 0f..2f, steps = 19)
            // One decimal matches the 0.1 step, so a gain of 1.5 shows as "1.5x". The fixed widths
            // on both side labels keep the weighted slider from changing size as the text changes.
            Text("${String.format("%.1f", audioSettings.gain)}x", modifier = Modifier.width(40.dp), style = MaterialTheme.typography.labelLarge)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = SponicaSpacing.step3))

        Text(translate(copyStrings, "mobile.settings.sample_rate", "Sample Rate"), style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(SponicaSpacing.step2))
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalAlignment = Alignment.Top) {
            // The current rate is passed in when the options are built. A chip is marked selected
            // by equality with the current rate, so if the list lacks that rate, no chip is
            // highlighted.
            val rates = sampleRatePickerOptions(audioSettings.sampleRate)
            rates.forEach { rate ->
                FilterChip(
                    selected = audioSettings.sampleRate == rate,
                    onClick = { onAudioSettingsChanged(audioSettings.copy(sampleRate = rate)) },
                    label = { SampleRateChipLabel(rate) }
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = SponicaSpacing.step3))

        // The first three arguments are positional: the label, the current checked state and the
        // change callback, which copies the settings with only noiseSuppression changed.
        SettingsToggle(
            translate(copyStrings, "mobile.settings.noise_suppression", "Noise Suppression"),
            audioSettings.noiseSuppression,
            { onAudioSettingsChanged(audioSettings.copy(noiseSuppression = it)) },
            description = translate(copyStrings, "mobile.settings.noise_suppression.description", "Reduce background noise")
        )
    }
}
