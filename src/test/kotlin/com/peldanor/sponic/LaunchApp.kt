package com.peldanor.sponic

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README, "Run the app"): starts the replacement backend, optionally stores
 * a signed-in session, launches MainActivity with the given intent, lets it settle, prints the text
 * the window shows and saves a PNG of it. Runs only when -Dsponic.launch is set, so a plain test run
 * skips it. Properties:
 *   sponic.launch.url      a VIEW link, e.g. https://shortlink.example/app/calendar
 *   sponic.launch.extras   push extras as k=v,k2=v2, e.g. sg_target=messages
 *   sponic.launch.signedIn a test alias to sign in before the launch (empty: signed out)
 *   sponic.launch.settleMs how long to let the app run (default 3000)
 *   sponic.launch.png      where to write the picture (default target/launch.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        assumeTrue("set -Dsponic.launch to run the app", System.getProperty("sponic.launch") != null)
        val context: Context = ApplicationProvider.getApplicationContext()
        FakeAndroidKeyStore.install()
        AppHost.resetComposeDispatcher()
        val backend = AppHost.startBackend()
        try {
            System.getProperty("sponic.launch.signedIn")?.takeIf { it.isNotBlank() }?.let {
                println("[app-host] stored session: ${AppHost.storeSession(context, it)}")
            }
            val intent = AppHost.launchIntent(
                context,
                url = System.getProperty("sponic.launch.url")?.takeIf { it.isNotBlank() },
                extras = AppHost.parseExtras(System.getProperty("sponic.launch.extras")),
            )
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            AppHost.settle(System.getProperty("sponic.launch.settleMs")?.toLongOrNull() ?: 3_000L)
            val activity = controller.get()
            println("=== screen text ===")
            AppHost.screenText(activity).forEach { println(it) }
            val png = File(System.getProperty("sponic.launch.png") ?: "target/launch.png").absoluteFile
            AppHost.savePng(activity, png)
            println("=== picture: $png ===")
            controller.pause().stop().destroy()
        } finally {
            backend?.stop()
        }
    }
}
