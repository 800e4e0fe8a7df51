/*
 * Registers or deactivates this device's FCM token with the register-push-token edge function.
 * register and deactivate each build a JSON map and hand it to the blocking post, which they call
 * inside withContext(Dispatchers.IO). post adds the bearer token and anon key and reports success
 * as a Boolean. It logs a non-2xx status with its body as a warning and an exception as an error.
 * Both operations hit one endpoint, and only deactivate sends an "action" field.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client cote push-token : enregistre & desactive le device FCM aupres
 * de la Supabase Edge Function `register-push-token`.
 */
class PushTokenClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    timeoutMs: Long? = null,
) {
    private val gson = Gson()
    /**
     * Copies the shared base client, so its other settings carry over while these timeouts are
     * overridden.
     */
    private val client = SponicHttp.base.newBuilder().apply {
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(20, TimeUnit.SECONDS)
        // A total call timeout is set only when one is given; e.g. 5000 caps the whole exchange at
        // five seconds, and null keeps the base client's setting.
        if (timeoutMs != null) callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
    }.build()

    suspend fun register(
        authToken: String,
        fcmToken: String,
        app: String,
        deviceLabel: String,
        appVersion: String?,
        osVersion: String?,
        locale: String?,
        deviceInstanceId: String?,
        remoteDiagnosticsEnabled: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        // This Gson does not serialize nulls, so null entries such as app_version are left out of
        // the JSON instead of being sent as null.
        val payload = mapOf(
            "token" to fcmToken,
            "platform" to "android",
            "app" to app,
            "device_label" to deviceLabel,
            "app_version" to appVersion,
            "os_version" to osVersion,
            "locale" to locale,
            "device_instance_id" to deviceInstanceId,
            "remote_diag_enabled" to remoteDiagnosticsEnabled,
        )
        post(authToken, payload, "register")
    }

    suspend fun deactivate(
        authToken: String,
        fcmToken: String,
        app: String,
        deviceInstanceId: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = mapOf(
            "action" to "deactivate",
            "token" to fcmToken,
            "platform" to "android",
            "app" to app,
            "device_instance_id" to deviceInstanceId,
        )
        post(authToken, payload, "deactivate")
    }

    private fun post(authToken: String, payload: Map<String, Any?>, op: String): Boolean {
        // The payload map becomes a JSON object, so key order follows the map as built above.
        val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("$supabaseUrl/functions/v1/register-push-token")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(body)
            .build()
        return try {
            // The response body can be read once, so it is read only inside the failure log, and
            // isSuccessful depends only on the status code.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    io.sentry.android.core.SentryLogcatAdapter.w(
                        "PushTokenClient", "$op failed: ${resp.code} ${resp.body?.string()}"
                    )
                }
                resp.isSuccessful
            }
        } catch (e: Exception) {
            // Covers network IOExceptions and timeouts; the caller receives false.
            io.sentry.android.core.SentryLogcatAdapter.e("PushTokenClient", "$op error", e)
            false
        }
    }
}
