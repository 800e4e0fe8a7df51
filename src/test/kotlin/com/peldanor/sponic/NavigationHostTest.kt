package com.peldanor.sponic

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.push.PushCommand
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.ui.theme.RuntimeBrandColors
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer

/**
 * The navigation host from MainActivity: which screen a cold launch opens (and the restored
 * session's profile pulled from the server), navigation by a push
 * while the app runs, a link that arrives signed out, the return to Home after a long background,
 * the server's brand applied at start, and the backend's answers to diagnostic capture commands. The shown screen is read from the
 * screen_view analytics events (one per screen the host opens) and from the launch route the host
 * keeps for a recreation.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationHostTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private var backend: BackendServer? = null

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        AppHost.resetComposeDispatcher()
        backend = AppHost.startBackend()
        // Consent on and the buffer emptied, so screen views are recorded from here on.
        Analytics.setConsent(context, false)
        Analytics.setConsent(context, true)
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs what the destroyed windows left queued while this test's looper still exists.
        AppHost.settle(100)
        backend?.stop()
    }

    private fun launch(intent: Intent): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            controllers += it
            AppHost.settle(1_000)
        }

    private fun shownScreen(): String? =
        Analytics.recordedEvents().lastOrNull { it.name == "screen_view" }?.properties?.get("screen") as String?

    @Test
    fun aRestoredSessionTakesItsNameFromTheServerProfile() {
        AppHost.storeSession(context, "nav-hydrate", name = "Test Member")
        val prefs = SecurePrefs.open(context)
        val token = checkNotNull(prefs.getString(ProfileKeys.SUPABASE_ACCESS_TOKEN, null))
        runBlocking { ProfileSyncClient().saveProfile(token, mapOf("display_name" to "Ala from the server")) }

        launch(AppHost.launchIntent(context))
        val deadline = System.currentTimeMillis() + 10_000
        while (prefs.getString("user_name", null) != "Ala from the server" && System.currentTimeMillis() < deadline) {
            AppHost.settle(200)
        }
        assertEquals("Ala from the server", prefs.getString("user_name", null))
    }

    @Test
    fun coldLaunchOpensLoginSignedOutHomeSignedInAndALinkOnlyWhenSignedIn() {
        launch(AppHost.launchIntent(context))
        assertEquals("login", shownScreen())

        AppHost.storeSession(context, "nav-cold")
        launch(AppHost.launchIntent(context))
        assertEquals("home", shownScreen())

        launch(AppHost.launchIntent(context, url = "https://shortlink.example/app/calendar"))
        assertEquals("calendar", shownScreen())

        launch(AppHost.launchIntent(context, url = "https://shortlink.example/app/library/media"))
        assertEquals("media", shownScreen())
    }

    @Test
    fun recreationRestoresTheScreenShownBefore() {
        AppHost.storeSession(context, "nav-restore")
        val controller = launch(AppHost.launchIntent(context))
        assertEquals("home", shownScreen())

        // A data push moves the running app to one calendar event.
        PushCommandBus.submit(
            PushCommand("navigate", null, "calendar", false, null, "restore-1", calendarEventId = "ev-7")
        )
        AppHost.settle(500)
        assertEquals(Screen.Calendar(eventId = "ev-7"), decodeLaunchRoute(controller.get().launchNavigationState.encodedRoute))

        controller.recreate()
        AppHost.settle(1_000)
        assertEquals("calendar", shownScreen())
        assertEquals(Screen.Calendar(eventId = "ev-7"), decodeLaunchRoute(controller.get().launchNavigationState.encodedRoute))
    }

    @Test
    fun notificationTapWhileRunningNavigatesInPlace() {
        AppHost.storeSession(context, "nav-push")
        val controller = launch(AppHost.launchIntent(context))
        assertEquals("home", shownScreen())

        controller.newIntent(
            AppHost.launchIntent(
                context,
                extras = mapOf("sg_target" to "messages_thread", "sg_conversation_id" to "conv-42", "sg_kind" to "member"),
            )
        )
        AppHost.settle(500)

        assertEquals("message_thread", shownScreen())
        assertEquals(
            Screen.MessageThread(conversationId = "conv-42", kind = "member"),
            decodeLaunchRoute(controller.get().launchNavigationState.encodedRoute),
        )
    }

    @Test
    fun linkOpenedSignedOutWaitsForSignInThenOpens() {
        launch(AppHost.launchIntent(context, url = "https://shortlink.example/app/calendar"))
        assertEquals("login", shownScreen())
        val prefs = SecurePrefs.open(context)
        assertEquals(AppRoute("calendar", emptyMap()), readPendingSignedOutRoute(prefs))

        // Signed in on the next start: the buffered link opens instead of Home, and is used up.
        AppHost.storeSession(context, "nav-buffered")
        launch(AppHost.launchIntent(context))
        assertEquals("calendar", shownScreen())
        assertNull(readPendingSignedOutRoute(prefs))
    }

    @Test
    fun emailEntryLinkOpensItsTargetTab() {
        AppHost.storeSession(context, "nav-email-entry")
        val uuid = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val controller = launch(AppHost.launchIntent(context, url = "https://app.example/e/event/calendar/$uuid"))
        assertEquals("calendar", shownScreen())
        assertEquals(Screen.Calendar(eventId = uuid), decodeLaunchRoute(controller.get().launchNavigationState.encodedRoute))
    }

    @Test
    fun aReturnAfterMoreThanTwoHoursInTheBackgroundOpensHome() {
        AppHost.storeSession(context, "nav-resume")
        val controller = launch(AppHost.launchIntent(context, url = "https://shortlink.example/app/calendar"))
        assertEquals("calendar", shownScreen())

        controller.pause().stop()
        // Three hours pass: onStop stamped the wall clock, which the test can't move, so the stamp moves back.
        val state = controller.get().launchNavigationState
        state.backgroundedAtMs = checkNotNull(state.backgroundedAtMs) - 3 * 3_600_000L
        controller.start().resume()
        AppHost.settle(500)
        assertEquals("home", shownScreen())
    }

    @Test
    fun theServersBrandColorsAreAppliedAtStart() {
        val rest = checkNotNull(backend) { "the brand test needs its own backend" }.rest
        @Suppress("UNCHECKED_CAST")
        val brands = rest.javaClass.getDeclaredField("brandPresentations").also { it.isAccessible = true }.get(rest)
            as MutableMap<String, Map<String, Any?>>
        brands["spotka"] = mapOf("colors" to mapOf("primary" to "#1B5E40"))

        AppHost.storeSession(context, "nav-brand")
        launch(AppHost.launchIntent(context))
        val deadline = System.currentTimeMillis() + 10_000
        while (RuntimeBrandColors.primary == null && System.currentTimeMillis() < deadline) AppHost.settle(200)
        assertEquals(0xFF1B5E40.toInt(), RuntimeBrandColors.primary?.toArgb())
    }

    @Test
    fun diagnosticCaptureCommandsAreAnsweredToTheBackend() {
        val misc = checkNotNull(backend) { "the diagnostics test needs its own backend" }.misc
        @Suppress("UNCHECKED_CAST")
        fun received(field: String) = misc.javaClass.getDeclaredField(field).also { it.isAccessible = true }.get(misc) as List<Map<String, Any?>>
        // A staff member with debug mode and remote diagnostics on, as Settings left them.
        AppHost.storeSession(context, "nav-diagnostics")
        val prefs = SecurePrefs.open(context)
        val token = checkNotNull(prefs.getString(ProfileKeys.SUPABASE_ACCESS_TOKEN, null))
        runBlocking { ProfileSyncClient().saveProfile(token, mapOf("debug_mode" to true)) }
        prefs.edit().putBoolean("is_staff", true).putBoolean("debug_mode", true).putBoolean("remote_diagnostics_enabled", true).commit()
        launch(AppHost.launchIntent(context)).windowFocusChanged(true)

        PushCommandBus.submit(PushCommand("spotscreen.capture", null, null, false, null, "diag-1", requestId = "rq-1", resultId = "rs-1"))
        PushCommandBus.submit(PushCommand("voice_telemetry.capture", null, null, false, null, "diag-2", requestId = "rq-2", resultId = "rs-2"))
        val deadline = System.currentTimeMillis() + 10_000
        while ((received("screenshots").isEmpty() || received("telemetry").isEmpty()) && System.currentTimeMillis() < deadline) AppHost.settle(200)
        // No push-token registration authorized this device (no FCM here), and no voice session left samples.
        assertEquals("not_authorized", received("screenshots").single()["skip_reason"])
        assertEquals("skipped", received("telemetry").single()["status"])
    }
}
