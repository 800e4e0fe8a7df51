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
                surfaceBlock = block,
                copyStrings = copyStrings,
                fernAvatarUrl = fernAvatarUrl,
                saving = acquisitionSavingSurface == block.surface,
                justCompleted = !hasRenderableAcquisitionCard(block) &&
                    block.surface in acquisitionCompletedSurfaces,
                onAnswer = onAcquisitionAnswer,
                onDecline = onAcquisitionDecline,
                onDefer = onAcquisitionDefer,
                onTalkToFern = onAcquisitionTalkToFern,
                fernRowStyle = AcquisitionFernRowStyle.Row,
                suppressStrength = suppressAcquisitionStrength,
                onShown = onAcquisitionShown,
                onAddCustomInterest = onAddCustomInterest,
            )
        }
    }
}

/** The profile-slot question on Home: the surface block chosen for the slot, or nothing. */
@Composable
internal fun ColumnScope.profileAcquisitionContent(
    block: ProfileAcquisitionClient.SurfaceBlock?,
    acquisitionCompletedSurfaces: Set<String>,
    savingSurface: String?,
    copyStrings: Map<String, String>,
    onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String) -> Unit,
    onAcquisitionDefer: (String, String) -> Unit,
    onAcquisitionTalkToFern: (String, String) -> Unit,
    suppressEncouragement: Boolean,
    onAcquisitionShown: ((String) -> Unit)?,
    onAddCustomInterest: suspend (String) -> String,
    fernAvatarUrl: MutableState<String>,
) {
    if (block == null) return
    AcquisitionSectionContent(
        savingSurface, block, acquisitionCompletedSurfaces, copyStrings, onAcquisitionAnswer,
        onAcquisitionDecline, onAcquisitionDefer, onAcquisitionTalkToFern, suppressEncouragement,
        onAcquisitionShown, onAddCustomInterest, fernAvatarUrl,
    )(this)
}

/** The "who you want to meet" question in the classic Home layout. */
@Composable
internal fun ColumnScope.socialTargetsContent(
    acquisitionSavingSurface: String?,
    socialBlock: ProfileAcquisitionClient.SurfaceBlock,
    acquisitionCompletedSurfaces: Set<String>,
    copyStrings: Map<String, String>,
    onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String) -> Unit,
    onAcquisitionDefer: (String, String) -> Unit,
    onAcquisitionTalkToFern: (String, String) -> Unit,
    suppressEncouragement: Boolean,
    onAcquisitionShown: ((String) -> Unit)?,
    onAddCustomInterest: suspend (String) -> String,
    fernAvatarUrl: MutableState<String>,
) {
    AcquisitionSectionContent(
        acquisitionSavingSurface, socialBlock, acquisitionCompletedSurfaces, copyStrings, onAcquisitionAnswer,
        onAcquisitionDecline, onAcquisitionDefer, onAcquisitionTalkToFern, suppressEncouragement,
        onAcquisitionShown, onAddCustomInterest, fernAvatarUrl,
    )(this)
}

/** The activity-preferences question on its own, when the activities area is not enabled. */
@Composable
internal fun ColumnScope.activityPrefsContent(
    savingSurface: String?,
    activityPrefsBlock: ProfileAcquisitionClient.SurfaceBlock?,
    acquisitionCompletedSurfaces: Set<String>,
    copyStrings: Map<String, String>,
    onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String) -> Unit,
    onAcquisitionDefer: (String, String) -> Unit,
    onAcquisitionTalkToFern: (String, String) -> Unit,
    suppressEncouragement: Boolean,
    onAcquisitionShown: ((String) -> Unit)?,
    onAddCustomInterest: suspend (String) -> String,
    fernAvatarUrl: MutableState<String>,
) {
    if (activityPrefsBlock == null) return
    AcquisitionSectionContent(
        savingSurface, activityPrefsBlock, acquisitionCompletedSurfaces, copyStrings, onAcquisitionAnswer,
        onAcquisitionDecline, onAcquisitionDefer, onAcquisitionTalkToFern, suppressEncouragement,
        onAcquisitionShown, onAddCustomInterest, fernAvatarUrl,
    )(this)
}
