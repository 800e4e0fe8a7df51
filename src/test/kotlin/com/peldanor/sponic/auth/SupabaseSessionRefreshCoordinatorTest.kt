/*
 * Exercises SupabaseSessionRefreshCoordinator against plain ServerSocket listeners on loopback at
 * AppHost.backendPort, so each test decides when, and whether, a refresh request is answered. The
 * tests cover four cases. Rotated tokens may be saved only while the spent token is still stored,
 * concurrent refreshes of one token share a single network call, a newer session stored mid-flight
 * is handed back, and a blank token is refused before any connection. In the coalescing test the
 * listener counts accepted connections, and that count is the measure of outgoing calls.
 */
package com.peldanor.sponic.auth

import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseSessionRefreshCoordinatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun rotatedTokensArePersistedOnlyWhileTheSpentTokenIsStillStored() {
        // Only two equal, non-empty tokens allow the save; a different or null first token, or two
        // empty strings, refuse it.
        assertTrue(SupabaseSessionRefreshCoordinator.mayPersistRotation("rt-1", "rt-1"))
        assertFalse(SupabaseSessionRefreshCoordinator.mayPersistRotation("rt-2", "rt-1"))
        assertFalse(SupabaseSessionRefreshCoordinator.mayPersistRotation(null, "rt-1"))
        assertFalse(SupabaseSessionRefreshCoordinator.mayPersistRotation("", ""))
    }

    @Test
    fun concurrentRefreshesWithTheSameTokenShareOneCall() = runBlocking {
        // Stands in for the auth server at BuildConfig.SUPABASE_URL: it takes connections and
        // answers none until the test closes them, so the first refresh stays in flight.
        val server = ServerSocket(AppHost.backendPort, 50, InetAddress.getByName("127.0.0.1"))
        // Accepted connections stand for the refresh calls that reached the network.
        val connections = AtomicInteger()
        val held = CopyOnWriteArrayList<Socket>()
        // While hold is true, accepted sockets are parked unanswered so the call stays in flight;
        // once it is false, new connections are closed at once.
        val hold = AtomicBoolean(true)
        thread(isDaemon = true) {
            // runCatching ends the loop quietly when server.close in the finally block makes
            // accept throw.
            runCatching {
                while (true) {
                    val socket = server.accept()
                    connections.incrementAndGet()
                    if (hold.get()) held += socket else socket.close()
                }
            }
        }
        try {
            val first = async(Dispatchers.IO) { SupabaseSessionRefreshCoordinator.refresh(context, "rt-shared") }
            // The second refresh starts only after the first has reached the server, so it is sure
            // to arrive while the first is pending.
            while (connections.get() == 0) delay(10)
            val second = async(Dispatchers.IO) { SupabaseSessionRefreshCoordinator.refresh(context, "rt-shared") }
            // The pause gives the second call time to open a connection of its own; a count still
            // at 1 afterwards shows it joined the first.
            delay(300)
            assertEquals(1, connections.get())
            hold.set(false)
            // Closing the held sockets makes the first call finish without a reply, which releases
            // both awaits.
            held.forEach { it.close() }
            // The follower receives the leader's very result.
            assertSame(first.await(), second.await())

            // Once settled, the same token starts a fresh call.
            val before = connections.get()
            // This call's connection is closed at once because hold is now false; a higher count
            // shows a new call was made instead of the settled result being reused.
            SupabaseSessionRefreshCoordinator.refresh(context, "rt-shared")
            assertTrue(connections.get() > before)
        } finally {
            server.close()
            held.forEach { it.close() }
        }
    }

    @Test
    fun aRefreshOvertakenByANewerStoredSessionHandsBackThatSession() = runBlocking {
        FakeAndroidKeyStore.install()
        // Expiry time for both stored sessions, one hour past now in milliseconds.
        val hour = System.currentTimeMillis() + 3_600_000
        // Seeds storage with rt-old, the token the refresh below spends.
        SupabaseSessionRefreshCoordinator.persistRotatedSession(context, SupabaseSessionClient.Session("at-old", "rt-old", hour))
        val server = ServerSocket(AppHost.backendPort, 50, InetAddress.getByName("127.0.0.1"))
        val accepted = CompletableDeferred<Socket>()
        // Accepts a single connection; the test reads the request and writes the reply itself.
        thread(isDaemon = true) { runCatching { accepted.complete(server.accept()) } }
        try {
            val refresh = async(Dispatchers.IO) { SupabaseSessionRefreshCoordinator.refresh(context, "rt-old") }
            val socket = accepted.await()
            val reader = socket.getInputStream().bufferedReader()
            // Reads up to the blank line that ends the request headers, so the newer session is
            // stored and the reply written only after the request has reached the server.
            while (reader.readLine().orEmpty().isNotEmpty()) Unit
            // While the request is at the server, a sign-in stores a newer session unguarded.
            SupabaseSessionRefreshCoordinator.persistRotatedSession(context, SupabaseSessionClient.Session("at-newer", "rt-newer", hour))
            // A successful rotation reply; body.length serves as Content-Length because the body
            // is plain ASCII, so characters equal bytes.
            val body = """{"access_token":"at-rotated","refresh_token":"rt-rotated","expires_in":3600}"""
            socket.getOutputStream().write(
                "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray(),
            )
            // When the reply arrives the stored refresh token is rt-newer, not the spent rt-old,
            // which is the case the first test shows mayPersistRotation refusing.
            val result = refresh.await()
            socket.close()
            // The rotated tokens are dropped and the newer stored session is handed back.
            assertEquals("at-newer", (result as? SupabaseSessionClient.Result.Ok)?.session?.accessToken ?: error("refresh gave $result"))
        } finally {
            server.close()
        }
    }

    @Test
    fun aBlankRefreshTokenIsRefusedWithoutACall() = runBlocking {
        // A space-only token counts as blank and is refused before any connection, so no listener
        // is needed.
        val result = SupabaseSessionRefreshCoordinator.refresh(context, " ")
        assertEquals("missing_refresh_token", (result as SupabaseSessionClient.Result.Error).errorCode)
    }
}
