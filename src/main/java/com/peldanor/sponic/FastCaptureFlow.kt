/*
 * Takes window snapshots around a tap and publishes the chosen frame through the shared
 * fastCaptureSession state. Up to three grabs are made in a fixed order: an early one, one after a
 * pause, and a retry only when needed.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.util.LastScreenCapture
import com.peldanor.sponic.util.captureWindowJpeg
import kotlinx.coroutines.delay

/**
 * Fast capture from the side button: grabs the current window as JPEG and opens
 * a [FastCaptureSession] with it. The launching flag is always cleared at the end.
 */
internal suspend fun runFastCapture(
    activity: MainActivity,
    source: String,
    productUrl: String,
    screenContext: String,
    fastCaptureSession: MutableState<FastCaptureSession?>,
    fastCaptureLaunching: MutableState<Boolean>,
) {
    try {
        // Immediate capture at tap time; a failure here is tolerated and it is
        // only handed to LastScreenCapture.selectLastScreen as a fallback.
        var earlyFrame: ByteArray? = null
        try {
            earlyFrame = captureWindowJpeg(activity)
        } catch (_: Throwable) { /* delayed grab below is the main capture */ }

        // Short settle pause before the main capture.
        delay(180)
        // Not wrapped in try. If this grab throws, no session is set and the exception leaves the
        // function after the finally block resets the flag.
        val attempt1 = captureWindowJpeg(activity)

        val attempt2 = if (LastScreenCapture.isUsableLastScreenJpeg(attempt1)) {
            null
        } else {
            // A second grab, only when the first one is not usable.
            try { captureWindowJpeg(activity) } catch (_: Throwable) { null }
        }
        // attempt2 is null whenever attempt1 was usable. earlyFrame is null if the early grab
        // failed.
        val lastScreen = LastScreenCapture.selectLastScreen(attempt1, attempt2, earlyFrame)
        fastCaptureSession.value = FastCaptureSession(
            screenshotJpeg = lastScreen,
            sourceScreen = source,
            productUrl = productUrl,
            screenContext = screenContext,
        )
    } finally {
        // This also runs when the coroutine is cancelled during the delay, so an abandoned launch
        // does not leave the flag at true.
        fastCaptureLaunching.value = false
    }
}
