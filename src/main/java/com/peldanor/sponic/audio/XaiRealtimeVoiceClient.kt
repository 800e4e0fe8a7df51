/*
 * Realtime voice link for a ConSim role-play. start opens a WebSocket to the ws_url that
 * consim-voice-token returned, authenticated with its short-lived token, configures the session
 * (persona instructions, voice, server-side voice activity detection with the token's thresholds,
 * 16-bit mono PCM at the token's sample rate both ways), then streams the microphone up in 20 ms
 * chunks and plays the persona's audio as it arrives. Transcript deltas of the persona's speech go
 * to onPersonaText; each finished transcript of what the microphone heard (Fern) goes to
 * onFernText. Every callback runs on the main thread. stop closes the socket, stops the microphone
 * and the player, and reports Closed; it is safe to call more than once.
 */
package com.peldanor.sponic.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.peldanor.sponic.network.SponicHttp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * OkHttp WebSocket client of the realtime voice protocol: JSON events with a "type", audio as
 * base64 PCM16 in `input_audio_buffer.append` (up) and `response.output_audio.delta` /
 * `response.audio.delta` (down).
 */
class XaiRealtimeVoiceClient(
    private val wsUrl: String,
    private val token: String,
    private val instructions: String,
    private val voice: String,
    private val sampleRateHz: Int,
    private val vadThreshold: Double,
    private val vadPrefixPaddingMs: Int,
    private val vadSilenceDurationMs: Int,
    private val onStatus: (Status) -> Unit,
    private val onError: (String) -> Unit,
    private val onPersonaText: (String) -> Unit,
    private val onFernText: (String) -> Unit,
) {
    /** Listening = waiting for or hearing Fern; Speaking = the persona's audio is playing. */
    enum class Status { Connecting, Listening, Speaking, Closed }

    private val main = Handler(Looper.getMainLooper())
    private val http = SponicHttp.base.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val stopped = AtomicBoolean(false)
    private val started = AtomicBoolean(false)

    @Volatile
    private var socket: WebSocket? = null
    @Volatile
    private var recorder: AudioRecord? = null
    @Volatile
    private var player: AudioTrack? = null
    private var micThread: Thread? = null
    /** Serializes writes to the player off the socket's reader thread. */
    private val playback: ExecutorService = Executors.newSingleThreadExecutor()

    /** Connects and starts streaming; a second call does nothing. */
    fun start() {
        if (stopped.get() || !started.compareAndSet(false, true)) return
        post { onStatus(Status.Connecting) }
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $token")
            .build()
        socket = http.newWebSocket(request, listener)
    }

    /** Ends the session and frees the microphone and player. */
    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        socket?.close(1000, "client stop")
        socket = null
        releaseAudio()
        post { onStatus(Status.Closed) }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (stopped.get()) return
            webSocket.send(sessionUpdate().toString())
            startAudio(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (stopped.get()) return
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            handleEvent(event)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            finish(null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            finish(t.message ?: response?.message ?: "connection_failed")
        }
    }

    private fun sessionUpdate(): JSONObject {
        val pcm = JSONObject().put("type", "audio/pcm").put("rate", sampleRateHz)
        return JSONObject()
            .put("type", "session.update")
            .put(
                "session",
                JSONObject()
                    .put("instructions", instructions)
                    .put("voice", voice)
                    .put(
                        "turn_detection",
                        JSONObject()
                            .put("type", "server_vad")
                            .put("threshold", vadThreshold)
                            .put("prefix_padding_ms", vadPrefixPaddingMs)
                            .put("silence_duration_ms", vadSilenceDurationMs),
                    )
                    .put(
                        "audio",
                        JSONObject()
                            .put("input", JSONObject().put("format", pcm))
                            .put("output", JSONObject().put("format", JSONObject(pcm.toString()))),
                    ),
            )
    }

    private fun handleEvent(event: JSONObject) {
        when (event.optString("type")) {
            "session.created", "session.updated", "input_audio_buffer.speech_started", "response.done" ->
                post { onStatus(Status.Listening) }
            "response.output_audio.delta", "response.audio.delta" -> {
                val pcm = runCatching { Base64.decode(event.optString("delta"), Base64.DEFAULT) }.getOrNull()
                if (pcm != null && pcm.isNotEmpty()) {
                    post { onStatus(Status.Speaking) }
                    // Rejected once stop has shut the player's executor down.
                    runCatching { playback.execute { player?.write(pcm, 0, pcm.size) } }
                }
            }
            "response.output_audio_transcript.delta", "response.audio_transcript.delta" -> {
                val delta = event.optString("delta")
                if (delta.isNotEmpty()) post { onPersonaText(delta) }
            }
            "conversation.item.input_audio_transcription.completed" -> {
                val transcript = event.optString("transcript")
                if (transcript.isNotBlank()) post { onFernText(transcript) }
            }
            "error" -> {
                val message = event.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: event.optString("message").ifBlank { "realtime_error" }
                post { onError(message) }
            }
        }
    }

    /** The caller holds RECORD_AUDIO before start (ConSimVoiceScreen asks for it). */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun startAudio(webSocket: WebSocket) {
        if (stopped.get()) return
        try {
            val outMin = AudioTrack.getMinBufferSize(
                sampleRateHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            player = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRateHz)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(outMin, sampleRateHz / 5 * 2))
                .build()
                .also { it.play() }

            // 20 ms of 16-bit mono samples per chunk.
            val chunkBytes = sampleRateHz / 50 * 2
            val inMin = AudioRecord.getMinBufferSize(
                sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(inMin, chunkBytes * 4),
            )
            recorder = rec
            rec.startRecording()
            micThread = Thread({
                val buffer = ByteArray(chunkBytes)
                while (!stopped.get()) {
                    val n = rec.read(buffer, 0, buffer.size)
                    if (n <= 0) continue
                    val audio = Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP)
                    webSocket.send(
                        JSONObject().put("type", "input_audio_buffer.append").put("audio", audio).toString(),
                    )
                }
            }, "consim-mic").also { it.start() }
        } catch (e: Exception) {
            post { onError(e.message ?: "audio_unavailable") }
            stop()
        }
    }

    /** Called when the socket ends; a failure while still running is reported before Closed. */
    private fun finish(error: String?) {
        if (!stopped.compareAndSet(false, true)) return
        releaseAudio()
        if (error != null) post { onError(error) }
        post { onStatus(Status.Closed) }
    }

    @Synchronized
    private fun releaseAudio() {
        micThread = null
        recorder?.let {
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
        val track = player
        player = null
        playback.execute {
            track?.let {
                runCatching { it.stop() }
                it.release()
            }
        }
        playback.shutdown()
    }

    private fun post(block: () -> Unit) {
        main.post(block)
    }
}
