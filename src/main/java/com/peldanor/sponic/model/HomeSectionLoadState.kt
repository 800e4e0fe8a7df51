/*
 * Tracks one home section's load lifecycle through immutable copies. begin clears any error,
 * succeed stores the value and sets hasLoaded, fail records a code, and cancel only stops loading.
 * A value from an earlier success survives later failures.
 */
package com.peldanor.sponic.model

internal data class HomeSectionLoadState<T>(
    val value: T? = null,
    val hasLoaded: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val errorCode: String? = null,
) {
    /**
     * The initial loading state shows until the first success or any failure.
     */
    val showsInitialLoading: Boolean get() = !hasLoaded && !failed
    /**
     * Unknown or null codes map to load_failed.
     */
    val calendarErrorCopyKey: String
        get() = "mobile.home.calendar." + when (errorCode) {
            "timeout", "network_error", "network" -> "connection_failed"
            "service_unavailable" -> "service_unavailable"
            "profile_required" -> "account_unavailable"
            else -> "load_failed"
        }
    fun begin(): HomeSectionLoadState<T> = copy(loading = true, failed = false, errorCode = null)
    fun succeed(value: T?): HomeSectionLoadState<T> =
        copy(value = value, hasLoaded = true, loading = false, failed = false, errorCode = null)
    fun fail(errorCode: String? = null): HomeSectionLoadState<T> =
        copy(loading = false, failed = true, errorCode = errorCode)
    fun cancel(): HomeSectionLoadState<T> = copy(loading = false)
}
