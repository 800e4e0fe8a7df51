/*
 * Application startup sets up the backend environment, Sentry, analytics and performance telemetry
 * in a fixed order, and supplies the app's Coil image loader. Sentry setup reads the resolved
 * backend, so the environment must be initialized first. Before any event is sent, four noise
 * predicates are checked in turn. Each one tests the event's parsed exception list by type and
 * value, then the attached throwable under both its simple and its fully qualified class name.
 */
package com.peldanor.sponic

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy

import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.analytics.PerfTelemetry
import com.peldanor.sponic.analytics.SentryAdbCrashNoisePolicy
import com.peldanor.sponic.analytics.SentryAnrNoisePolicy
import com.peldanor.sponic.analytics.SentryHttpClientNoisePolicy
import com.peldanor.sponic.analytics.SentrySystemBindNoisePolicy

import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics

class SponicApplication : Application(), ImageLoaderFactory {
    override fun onCreate() {
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        // Must run before initSentry, which calls SponicaBackendEnvironment.resolved() for the
        // environment name and the backend tag.
        SponicaBackendEnvironment.initialize(this)
        initSentry()

        Analytics.init(this)
        PerfTelemetry.init(this)
        AppStartMetrics.onApplicationPostCreate(this)
    }

    /**
     * Coil asks the Application for this loader when it builds its shared ImageLoader; memory and
     * disk caching are both enabled.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(true)
            .memoryCache {
                // The memory cache may use up to a quarter of the memory Coil considers available
                // to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // Disk cache lives in cacheDir/coil_image_cache and is capped at 64 × 1024 × 1024
                // = 67,108,864 bytes.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil_image_cache"))
                    .maxSizeBytes(64L * 1024L * 1024L)
                    .build()
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
    }

    private fun initSentry() {
        val dsn = BuildConfig.SENTRY_DSN
        // With a blank DSN, Sentry is never initialized and none of the options, tags or filters
        // below apply.
        if (dsn.isBlank()) return
        val backend = SponicaBackendEnvironment.resolved()
        SentryAndroid.init(this) { options ->
            options.dsn = dsn
            // Debug builds report "development"; other builds report the resolved backend.
            options.environment = sentryEnvironment(backend, BuildConfig.DEBUG)
            options.release = "com.peldanor.spotka@0.6.395+421"
            // dist repeats the build number that follows '+' in the release string.
            options.dist = "421"
            // About 10% of transactions are sampled for tracing.
            options.tracesSampleRate = 0.1
            options.isSendDefaultPii = false
            options.isEnableAutoSessionTracking = true
            options.logs.isEnabled = true
            // Session replay is off both for ordinary sessions and for sessions with errors.
            options.sessionReplay.sessionSampleRate = 0.0
            options.sessionReplay.onErrorSampleRate = 0.0
            options.setTag("brand", "spotka")
            options.setTag("brand_display_name", "Spotka")
            options.setTag("build_variant", "spotka")
            options.setTag("backend", backend.key)
            // backendSwitchingEnabled is passed as true, so a non-debug build reports "internal"
            // and never "release".
            options.setTag(
                "build_channel",
                sentryBuildChannel(
                    isDebug = BuildConfig.DEBUG,
                    backendSwitchingEnabled = true
                )
            )
            options.setTag("app_bundle_id", "com.peldanor.spotka")
            options.setTag("source_commit", "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a")
            options.setTag("source_dirty", "false")
            options.setTag("sentry_project", "spotka-android")
            // The four predicates short-circuit in order; returning null discards the event,
            // otherwise it is sent unchanged.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                // Drop known noise events before they reach Sentry.
                if (shouldDropSentryHttpClientNoise(event) ||
                    shouldDropSentryAnrNoise(event) ||
                    shouldDropSentryAdbCrashNoise(event) ||
                    shouldDropSentrySystemBindNoise(event)
                ) {
                    return@BeforeSendCallback null
                }
                event
            }
        }
    }

    companion object {
        /**
         * Debug wins over backend: debug with STAGING gives "development", non-debug with STAGING
         * gives "staging", and any other backend gives "production".
         */
        internal fun sentryEnvironment(
            backend: SponicaEnvironment,
            isDebug: Boolean
        ): String = when {
            isDebug -> "development"
            backend == SponicaEnvironment.STAGING -> "staging"
            else -> "production"
        }

        /**
         * Examples: (true, true) gives "debug", (false, true) gives "internal", (false, false)
         * gives "release".
         */
        internal fun sentryBuildChannel(
            isDebug: Boolean,
            backendSwitchingEnabled: Boolean
        ): String = when {
            isDebug -> "debug"
            backendSwitchingEnabled -> "internal"
            else -> "release"
        }

        /**
         * The throwable may be null, for example on message-only events. When it is present, both
         * name forms are tried because the policy may match either, e.g. "SocketTimeoutException"
         * and then "java.net.SocketTimeoutException".
         */
        internal fun shouldDropSentryHttpClientNoise(event: SentryEvent): Boolean {
            event.exceptions?.forEach { ex ->
                if (SentryHttpClientNoisePolicy.shouldDropException(ex.type, ex.value)) return true
            }
            event.throwable?.let { th ->
                val simple = th.javaClass.simpleName
                val fqcn = th.javaClass.name
                if (SentryHttpClientNoisePolicy.shouldDropException(simple, th.message) ||
                    SentryHttpClientNoisePolicy.shouldDropException(fqcn, th.message)
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * Same two-stage check as the HTTP client filter, delegating to the ANR policy.
         */
        internal fun shouldDropSentryAnrNoise(event: SentryEvent): Boolean {
            event.exceptions?.forEach { ex ->
                if (SentryAnrNoisePolicy.shouldDropException(ex.type, ex.value)) return true
            }
            event.throwable?.let { th ->
                val simple = th.javaClass.simpleName
                val fqcn = th.javaClass.name
                if (SentryAnrNoisePolicy.shouldDropException(simple, th.message) ||
                    SentryAnrNoisePolicy.shouldDropException(fqcn, th.message)
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * Same two-stage check, delegating to the ADB crash policy.
         */
        internal fun shouldDropSentryAdbCrashNoise(event: SentryEvent): Boolean {
            event.exceptions?.forEach { ex ->
                if (SentryAdbCrashNoisePolicy.shouldDropException(ex.type, ex.value)) return true
            }
            event.throwable?.let { th ->
                val simple = th.javaClass.simpleName
                val fqcn = th.javaClass.name
                if (SentryAdbCrashNoisePolicy.shouldDropException(simple, th.message) ||
                    SentryAdbCrashNoisePolicy.shouldDropException(fqcn, th.message)
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * Unlike the other filters, this one also passes a per-frame in-app flag list so the
         * policy can take the stack's origin into account.
         */
        internal fun shouldDropSentrySystemBindNoise(event: SentryEvent): Boolean {
            event.exceptions?.forEach { ex ->
                val isInApp = ex.stacktrace?.frames?.map { it.isInApp == true } ?: emptyList()
                if (SentrySystemBindNoisePolicy.shouldDropException(ex.type, ex.value, isInApp)) return true
            }
            event.throwable?.let { th ->
                val isInApp = th.stackTrace.map { it.className.startsWith("com.peldanor.sponic") }
                val simple = th.javaClass.simpleName
                val fqcn = th.javaClass.name
                if (SentrySystemBindNoisePolicy.shouldDropException(simple, th.message, isInApp) ||
                    SentrySystemBindNoisePolicy.shouldDropException(fqcn, th.message, isInApp)
                ) {
                    return true
                }
            }
            return false
        }
    }
}
