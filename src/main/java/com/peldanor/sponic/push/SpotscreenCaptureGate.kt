package com.peldanor.sponic.push

/**
 * SpotScreen push capture eligibility.
 *
 * A capture command delivered via push must not run while the app is
 * backgrounded or the device is locked.
 *
 * Process-local volatile flag (same pattern as the nonce in [PushCommandBus]).
 */
object SpotscreenCaptureGate {
    /** Whether the Activity is currently resumed. */
    @Volatile
    @JvmField
    var activityResumed: Boolean = false

    fun setActivityResumed(resumed: Boolean) { activityResumed = resumed }

    /** Shared preferences file for the device-instance identity. */
    const val DEVICE_PREFS = "spotscreen_device"
    /** Key: per-device-instance identifier. */
    const val KEY_DEVICE_ID = "device_instance_id"

    /**
     * Whether a push-dispatched capture may proceed.
     * Both conditions must hold:
     *  - [activityResumed] — the Activity is resumed
     *  - [isDeviceLocked]  — the device is not locked
     */
    fun mayDispatchFromPush(isDeviceLocked: Boolean): Boolean =
        activityResumed && !isDeviceLocked

    /** Skip reason reported when a push dispatch is not allowed. */
    fun dispatchSkipReason(isDeviceLocked: Boolean): String =
        if (isDeviceLocked) "device_locked" else "app_backgrounded"

    /**
     * Full eligibility gate for a capture.
     * All conditions must hold:
     *  - the Activity is resumed and window-focused,
     *  - the device is unlocked,
     *  - the user opted in, is authorized and signed in,
     *  - a non-blank request id was supplied.
     */
    fun mayCapture(
        isResumed: Boolean,
        hasWindowFocus: Boolean,
        isDeviceLocked: Boolean,
        localEnabled: Boolean,
        remoteDiagnosticsAuthorized: Boolean,
        isSignedIn: Boolean,
        requestId: String?,
    ): Boolean = isResumed && hasWindowFocus && !isDeviceLocked &&
        localEnabled && remoteDiagnosticsAuthorized && isSignedIn && !requestId.isNullOrBlank()
}
