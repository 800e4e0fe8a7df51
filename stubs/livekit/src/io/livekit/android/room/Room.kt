/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.FlowDelegate
import io.livekit.android.util.FlowObservableOwner
import io.livekit.android.util.flowDelegate
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A LiveKit room, made by [io.livekit.android.LiveKit.create]. [connect] checks the URL and token
 * with the server's `/rtc/validate` endpoint and, when the server accepts the token, the room is
 * connected: [state] moves to CONNECTED and [RoomEvent.Connected] fires. [disconnect] ends it.
 * No media flows and no remote participant joins.
 */
class Room internal constructor(
    private val appContext: Context,
    private val options: RoomOptions,
    private val overrides: LiveKitOverrides,
) : FlowObservableOwner {
    /** Where the room is in its connection. */
    enum class State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
    }

    override val flowDelegates: MutableMap<String, FlowDelegate<*>> = ConcurrentHashMap()

    /** Observable with `room::state.flow`. */
    var state: State by flowDelegate(State.DISCONNECTED)
        private set

    val localParticipant: LocalParticipant = LocalParticipant()

    private val remotes = ConcurrentHashMap<String, RemoteParticipant>()

    /** The remote participants in the room, by identity. */
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotes.toMap()

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)

    /** The room's events; a collector sees those that happen after it starts collecting. */
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = eventFlow
    }

    @Volatile
    private var released = false

    /**
     * Connects to the server at [url] (ws:// or wss://) with the access [token]. Suspends until the
     * server has answered; throws (and leaves the room disconnected) when the URL is not usable,
     * the server cannot be reached or the server rejects the token.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        check(!released) { "Room was released" }
        state = State.CONNECTING
        try {
            val code = withContext(Dispatchers.IO) { validate(url, token) }
            if (code != 200) throw IOException("Could not connect to $url: server answered HTTP $code")
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw e
        }
        state = State.CONNECTED
        eventFlow.tryEmit(RoomEvent.Connected(this))
    }

    /** Leaves the room: tracks are unpublished, [state] moves to DISCONNECTED and [RoomEvent.Disconnected] fires. */
    fun disconnect() {
        if (state == State.DISCONNECTED) return
        localParticipant.unpublishAll()
        remotes.clear()
        state = State.DISCONNECTED
        eventFlow.tryEmit(RoomEvent.Disconnected(this))
    }

    /** Disconnects and frees the room; it cannot be connected again. */
    fun release() {
        disconnect()
        released = true
    }

    /** GET <url as http(s)>/rtc/validate?access_token=<token>; returns the HTTP status. */
    private fun validate(url: String, token: String): Int {
        val httpUrl = url.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http").toHttpUrl()
            .newBuilder()
            .addPathSegments("rtc/validate")
            .addQueryParameter("access_token", token)
            .build()
        httpClient.newCall(Request.Builder().url(httpUrl).get().build()).execute().use { response ->
            return response.code
        }
    }

    private companion object {
        val httpClient: OkHttpClient by lazy { OkHttpClient() }
    }
}
