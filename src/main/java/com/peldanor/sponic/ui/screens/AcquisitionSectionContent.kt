/*
 * Renders one profile acquisition surface block as an AcquisitionCard inside the caller's column.
 * Every input is held as a constructor value, so a single invoke call with the ColumnScope draws
 * the card. The saving and completed flags are worked out here from the shared saving surface and
 * the completed-surface set. All user actions pass straight through to the supplied callbacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.ui.components.AcquisitionCard
import com.peldanor.sponic.ui.components.AcquisitionFernRowStyle
import com.peldanor.sponic.ui.components.hasRenderableAcquisitionCard

private class AcquisitionSectionContent(
    private val acquisitionSavingSurface: String?,
    private val block: ProfileAcquisitionClient.SurfaceBlock,
    private val acquisitionCompletedSurfaces: Set<String>,
    private val copyStrings: Map<String, String>,
    private val onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    private val onAcquisitionDecline: (String, String) -> Unit,
    private val onAcquisitionDefer: (String, String) -> Unit,
    private val onAcquisitionTalkToFern: (String, String) -> Unit,
    private val suppressAcquisitionStrength: Boolean,
    private val onAcquisitionShown: ((String) -> Unit)?,
    private val onAddCustomInterest: suspend (String) -> String,
    private val fernAvatarUrlState: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Reading the state's value during composition makes this content recompose whenever the
        // avatar URL changes.
        val fernAvatarUrl = fernAvatarUrlState.value
        with(columnScope) {
            // isSaving holds only for the block whose surface equals the shared saving surface.
            // isComplete needs both no renderable card and the surface in the completed set, so a
            // completed surface that still has a renderable card is shown as not complete.
            AcquisitionCard(
                block = block,
                strings = copyStrings,
                fernUrl = fernAvatarUrl,
                isSaving = acquisitionSavingSurface == block.surface,
                isSaved = false,
                isComplete = !hasRenderableAcquisitionCard(block) &&
                    block.surface in acquisitionCompletedSurfaces,
                onAcquisitionAnswer = onAcquisitionAnswer,
                onAcquisitionDecline = onAcquisitionDecline,
                onAcquisitionDefer = onAcquisitionDefer,
                onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                fernRowStyle = AcquisitionFernRowStyle.Row,
                compactStrength = suppressAcquisitionStrength,
                onAcquisitionShown = onAcquisitionShown,
                onAddCustomInterest = onAddCustomInterest,
            )
        }
    }
}
