/*
 * One location fix as LocationTracker publishes it: coordinates, plus altitude and accuracy when
 * the platform fix carries them, and the fix time in epoch milliseconds.
 */
package com.peldanor.sponic.location

/** A platform fix reduced to plain values; altitude and accuracy are null when the fix lacks them. */
data class LocationPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracy: Float?,
    val timestamp: Long,
)
