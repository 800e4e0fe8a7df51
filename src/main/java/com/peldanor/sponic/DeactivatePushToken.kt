/*
 * Reads the current FCM token and sends a single deactivate request for this device instance
 * through a short-timeout PushTokenClient.
 */
package com.peldanor.sponic

import com.peldanor.sponic.network.PushTokenClient
import com.peldanor.sponic.push.currentFcmToken

/**
 * Deactivates this device's FCM token on sign-out. Returns false when no
 * token is available.
 */
internal suspend fun deactivatePushToken(authForDisable: String, deviceInstanceId: String): Boolean {
    val str = currentFcmToken() ?: return false
    val pushTokenClient = PushTokenClient(timeoutMs = 1800L)
    // The result is whatever the client's deactivate call reports.
    return pushTokenClient.deactivate(authForDisable, str, "spotka", deviceInstanceId)
}
