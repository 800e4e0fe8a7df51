/*
 * The active (live audio) destination for an AppMode. For subtitles it shows whether the subtitle
 * server is reachable, the input device in use, the audio settings the session records with, and
 * the latest translation session from the subtitle server, with a way into the full history. The
 * screen reads everything it shows from its arguments and one getSessions call; device choice goes
 * back through onDeviceSelected.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.AppMode
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.model.TranslationSession
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** The live audio screen for [mode]. A null device choice means the automatic input. */
@Composable
internal fun ActiveScreen(
    mode: AppMode,
    client: SubtitleClient,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    serverStatus: ServerStatus,
    devices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
    onDeviceSelected: (AudioDevice?) -> Unit,
    audioSettings: AudioSettings,
    onOpenHistory: () -> Unit,
    onBack: () -> Unit,
) {
    // Every label on this screen goes through t, which hands copyStrings, the key and the English
    // default to copyText, so each default sits next to its key at the call site.
    fun t(key: String, fallback: String) = copyText(copyStrings, key, fallback = fallback)
    // Plain remember with no key, so the fetched session lasts as long as this screen stays
    // composed. It starts as null, so the latest-session card is absent until a fetch returns one.
    val latest = remember { mutableStateOf<TranslationSession?>(null) }
    // The newest session is read once per entry and again whenever the server comes online.
    LaunchedEffect(serverStatus) {
        // ONLINE and UNKNOWN both fetch. A switch to OFFLINE skips the call and leaves latest as
        // it was, so a session fetched earlier stays on screen while the server is unreachable.
        if (serverStatus != ServerStatus.OFFLINE) {
            // If getSessions fails or returns an empty list, latest is set to null and the card is
            // hidden. started_at is compared as text, so the newest wins only while every value
            // has the same fixed-width format: "9:30" would beat "10:15" because '9' sorts after
            // '1'.
            latest.value = runCatching { client.getSessions() }.getOrNull()?.maxByOrNull { it.started_at }
        }
    }

    // The content column takes Scaffold's padding first so it clears the top bar, then scrolls,
    // and applies the step4 inset inside the scrolling area.
    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = when (mode) {
                    // This when is an expression and must stay exhaustive, so a new AppMode value
                    // fails to compile here until it gets a title.
                    AppMode.SUBTITLES -> t("mobile.active.subtitles.title", "Live subtitles")
                },
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("mobile.common.back", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(SponicaSpacing.step4)
                .testTag("active.screen"),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each ServerStatus value maps to a dot colour and a label. Only ONLINE uses a
                // fixed green; OFFLINE and UNKNOWN take their colours from the theme.
                val (color, label) = when (serverStatus) {
                    ServerStatus.ONLINE -> Color(0xFF2E7D32) to t("mobile.active.server.online", "Subtitle server online")
                    ServerStatus.OFFLINE -> MaterialTheme.colorScheme.error to t("mobile.active.server.offline", "Subtitle server unreachable")
                    ServerStatus.UNKNOWN -> MaterialTheme.colorScheme.outline to t("mobile.active.server.unknown", "Checking the subtitle server…")
                }
                Box(modifier = Modifier.size(10.dp).background(color, CircleShape))
                Text(label, modifier = Modifier.padding(start = SponicaSpacing.step2), style = MaterialTheme.typography.bodyMedium)
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(SponicaSpacing.step4), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    Text(t("mobile.settings.input_device", "Input Device"), style = MaterialTheme.typography.titleSmall)
                    // The selection is passed on unchanged, including null for the automatic
                    // input, whose text arrives as autoLabel.
                    DeviceDropdown(
                        devices = devices,
                        selectedDevice = selectedDevice,
                        copyStrings = copyStrings,
                        onDeviceSelected = { onDeviceSelected(it) },
                        autoLabel = t("mobile.settings.device_auto", "Auto"),
                    )
                    // Summary of the recording settings joined by " · ". A gain of 2.0 gives
                    // "2.0x". The noise-suppression label appears only when that flag is on,
                    // because takeIf yields null and listOfNotNull drops it. String.format uses
                    // the device's default locale, so the decimal separator can be a comma.
                    Text(
                        listOfNotNull(
                            "${String.format("%.1f", audioSettings.gain)}x",
                            "${audioSettings.sampleRate / 1000} kHz",
                            t("mobile.settings.noise_suppression", "Noise Suppression").takeIf { audioSettings.noiseSuppression },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // No card is drawn until a session has been fetched, and it disappears again if a
            // later fetch fails or returns nothing.
            latest.value?.let { session ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(SponicaSpacing.step4)) {
                        Text(t("mobile.active.latest_session", "Latest session"), style = MaterialTheme.typography.titleSmall)
                        Text(session.started_at, style = MaterialTheme.typography.bodyMedium)
                        // The segment count is passed for the {count} placeholder, and the
                        // languages follow after one " · ", joined by ", ". For example, ["en",
                        // "de"] adds " · en, de". An empty list becomes null through takeIf, and
                        // orEmpty turns that into nothing.
                        Text(
                            copyText(
                                copyStrings,
                                "mobile.active.segments",
                                mapOf("count" to session.segment_count.toString()),
                                "{count} lines",
                            ) + session.languages.takeIf { it.isNotEmpty() }?.joinToString(prefix = " · ").orEmpty(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // History stays reachable in every server state; only the latest-session card depends
            // on a successful fetch.
            OutlinedButton(onClick = onOpenHistory, modifier = Modifier.fillMaxWidth()) {
                Text(t("mobile.active.history", "Translation history"))
            }
        }
    }
}
