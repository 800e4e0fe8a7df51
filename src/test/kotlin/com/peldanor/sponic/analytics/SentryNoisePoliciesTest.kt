/*
 * Pins the drop rules of four Sentry noise policies. Each takes an exception type name and a
 * message, and the bind policy also takes a list of in-app flags, one per frame. The cases change
 * the type or the message one at a time, and anything that does not match is kept.
 */
package com.peldanor.sponic.analytics

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SentryNoisePoliciesTest {
    @Test
    fun adbShellCrashesAreDroppedAndOtherRemoteServiceCrashesKept() {
        // The message has surrounding spaces and a capital S yet still matches, so that comparison
        // trims and ignores case.
        assertTrue(SentryAdbCrashNoisePolicy.shouldDropException("android.app.RemoteServiceException\$CrashedByAdbException", " Shell-induced crash "))
        assertFalse(SentryAdbCrashNoisePolicy.shouldDropException("RemoteServiceException\$CrashedByAdbException", "something else"))
        // The right message under another type is kept, so dropping needs both the type and the
        // message.
        assertFalse(SentryAdbCrashNoisePolicy.shouldDropException("IllegalStateException", "shell-induced crash"))
    }

    @Test
    fun onlyBackgroundAnrsAreDropped() {
        assertTrue(SentryAnrNoisePolicy.shouldDropException("io.sentry.android.core.ApplicationNotResponding", "Background ANR"))
        // An ANR message with the timeout text is kept; the Background ANR text is what gets
        // dropped.
        assertFalse(SentryAnrNoisePolicy.shouldDropException("ApplicationNotResponding", "Application Not Responding for at least 5000 ms."))
        // A prefixed type name is not accepted, so the type is not matched by suffix alone.
        assertFalse(SentryAnrNoisePolicy.shouldDropException("XApplicationNotResponding", "Background ANR"))
    }

    @Test
    fun httpClientErrorEventsWithFourOrFiveHundredStatusAreDropped() {
        // 503 is a 5xx status and is dropped, while a 302 under the same type is kept.
        assertTrue(SentryHttpClientNoisePolicy.shouldDropException("SentryHttpClientException", "HTTP Client Error with status code: 503"))
        assertFalse(SentryHttpClientNoisePolicy.shouldDropException("SentryHttpClientException", "HTTP Client Error with status code: 302"))
        assertFalse(SentryHttpClientNoisePolicy.shouldDropException("io.sentry.SentryHttpClientException", "HTTP Client Error with status code: 404"))
    }

    @Test
    fun bindExceptionsAreDroppedOnlyWhenNoFrameIsInApp() {
        // Each flag says whether a frame is in-app; all false means no app frame, so the exception
        // is dropped.
        assertTrue(SentrySystemBindNoisePolicy.shouldDropException("java.net.BindException", "Address already in use", listOf(false, false)))
        assertFalse(SentrySystemBindNoisePolicy.shouldDropException("java.net.BindException", "Address already in use", listOf(false, true)))
        // An empty frame list is kept, since no frame shows the exception stayed outside the app.
        assertFalse(SentrySystemBindNoisePolicy.shouldDropException("java.net.BindException", "Address already in use", emptyList()))
    }
}
