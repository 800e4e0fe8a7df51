/*
 * Opens the persona picker only after a successful refresh: the sheet opens only when
 * refreshLabPersonas returns true.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.LabPersonaClient

/**
 * Refresh personas, then open the picker sheet if the refresh succeeded.
 */
suspend fun refreshLabPersonasAndOpenSheet(
    liveToken: MutableState<String?>,
    labPersonas: MutableState<List<LabPersonaClient.Persona>>,
    labCurrentId: MutableState<String?>,
    labPersonaName: MutableState<String?>,
    fernAvatarUrl: MutableState<String?>,
    labSheetOpen: MutableState<Boolean>,
) {
    // When the refresh returns false, labSheetOpen is left as it was, so a failed refresh neither
    // opens nor closes the sheet.
    if (refreshLabPersonas(liveToken, labPersonas, labCurrentId, labPersonaName, fernAvatarUrl)) {
        labSheetOpen.value = true
    }
}
