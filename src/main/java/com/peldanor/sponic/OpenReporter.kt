/*
 * Captures the activity window as a JPEG for a report, then moves to the target screen. With a
 * positive settle delay, an extra capture is taken at tap time; the primary capture is retried
 * once only if judged unusable. selectLastScreen chooses among the three, and the finally block
 * always navigates and clears the launching flag, even when capture fails.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.util.LastScreenCapture
import com.peldanor.sponic.util.captureWindowJpeg

import kotlinx.coroutines.delay

internal suspend fun openReporter(
    settleMs: Long,
    activity: MainActivity,
    target: Screen,
    lastScreenJpeg: MutableState<ByteArray?>,
    screen: MutableState<Screen>,
    secondaryBackStack: MutableState<List<Screen>>,
    reportCaptureLaunching: MutableState<Boolean>
) {
    try {
        // With a settle delay, a tap-time capture is taken first and the primary one after the delay.
        var tapTime: ByteArray? = null
        if (settleMs > 0L) {
            tapTime = try { captureWindowJpeg(activity) } catch (_: Throwable) { null }
            delay(settleMs)
        }
        val primary = captureWindowJpeg(activity)
        val retry = if (LastScreenCapture.isUsableLastScreenJpeg(primary)) null else {
            try { captureWindowJpeg(activity) } catch (_: Throwable) { null }
        }
        lastScreenJpeg.value = LastScreenCapture.selectLastScreen(primary, retry, tapTime)
    } catch (_: Throwable) {
        // Any failure stores no image instead of leaving an earlier one.
        lastScreenJpeg.value = null
    } finally {
        // The current screen is pushed only when it differs, so reopening the target adds no
        // duplicate entry.
        if (screen.value != target) {
            secondaryBackStack.value += screen.value
        }
        screen.value = target
        reportCaptureLaunching.value = false
    }
}
