/*
 * Wraps the platform LocationManager to offer a one-shot suspended fix and continuous tracking
 * exposed as state flows. startTracking registers one listener for every enabled provider and may
 * seed currentLocation from a recent cached fix. The listener then writes each update to the
 * instance flow and, while tracking, to a companion flow shared by all instances. stopTracking
 * clears that shared flow and unregisters the listener, and release also clears the instance fix.
 * currentPosition does not depend on tracking state and issues its own cancellable request,
 * bounded by a timeout.
 */
package com.peldanor.sponic.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import io.sentry.android.core.SentryLogcatAdapter
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocationTracker(private val context: Context) {

    companion object {
        /** Last-known fixes older than this aren't trusted as a starting point. */
        const val MAX_LAST_KNOWN_AGE_MS = 10 * 60 * 1000L // 10 minutes

        /**
         * Decide which providers to register for recording updates: gps and
         * network with fine permission, network only otherwise.
         */
        fun trackingProviders(fine: Boolean): List<String> =
            if (fine) {
                // GPS comes first, so if GPS and network cached fixes have equal times, the GPS
                // one wins the newest-fix pick in startTracking.
                listOf(
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                )
            } else {
                listOf(LocationManager.NETWORK_PROVIDER)
            }

        /**
         * True only when the fix time is positive and its age lies between 0 and maxAgeMs
         * inclusive. With now = 1,000,000 and fixTimeMs = 500,000, the age is 500,000 ms, which is
         * within 600,000, so the fix is usable. A fix stamped after now has a negative age and is
         * rejected, as is a time of 0.
         */
        fun isUsableLastKnown(
            fixTimeMs: Long,
            nowMs: Long,
            maxAgeMs: Long = MAX_LAST_KNOWN_AGE_MS,
        ): Boolean {
            val age = nowMs - fixTimeMs
            return fixTimeMs > 0 && age in 0..maxAgeMs
        }

        /**
         * Lives in the companion, so every LocationTracker instance writes to and clears the same
         * value, and any instance's stopTracking resets it to null.
         */
        private val sharedPoint = MutableStateFlow<LocationPoint?>(null)

        /** App-wide live fix, only updated while tracking. */
        val sharedLocation: StateFlow<LocationPoint?> = sharedPoint.asStateFlow()
    }

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _currentLocation = MutableStateFlow<LocationPoint?>(null)
    val currentLocation: StateFlow<LocationPoint?> = _currentLocation.asStateFlow()

    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    /**
     * A single listener object serves every provider registration, so one removeUpdates call
     * unregisters all of them.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            _currentLocation.value = LocationPoint(
                latitude = location.latitude,
                longitude = location.longitude,
                altitude = if (location.hasAltitude()) location.altitude else null,
                accuracy = if (location.hasAccuracy()) location.accuracy else null,
                timestamp = location.time
            )
            // A callback that arrives after stopTracking has cleared the flag still updates this
            // instance's fix but no longer touches the shared flow.
            if (_isTracking.value) {
                sharedPoint.value = _currentLocation.value
            }
            Log.d("LocationTracker", "Location: ${location.latitude}, ${location.longitude} (acc: ${location.accuracy}m)")
        }

        // onStatusChanged is deprecated in API 29+; these callbacks are intentionally empty
        @Deprecated("Deprecated in API level 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    fun hasPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Coarse alone is enough to start tracking, and then only the network provider is used.
        return fine || coarse
    }

    /**
     * One-shot fresh fix (≤20s).
     * With fine permission prefers GPS and falls back to network, otherwise uses
     * network only; bounded by [withTimeout].
     * Cancels the underlying platform signal if the surrounding coroutine
     * is cancelled.
     *
     * @throws IllegalStateException "gps_unavailable" if no provider is enabled or no fix is delivered
     * @throws SecurityException if the platform rejects the request for lack of permission
     * @throws kotlinx.coroutines.TimeoutCancellationException if no fix arrives in 20s
     */
    @SuppressLint("MissingPermission")
    suspend fun currentPosition(): Location = withTimeout(20_000) {
        suspendCancellableCoroutine { cont ->
            val hasFine = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // Takes the first enabled provider in preference order. With fine permission and GPS
            // disabled, this yields network.
            val provider = (if (hasFine) listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER
            ) else listOf(
                LocationManager.NETWORK_PROVIDER
            ))
                .firstOrNull { locationManager.isProviderEnabled(it) }

            // Fails at once without issuing any platform request when no candidate provider is
            // enabled.
            if (provider == null) {
                cont.resumeWithException(IllegalStateException("gps_unavailable"))
                return@suspendCancellableCoroutine
            }

            val cancelSignal = CancellationSignal()
            // Timeout expiry and caller cancellation both reach here and abort the pending
            // platform request.
            cont.invokeOnCancellation { cancelSignal.cancel() }

            try {
                LocationManagerCompat.getCurrentLocation(
                    locationManager,
                    provider,
                    cancelSignal,
                    ContextCompat.getMainExecutor(context),
                ) { loc ->
                    if (!cont.isActive) return@getCurrentLocation
                    // A null result from the platform is reported with the same failure as having
                    // no provider at all.
                    if (loc != null) cont.resume(loc)
                    else cont.resumeWithException(IllegalStateException("gps_unavailable"))
                }
            } catch (se: SecurityException) {
                // Surface a missing permission as a normal failure.
                if (cont.isActive) cont.resumeWithException(se)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startTracking() {
        if (!hasPermission()) {
            SentryLogcatAdapter.w("LocationTracker", "No location permission")
            return
        }

        // Repeated calls while already tracking do nothing, which avoids registering the listener
        // twice.
        if (_isTracking.value) return

        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val providers = trackingProviders(hasFine)

        try {
            var registered = 0
            for (provider in providers) {
                // Disabled providers are skipped, and only successful registrations are counted.
                if (!locationManager.isProviderEnabled(provider)) continue
                locationManager.requestLocationUpdates(
                    provider,
                    30000, // 30 seconds
                    10f,   // 10 meters
                    locationListener
                )
                registered++
            }

            // If nothing was registered, isTracking stays false, so a later call retries from
            // scratch.
            if (registered == 0) {
                SentryLogcatAdapter.w("LocationTracker", "No enabled location provider")
                return
            }

            _isTracking.value = true

            // Seed the current location with the newest cached fix that is recent enough.
            val now = System.currentTimeMillis()
            // Asks every candidate provider for its cached fix, including disabled ones. It drops
            // fixes older than ten minutes or stamped in the future and keeps the newest.
            val fresh = providers
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .filter { isUsableLastKnown(it.time, now) }
                .maxByOrNull { it.time }
            // Never overwrites an existing fix, for example one kept from an earlier session when
            // release was not called.
            if (fresh != null && _currentLocation.value == null) {
                _currentLocation.value = LocationPoint(
                    latitude = fresh.latitude,
                    longitude = fresh.longitude,
                    altitude = if (fresh.hasAltitude()) fresh.altitude else null,
                    accuracy = if (fresh.hasAccuracy()) fresh.accuracy else null,
                    timestamp = fresh.time,
                )
            }

            Log.i("LocationTracker", "Location tracking started")
        } catch (e: SecurityException) {
            SentryLogcatAdapter.e("LocationTracker", "Security exception starting location", e)
            // Undoes any registrations that succeeded before the exception partway through the
            // loop. Failures during removal are ignored.
            try {
                locationManager.removeUpdates(locationListener)
            } catch (_: Exception) {
            }
            _isTracking.value = false
        }
    }

    fun stopTracking() {
        // Cleared even when this instance is not tracking, so calling stop on an idle instance
        // still resets the app-wide fix.
        sharedPoint.value = null
        if (!_isTracking.value) return

        _isTracking.value = false

        try {
            // Exceptions from unregistering are swallowed, so the tracking flag is already false
            // regardless.
            locationManager.removeUpdates(locationListener)
        } catch (_: Exception) {
        }

        Log.i("LocationTracker", "Location tracking stopped")
    }

    fun release() {
        stopTracking()
        // Clearing the fix lets the next startTracking seed again from a cached location.
        _currentLocation.value = null
    }
}
