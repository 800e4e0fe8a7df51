/*
 * Reports failed sign-ins to Sentry as tagged messages. isSystemic turns a status and error code
 * into the systemic flag, and report uses that flag to set the event level. Each event carries
 * provider, stage, error code and optional HTTP status as tags.
 */
package com.peldanor.sponic.analytics

import io.sentry.Sentry
import io.sentry.SentryLevel

object AuthFailureTelemetry {

    enum class Provider(val id: String) {
        GOOGLE("google"),
        APPLE("apple"),
        EMAIL("email"),
    }

    fun report(
        provider: Provider,
        stage: String,
        errorCode: String,
        statusCode: Int? = null,
        systemic: Boolean,
    ) {
        // Systemic failures are logged as errors and user-correctable ones as warnings.
        val level = if (systemic) SentryLevel.ERROR else SentryLevel.WARNING
        Sentry.withScope { scope ->
            scope.level = level
            scope.setTag("auth_event", "sign_in_failed")
            scope.setTag("auth_provider", provider.id)
            scope.setTag("auth_stage", stage)
            scope.setTag("auth_error_code", errorCode)
            scope.setTag("auth_systemic", systemic.toString())
            scope.setTag("auth_platform", "android")
            statusCode?.let { scope.setTag("auth_status_code", it.toString()) }
            // The fingerprint leaves out stage and status, so google/invalid_grant from any stage
            // or status groups into one Sentry issue.
            scope.setFingerprint(listOf("auth-signin-failed", provider.id, errorCode))
            Sentry.captureMessage("Sign-in failed: ${provider.id}/$errorCode", level)
        }
    }

    /** True for server errors (5xx) and unrecognised codes. False for known user-correctable codes. */
    fun isSystemic(statusCode: Int?, errorCode: String): Boolean {
        // Status is checked before the error code, so a 503 with user_cancelled still counts as
        // systemic.
        if (statusCode != null && statusCode >= 500) return true
        return when (errorCode) {
            "user_cancelled", "invalid_credentials", "invalid_grant",
            "user_already_exists", "signup_disabled", "weak_password",
            "invalid_email", "email_address_invalid", "email_not_confirmed",
            "otp_expired", "otp_disabled", "over_email_send_rate_limit",
            "network_error", "network", "no_id_token" -> false
            else -> true
        }
    }
}
