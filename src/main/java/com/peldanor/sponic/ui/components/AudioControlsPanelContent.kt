/*
 * Renders the body of an audio settings panel: an input-device picker shown only when there is a
 * choice, then gain, sample rate and three on/off switches. The composable keeps no state of its
 * own. Every control reports a change either by building a copy of the incoming settings with one
 * field replaced and passing it to onSettingsChanged, or by handing the chosen device to
 * onDeviceSelected. The caller must store those values and recompose with them, otherwise the
 * controls snap back to the old ones. Each label is looked up through copyString with a key and a
 * literal fallback text.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.formatSampleRateLabel
import com.peldanor.sponic.model.sampleRatePickerOptions
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
private fun AnimatedVisibilityScope.AudioControlsPanelContent(
    devices: List<AudioDevice>,
    settings: AudioSettings,
    onSettingsChanged: (AudioSettings) -> Unit,
    copyStrings: Map<String, String>,
    onDeviceSelected: (AudioDevice) -> Unit,
    selectedDevice: AudioDevice?,
) {
    // Children are spaced evenly by step3. Bottom padding is applied apart from the horizontal
    // padding, so the panel gets no top inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SponicaSpacing.step4)
            .padding(bottom = SponicaSpacing.step4),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
    ) {
        // With zero or one device there is nothing to choose, so the heading, the list and its
        // divider are all left out.
        if (devices.size > 1) {
            Text(
                text = copyString(copyStrings, "mobile.settings.input_device", "Input Device"),
                style = MaterialTheme.typography.labelMedium,
            )
            Column {
                devices.forEach { device ->
                    val selected = selectedDevice?.id == device.id
                    // The whole row and the radio button report the same device, so tapping the
                    // name or the circle has the same effect.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDeviceSelected(device) }
                            .padding(vertical = SponicaSpacing.step1),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selected,
                            onClick = { onDeviceSelected(device) },
                        )
                        Spacer(modifier = Modifier.width(SponicaSpacing.step2))
                        Column {
                            Text(
                                text = audioDeviceDisplayName(device, copyStrings),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = audioDeviceMetaLine(device, copyStrings),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            HorizontalDivider()
        }

        Text(
            text = copyString(copyStrings, "mobile.settings.input_gain", "Input Gain"),
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With valueRange 0 to 2 and 19 steps, the slider snaps to 21 positions spaced 0.1
            // apart, so a gain of 1.0 sits exactly on the middle stop.
            Slider(
                value = settings.gain,
                onValueChange = { onSettingsChanged(settings.copy(gain = it)) },
                modifier = Modifier.weight(1f),
                valueRange = 0f..2f,
                steps = 19,
            )
            Spacer(modifier = Modifier.width(SponicaSpacing.step2))
            // One decimal place matches the 0.1 step, so 1.5 shows as 1.5x. The fixed 36dp width
            // keeps the slider from resizing as the text changes.
            Text(
                text = "%.1fx".format(settings.gain),
                modifier = Modifier.width(36.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HorizontalDivider()

        Text(
            text = copyString(copyStrings, "mobile.settings.sample_rate", "Sample Rate"),
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            verticalAlignment = Alignment.Top,
        ) {
            // The option list is built from the current rate. A chip shows as selected only when
            // its rate equals settings.sampleRate exactly, and tapping it copies that rate into
            // the settings.
            sampleRatePickerOptions(settings.sampleRate).forEach { rate ->
                FilterChip(
                    selected = settings.sampleRate == rate,
                    onClick = { onSettingsChanged(settings.copy(sampleRate = rate)) },
                    label = { sampleRateChipLabel(rate) },
                )
            }
        }
        HorizontalDivider()

        // Each ToggleRow passes the new Boolean to its lambda, which replaces only that one flag
        // in a copy of settings and leaves the other fields as they were.
        ToggleRow(copyString(copyStrings, "mobile.settings.noise_suppression", "Noise Suppression"), settings.noiseSuppression) {
            onSettingsChanged(settings.copy(noiseSuppression = it))
        }
        ToggleRow(copyString(copyStrings, "mobile.audio_controls.local_recording", "Local Recording"), settings.localRecording) {
            onSettingsChanged(settings.copy(localRecording = it))
        }
        ToggleRow(copyString(copyStrings, "mobile.audio_controls.cloud_sync", "Cloud Sync"), settings.cloudSync) {
            onSettingsChanged(settings.copy(cloudSync = it))
        }
    }
}

/** Looks a label up in the copy table, with the English fallback when the key is absent. */
private fun copyString(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)

/** Chip label for one sample rate, such as "24kHz". */
@Composable
private fun sampleRateChipLabel(rate: Int) {
    Text(formatSampleRateLabel(rate))
}

/** A label on the left and a switch on the right; tapping the row or the switch flips the value. */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
