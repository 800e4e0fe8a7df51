package com.peldanor.sponic.auth

import com.peldanor.sponic.testing.AppHost
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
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
        val connections = AtomicInteger()
        val held = CopyOnWriteArrayList<Socket>()
        val hold = AtomicBoolean(true)
        thread(isDaemon = true) {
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
            while (connections.get() == 0) delay(10)
            val second = async(Dispatchers.IO) { SupabaseSessionRefreshCoordinator.refresh(context, "rt-shared") }
            delay(300)
            assertEquals(1, connections.get())
            hold.set(false)
            held.forEach { it.close() }
            // The follower receives the leader's very result.
            assertSame(first.await(), second.await())

            // Once settled, the same token starts a fresh call.
            val before = connections.get()
            SupabaseSessionRefreshCoordinator.refresh(context, "rt-shared")
            assertTrue(connections.get() > before)
        } finally {
            server.close()
            held.forEach { it.close() }
        }
    }

    @Test
    fun aBlankRefreshTokenIsRefusedWithoutACall() = runBlocking {
        val result = SupabaseSessionRefreshCoordinator.refresh(context, " ")
        assertEquals("missing_refresh_token", (result as SupabaseSessionClient.Result.Error).errorCode)
    }
}
