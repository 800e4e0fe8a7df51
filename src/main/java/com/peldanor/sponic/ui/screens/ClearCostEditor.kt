/*
 * Closes the cost editor by setting its Compose state to null.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * The mutation data is ignored, so every call clears the state.
 */
suspend fun clearCostEditor(
    data: SpotkaInvitationsClient.MutationData,
    costEditorDelegate: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>
) { costEditorDelegate.value = null }
