/*
 * Installs a tap-gesture detector that reacts only to long presses, and only when mode equals
 * "interview". A long press starts a coroutine that refreshes the lab personas and reopens the
 * picker sheet. The shared MutableState holders are handed unchanged to
 * refreshLabPersonasAndOpenSheet.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.peldanor.sponic.network.LabPersonaClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Long-press in interview mode refreshes the lab personas and pops
 * the persona picker open again.
 */
suspend fun PointerInputScope.detectInterviewLongPress(
    mode: String,
    scope: CoroutineScope,
    liveToken: MutableState<String?>,
    labPersonas: MutableState<List<LabPersonaClient.Persona>>,
    labCurrentId: MutableState<String?>,
    labPersonaName: MutableState<String?>,
    fernAvatarUrl: MutableState<String?>,
    labSheetOpen: MutableState<Boolean>,
): Unit = detectTapGestures(
    onLongPress = {
        if (mode == "interview") {
            // The long-press callback is not a suspend context, so the suspending refresh is
            // launched on the caller's scope and lives as long as that scope.
            scope.launch {
                refreshLabPersonasAndOpenSheet(
                    liveToken, labPersonas, labCurrentId, labPersonaName, fernAvatarUrl, labSheetOpen,
                )
            }
        }
    },
)
