/*
 * Collects private helpers for an assist screen whose state lives in Compose MutableState holders
 * that the caller owns. Copy text is resolved through copyText with a fallback the caller
 * supplies. Each piece of screen state gets a getter and setter that only read or write the
 * holder's value. assistUsed folds four of those holders into one flag: a blank ended notice, a
 * null change summary, a host that never joined and canUndo true still give true. hasMicPermission
 * checks RECORD_AUDIO, and resetAudioRoute restores normal audio on real devices.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.FernOrbConfig
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.Job

/**
 * Passes key, args and fallback to copyText in that function's own parameter order, with args
 * before fallback, and returns the result as is. args defaults to an empty map, so callers without
 * placeholders can leave it out.
 */
private fun copyOrFallback(copyStrings: Map<String, String>, key: String, fallback: String, args: Map<String, String> = emptyMap()): String {
    val resolved = copyText(copyStrings, key, args, fallback)
    return resolved
}

/**
 * Every accessor below is a thin pass-through that keeps nothing itself. It reads or writes the
 * value of the MutableState handed to it, so both halves of a pair must be given the same holder.
 * After a write, any composable reading that holder sees the new value.
 */
private fun getStatus(statusState: MutableState<AssistStatus>): AssistStatus = statusState.value

private fun setStatus(statusState: MutableState<AssistStatus>, value: AssistStatus) {
    statusState.value = value
}

/**
 * Null is a valid stored room, so every reader has to handle it.
 */
private fun getRoom(roomState: MutableState<Room?>): Room? = roomState.value

private fun setRoom(roomState: MutableState<Room?>, value: Room?) {
    roomState.value = value
}

private fun getRoomName(roomNameState: MutableState<String>): String = roomNameState.value

private fun setRoomName(roomNameState: MutableState<String>, value: String) {
    roomNameState.value = value
}

private fun getErrorText(errorTextState: MutableState<String>): String = errorTextState.value

private fun setErrorText(errorTextState: MutableState<String>, value: String) {
    errorTextState.value = value
}

private fun getLiveToken(liveTokenState: MutableState<String>): String = liveTokenState.value

private fun setLiveToken(liveTokenState: MutableState<String>, value: String) {
    liveTokenState.value = value
}

private fun getRemoteParticipant(remoteParticipantState: MutableState<RemoteParticipant?>): RemoteParticipant? =
    remoteParticipantState.value

private fun setRemoteParticipant(remoteParticipantState: MutableState<RemoteParticipant?>, value: RemoteParticipant?) {
    remoteParticipantState.value = value
}

/**
 * This flag is one of the four inputs to assistUsed. Once it is true, only an explicit call with
 * false clears it.
 */
private fun getHostHasEverJoined(hostHasEverJoinedState: MutableState<Boolean>): Boolean = hostHasEverJoinedState.value

private fun setHostHasEverJoined(hostHasEverJoinedState: MutableState<Boolean>, value: Boolean) {
    hostHasEverJoinedState.value = value
}

private fun getHostIsSpeaking(hostIsSpeakingState: MutableState<Boolean>): Boolean = hostIsSpeakingState.value

private fun setHostIsSpeaking(hostIsSpeakingState: MutableState<Boolean>, value: Boolean) {
    hostIsSpeakingState.value = value
}

private fun getAgentPublishedState(agentPublishedStateState: MutableState<String>): String =
    agentPublishedStateState.value

private fun setAgentPublishedState(agentPublishedStateState: MutableState<String>, value: String) {
    agentPublishedStateState.value = value
}

private fun getOrbConfig(orbConfigState: MutableState<FernOrbConfig>): FernOrbConfig = orbConfigState.value

private fun setOrbConfig(orbConfigState: MutableState<FernOrbConfig>, value: FernOrbConfig) {
    orbConfigState.value = value
}

private fun getStartAfterMicPermission(startAfterMicPermissionState: MutableState<Boolean>): Boolean =
    startAfterMicPermissionState.value

private fun setStartAfterMicPermission(startAfterMicPermissionState: MutableState<Boolean>, value: Boolean) {
    startAfterMicPermissionState.value = value
}

private fun getAutoStartAttempted(autoStartAttemptedState: MutableState<Boolean>): Boolean =
    autoStartAttemptedState.value

private fun setAutoStartAttempted(autoStartAttemptedState: MutableState<Boolean>, value: Boolean) {
    autoStartAttemptedState.value = value
}

/**
 * assistUsed treats a null notice and a blank one alike, so storing an empty string does not mark
 * the session as used.
 */
private fun getEndedNotice(endedNoticeState: MutableState<String?>): String? = endedNoticeState.value

private fun setEndedNotice(endedNoticeState: MutableState<String?>, value: String?) {
    endedNoticeState.value = value
}

private fun getFeedbackSessionKey(feedbackSessionKeyState: MutableState<String>): String =
    feedbackSessionKeyState.value

private fun setFeedbackSessionKey(feedbackSessionKeyState: MutableState<String>, value: String) {
    feedbackSessionKeyState.value = value
}

private fun getFeedbackEligible(feedbackEligibleState: MutableState<Boolean>): Boolean = feedbackEligibleState.value

private fun setFeedbackEligible(feedbackEligibleState: MutableState<Boolean>, value: Boolean) {
    feedbackEligibleState.value = value
}

private fun getFeedbackDismissed(feedbackDismissedState: MutableState<Boolean>): Boolean =
    feedbackDismissedState.value

private fun setFeedbackDismissed(feedbackDismissedState: MutableState<Boolean>, value: Boolean) {
    feedbackDismissedState.value = value
}

private fun getEventsJob(eventsJobState: MutableState<Job?>): Job? = eventsJobState.value

/**
 * Only swaps the reference. A Job already stored here is not cancelled or joined, so its lifetime
 * stays with the caller.
 */
private fun setEventsJob(eventsJobState: MutableState<Job?>, value: Job?) {
    eventsJobState.value = value
}

private fun getLastChangeSummary(lastChangeSummaryState: MutableState<String?>): String? =
    lastChangeSummaryState.value

private fun setLastChangeSummary(lastChangeSummaryState: MutableState<String?>, value: String?) {
    lastChangeSummaryState.value = value
}

/**
 * canUndo alone is enough to make assistUsed return true, whatever the other three inputs hold.
 */
private fun getCanUndo(canUndoState: MutableState<Boolean>): Boolean = canUndoState.value

private fun setCanUndo(canUndoState: MutableState<Boolean>, value: Boolean) {
    canUndoState.value = value
}

private fun getUndoBusy(undoBusyState: MutableState<Boolean>): Boolean = undoBusyState.value

private fun setUndoBusy(undoBusyState: MutableState<Boolean>, value: Boolean) {
    undoBusyState.value = value
}

private fun getUndoNotice(undoNoticeState: MutableState<String>): String = undoNoticeState.value

private fun setUndoNotice(undoNoticeState: MutableState<String>, value: String) {
    undoNoticeState.value = value
}

private fun getFernAvatarUrl(fernAvatarUrlState: MutableState<String>): String = fernAvatarUrlState.value

private fun setFernAvatarUrl(fernAvatarUrlState: MutableState<String>, value: String) {
    fernAvatarUrlState.value = value
}

/**
 * True once the session did something: an ended notice or change summary
 * was set, the host joined at some point, or an undo is available.
 */
private fun assistUsed(
    endedNotice: MutableState<String?>,
    lastChangeSummary: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    canUndo: MutableState<Boolean>,
): Boolean =
    !endedNotice.value.isNullOrBlank() || !lastChangeSummary.value.isNullOrBlank() || hostHasEverJoined.value || canUndo.value

/**
 * Compares against PERMISSION_GRANTED, so any other result, including a denial, yields false. The
 * check itself never prompts the user.
 */
private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Returns the audio route to normal mode and turns the speakerphone off.
 */
private fun resetAudioRoute(context: Context) {
    // Skipped on emulators.
    if (
        Build.FINGERPRINT.contains("generic") ||
        Build.HARDWARE == "ranchu" ||
        Build.PRODUCT.contains("emulator")
    ) {
        // A match on any one of the three build properties is enough to leave the audio manager
        // untouched.
        return
    }
    // Best-effort cleanup; failures are ignored.
    runCatching {
        // If the cast or either property write throws, runCatching swallows it and the remaining
        // steps in the block are skipped.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }
}
