/*
 * Recognises Sentry HTTP client error events carrying a 4xx or 5xx status so they can be dropped.
 */
package com.peldanor.sponic.analytics

/**
 * Drops `SentryHttpClientException` events whose message is
 * "HTTP Client Error with status code: NNN" with a 4xx/5xx status, so transport
 * delivery failures do not show up as app-level errors.
 */
object SentryHttpClientNoisePolicy {
    const val EXCEPTION_TYPE = "SentryHttpClientException"
    const val CAPTURE_FAILED_REQUESTS = false

    /**
     * Exactly three digits are required, so "status code: 404" matches but "status code: 4040"
     * does not.
     */
    private val HTTP_CLIENT_ERROR = Regex("^HTTP Client Error with status code:\\s*(\\d{3})\\s*$")

    fun shouldDropException(type: String?, value: String?): Boolean {
        // The type must match exactly, with no trimming, case folding or qualified names.
        if (type != EXCEPTION_TYPE) return false
        val match = HTTP_CLIENT_ERROR.matchEntire(value?.trim().orEmpty()) ?: return false
        val statusCode = match.groupValues[1].toIntOrNull() ?: return false
        // Three-digit codes outside 400 to 599, such as 302, are kept.
        return statusCode in 400 until 600
    }
}
