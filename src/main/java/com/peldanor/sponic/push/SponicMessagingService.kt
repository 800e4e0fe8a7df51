/*
 * The app's Firebase Messaging service. onNewToken registers a fresh FCM token with the backend
 * while a session is stored. onMessageReceived reads a data push: a title or body becomes a
 * notification whose tap opens MainActivity with the push's routing extras (PushIntentExtras
 * reads them), and an action that PushCommandCollector handles becomes a PushCommand on
 * PushCommandBus. ensureChannels creates the notification channels. currentFcmToken turns the
 * Firebase Messaging token request into a suspend call that resumes with the token.
 */
package com.peldanor.sponic.push

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.peldanor.sponic.R
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.network.PushTokenClient
import com.peldanor.sponic.sendSkippedReport
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

suspend fun currentFcmToken(): String? = suspendCancellableCoroutine { cont ->
    FirebaseMessaging.getInstance().token
        .addOnSuccessListener { cont.resume(it) }
        .addOnFailureListener {
            SentryLogcatAdapter.w("SponicPush", "Failed to fetch FCM token", it)
            // A failed fetch resumes with null instead of throwing.
            cont.resume(null)
        }
}

class SponicMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val context = applicationContext
        // The service may stop right after this returns, so the call runs on the process scope.
        scope.launch { registerNewToken(context, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val title = data["title"] ?: message.notification?.title
        val body = data["body"] ?: message.notification?.body
        // A silent push (a command without text) shows nothing.
        if (!title.isNullOrBlank() || !body.isNullOrBlank()) {
            showNotification(this, data, title, body)
        }
        pushCommandFrom(data, message.messageId)?.let { dispatchCommand(this, it) }
    }

    companion object {
        private const val TAG = "SponicPush"
        private const val APP = "spotka"
        private const val APP_VERSION = "0.6.395"
        private const val MAIN_ACTIVITY = "com.peldanor.sponic.MainActivity"

        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_INVITATIONS = "invitations"
        const val CHANNEL_CALENDAR = "calendar"
        const val CHANNEL_GENERAL = "general"

        /** The actions PushCommandCollector acts on; other data pushes only notify. */
        val COMMAND_ACTIONS = setOf(
            "navigate",
            "voice_telemetry.capture",
            "spotscreen.capture",
            "interview.start",
            "consim.start",
            "consim.stop",
        )

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Creates every channel a push notification can use; repeating it changes nothing. */
        fun ensureChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannels(
                listOf(
                    NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH),
                    NotificationChannel(CHANNEL_INVITATIONS, "Invitations", NotificationManager.IMPORTANCE_HIGH),
                    NotificationChannel(CHANNEL_CALENDAR, "Calendar", NotificationManager.IMPORTANCE_DEFAULT),
                    NotificationChannel(CHANNEL_GENERAL, "Updates", NotificationManager.IMPORTANCE_DEFAULT),
                )
            )
        }

        /** The channel for a push target, e.g. "messages_thread" goes to [CHANNEL_MESSAGES]. */
        fun channelFor(target: String?): String = when (target) {
            "messages", "messages_thread" -> CHANNEL_MESSAGES
            "invitation", "ideas", "event_feedback" -> CHANNEL_INVITATIONS
            "calendar", "Calendar" -> CHANNEL_CALENDAR
            else -> CHANNEL_GENERAL
        }

        /**
         * Builds the command for a data push whose `action` is one of [COMMAND_ACTIONS], or null.
         * Routing fields take the `sg_*` key first and the legacy key second, as PushIntentExtras
         * does for a tapped notification. Without a `nonce` the message id stands in, so a
         * replayed command is not handled twice.
         */
        fun pushCommandFrom(data: Map<String, String>, messageId: String?): PushCommand? {
            val action = data["action"]?.trim()?.takeIf { it in COMMAND_ACTIONS } ?: return null
            fun pick(vararg keys: String) = PushIntentExtras.firstNonBlank(data, *keys)
            return PushCommand(
                action = action,
                personaSlug = pick("persona_slug"),
                targetScreen = pick("sg_target", "target_screen"),
                autoStart = data["auto_start"]?.trim()?.lowercase() in setOf("true", "1"),
                runId = pick("run_id"),
                nonce = pick("nonce") ?: messageId,
                requestId = pick("request_id"),
                resultId = pick("result_id"),
                conversationId = pick("sg_conversation_id", "conversation_id"),
                conversationKind = pick("sg_kind", "kind"),
                calendarEventId = pick("sg_calendar_event_id", "calendar_event_id"),
                feedbackSourceTable = pick("sg_source_table", "source_table"),
                feedbackSourceId = pick(
                    "sg_source_id", "source_id", "sg_event_id", "event_id", "sg_gathering_id", "gathering_id",
                ),
                invitationId = pick("sg_invitation_id", "invitation_id"),
                invitationTab = pick("sg_tab", "tab"),
                pageKey = pick("page_key"),
                pageParams = pageParamsOf(data["page_params"]),
            )
        }

        /** `page_params` is a JSON object of strings; anything else gives no params. */
        private fun pageParamsOf(raw: String?): Map<String, String> {
            if (raw.isNullOrBlank()) return emptyMap()
            val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
            return obj.keys().asSequence().associateWith { obj.optString(it) }
        }

        /**
         * Puts the command on the bus. A screenshot request is refused here while the app is in
         * the background or the device is locked, and the refusal is reported to the backend.
         */
        fun dispatchCommand(context: Context, cmd: PushCommand) {
            if (cmd.action == "spotscreen.capture") {
                val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                val locked = keyguard?.isDeviceLocked == true
                if (!SpotscreenCaptureGate.mayDispatchFromPush(locked)) {
                    reportCaptureSkipped(context, cmd, SpotscreenCaptureGate.dispatchSkipReason(locked))
                    return
                }
            }
            PushCommandBus.submit(cmd)
        }

        private fun reportCaptureSkipped(context: Context, cmd: PushCommand, reason: String) {
            val requestId = cmd.requestId?.takeIf { it.isNotBlank() } ?: return
            val resultId = cmd.resultId?.takeIf { it.isNotBlank() } ?: return
            val appContext = context.applicationContext
            scope.launch {
                val auth = SecurePrefs.open(appContext)
                    .getString(ProfileKeys.SUPABASE_ACCESS_TOKEN, null)
                    ?.takeIf { it.isNotBlank() } ?: return@launch
                sendSkippedReport(
                    auth = auth,
                    requestId = requestId,
                    resultId = resultId,
                    deviceInstanceId = deviceInstanceId(appContext).orEmpty(),
                    reason = reason,
                )
            }
        }

        /**
         * Shows one notification. Every data entry rides along as a string extra of the tap
         * intent, so MainActivity reads the target and ids through PushIntentExtras.
         */
        fun showNotification(context: Context, data: Map<String, String>, title: String?, body: String?) {
            ensureChannels(context)
            val target = PushIntentExtras.firstNonBlank(data, "sg_target", "target_screen")
            val tap = Intent().setClassName(context, MAIN_ACTIVITY).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data.forEach { (key, value) -> putExtra(key, value) }
            }
            val notificationId = (System.currentTimeMillis() and 0x7fffffff).toInt()
            val pending = PendingIntent.getActivity(
                context,
                notificationId,
                tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, channelFor(target))
                .setSmallIcon(R.drawable.spotka_app_icon)
                .setColor(ContextCompat.getColor(context, R.color.sponic_green))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            try {
                NotificationManagerCompat.from(context).notify(notificationId, notification)
            } catch (e: SecurityException) {
                // Notification permission withdrawn (Android 13+): nothing is shown.
                SentryLogcatAdapter.w(TAG, "Notification not shown", e)
            }
        }

        private fun deviceInstanceId(context: Context): String? =
            context.getSharedPreferences(SpotscreenCaptureGate.DEVICE_PREFS, Context.MODE_PRIVATE)
                .getString(SpotscreenCaptureGate.KEY_DEVICE_ID, null)

        /**
         * Registers [token] for the stored session. Signed out (no access token) nothing is sent;
         * the activity registers the token after the next sign-in.
         */
        suspend fun registerNewToken(context: Context, token: String): Boolean {
            val prefs = SecurePrefs.open(context)
            val auth = prefs.getString(ProfileKeys.SUPABASE_ACCESS_TOKEN, null)
                ?.takeIf { it.isNotBlank() } ?: return false
            val devicePrefs = context.getSharedPreferences(SpotscreenCaptureGate.DEVICE_PREFS, Context.MODE_PRIVATE)
            // Diagnostics are requested only when both the remote diagnostics setting and debug
            // mode are on, as in the activity's registration.
            val diagnosticsDesired = prefs.getBoolean("remote_diagnostics_enabled", false) &&
                prefs.getBoolean("debug_mode", false)
            val registered = PushTokenClient().register(
                authToken = auth,
                fcmToken = token,
                app = APP,
                deviceLabel = Build.MODEL ?: "Android",
                appVersion = APP_VERSION,
                osVersion = "Android ${Build.VERSION.RELEASE}",
                locale = prefs.getString("user_lang", null),
                deviceInstanceId = devicePrefs.getString(SpotscreenCaptureGate.KEY_DEVICE_ID, null),
                remoteDiagnosticsEnabled = diagnosticsDesired,
            )
            if (registered) {
                devicePrefs.edit().putString("last_registered_fcm_token", token).apply()
            }
            return registered
        }
    }
}
