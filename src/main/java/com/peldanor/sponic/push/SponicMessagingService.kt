/*
 * Turns the Firebase Messaging token request into a suspend call that resumes with the token.
 */
package com.peldanor.sponic.push

import com.google.firebase.messaging.FirebaseMessaging
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.suspendCancellableCoroutine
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
