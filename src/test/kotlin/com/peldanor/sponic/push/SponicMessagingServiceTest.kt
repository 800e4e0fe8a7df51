/*
 * Drives SponicMessagingService.onMessageReceived directly with hand-built RemoteMessages and
 * checks its two outputs: a notification read through the NotificationManager shadow, and
 * PushCommand entries read from the replay cache of PushCommandBus.commands. Every test goes
 * through push(), which puts the given pairs into the message data. A push with title and body
 * becomes a notification, and a push with an action becomes a bus command. SpotscreenCaptureGate
 * is shared state that the third test sets and then sets back to false.
 */
package com.peldanor.sponic.push

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SponicMessagingServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    /**
     * JUnit makes a new instance for each test, so each test gets its own service, created through
     * Robolectric's service controller.
     */
    private val service = Robolectric.setupService(SponicMessagingService::class.java)

    /**
     * When the data has no "nonce" key, the message id becomes the command's nonce ("m2" gives
     * "m2"). When the data has one, that value wins ("m5" with "n-capture-2" gives "n-capture-2").
     */
    private fun push(id: String, vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId(id).setData(mapOf(*data)).build())

    @Test
    fun aDataPushWithTextBecomesANotificationThatOpensItsTarget() {
        push("m1", "title" to "Ola", "body" to "See you at 7?", "sg_target" to "messages_thread", "conversation_id" to "c42")

        // single() fails the test on zero notifications and also on more than one.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(SponicMessagingService.CHANNEL_MESSAGES, posted.channelId)
        // The channel must also exist on the manager, so the service has to create it before
        // posting.
        assertNotNull(notifications.getNotificationChannel(posted.channelId))
        assertEquals("Ola", shadowOf(posted).contentTitle)
        assertEquals("See you at 7?", shadowOf(posted).contentText)
        // The saved intent is the one the tap would fire. Its extras are read back through
        // PushIntentExtras, the same accessors the app uses.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.peldanor.sponic.MainActivity", tap.component?.className)
        assertEquals("messages_thread", PushIntentExtras.target(tap))
        assertEquals("c42", PushIntentExtras.conversationId(tap))
    }

    @Test
    fun aCommandPushBecomesAPushCommandOnTheBus() {
        push(
            "m2",
            "action" to "navigate", "target_screen" to "calendar", "sg_calendar_event_id" to "ev7",
            "page_params" to """{"tab":"past"}""",
        )

        // last() throws on an empty cache, so a push that never reached the bus fails here.
        val cmd = PushCommandBus.commands.replayCache.last()
        assertEquals("navigate", cmd.action)
        assertEquals("calendar", cmd.targetScreen)
        assertEquals("ev7", cmd.calendarEventId)
        // page_params arrives as a JSON string and must come out parsed into a map.
        assertEquals(mapOf("tab" to "past"), cmd.pageParams)
        assertEquals("m2", cmd.nonce)
        // A command without text shows nothing.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun otherActionsAndBackgroundScreenshotRequestsStayOffTheBus() {
        // A capture request reaches the bus only while the gate says the activity is resumed, so
        // it is closed first.
        SpotscreenCaptureGate.setActivityResumed(false)
        push("m3", "action" to "spotscreen.capture", "request_id" to "r1", "nonce" to "n-capture")
        push("m4", "action" to "unknown.thing", "nonce" to "n-unknown")
        // Only the last replayed nonce is compared, so these checks hold even if commands from
        // earlier tests are still in the cache.
        val last = PushCommandBus.commands.replayCache.lastOrNull()
        assertNotEquals("n-capture", last?.nonce)
        assertNotEquals("n-unknown", last?.nonce)

        SpotscreenCaptureGate.setActivityResumed(true)
        push("m5", "action" to "spotscreen.capture", "request_id" to "r1", "nonce" to "n-capture-2")
        assertEquals("n-capture-2", PushCommandBus.commands.replayCache.last().nonce)
        // Closes the gate again so later tests start from the same state as this one.
        SpotscreenCaptureGate.setActivityResumed(false)
    }
}
