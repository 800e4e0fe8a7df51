package com.peldanor.sponic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the deactivation check for the given auth and device instance id on the IO dispatcher.
 */
suspend fun deactivatedCheck(authForDisable: String, deviceInstanceId: String): Boolean =
    withContext(Dispatchers.IO) { deactivatePushToken(authForDisable, deviceInstanceId) }
