/*
 * Builds one shared OkHttp client with fixed timeouts, Sentry request instrumentation that does
 * not capture failed requests, and an interceptor that adds a region header to edge function
 * calls. Other clients derive from `base` through newBuilder, so they keep these interceptors.
 */
package com.peldanor.sponic.network

import io.sentry.okhttp.SentryOkHttpInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/** Shared base OkHttp client: Sentry instrumentation and a region header for edge function calls. */
object SponicHttp {
    private const val FUNCTIONS_REGION = "us-west-2"

    val base: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(SentryOkHttpInterceptor(captureFailedRequests = false))
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val path = request.url.encodedPath
            // Only paths under /functions/v1/ get the x-region header. Any other request is passed
            // on unchanged.
            val next = if (path.startsWith("/functions/v1/")) {
                request.newBuilder()
                    .header("x-region", FUNCTIONS_REGION)
                    .build()
            } else {
                request
            }
            chain.proceed(next)
        })
        .build()
}
