/*
 * Keeps a rolling timeline of voice readings for one room while recording is on. record clamps
 * levels to 0..100 and appends under a shared lock, wiping the deque whenever the room changes.
 * setActiveRoom and clear act on the same room and deque, and disabling recording clears both.
 * snapshot returns a copy only when the requested room matches the buffered one.
 */
package com.peldanor.sponic.push

/**
 * In-memory voice diagnostics timeline, capped at [CAPACITY] samples for a single room.
 */
object VoiceTelemetryBuffer {
    const val CAPACITY = 400

    data class Sample(
        val t: Long,
        val mic: Int,
        val lp: Int,
        val ls: Boolean,
        val ra: Int,
        val rs: Boolean,
    ) {
        /**
         * Clamps again and turns the flags into 1 or 0, because the constructor itself accepts any
         * values.
         */
        fun toMap(): Map<String, Any> = mapOf(
            "t" to t,
            "mic" to mic.coerceIn(0, 100),
            "lp" to lp.coerceIn(0, 100),
            "ls" to if (ls) 1 else 0,
            "ra" to ra.coerceIn(0, 100),
            "rs" to if (rs) 1 else 0,
        )
    }

    data class Snapshot(
        val roomName: String?,
        val samples: List<Sample>,
        val windowStartMs: Long?,
        val windowEndMs: Long?,
    )

    @Volatile
    private var recordingEnabled: Boolean = false

    @Volatile
    private var activeRoom: String? = null

    private val lock = Any()
    private val samples = ArrayDeque<Sample>(CAPACITY)

    /** Turning recording off also drops everything buffered so far. */
    fun setRecordingEnabled(enabled: Boolean) {
        recordingEnabled = enabled
        if (!enabled) clear()
    }

    fun isRecordingEnabled(): Boolean = recordingEnabled

    fun setActiveRoom(roomName: String?) {
        // A blank name becomes null, which keeps the current room instead of resetting it.
        val next = roomName?.trim()?.takeIf { it.isNotEmpty() }
        synchronized(lock) {
            // Moving from room A to room B drops A's samples, while repeating A or setting a first
            // room keeps them.
            if (activeRoom != null && next != null && activeRoom != next) {
                samples.clear()
            }
            if (next != null) activeRoom = next
        }
    }

    fun clear() {
        synchronized(lock) {
            samples.clear()
            activeRoom = null
        }
    }

    fun record(
        roomName: String?,
        mic: Int,
        lp: Int,
        ls: Boolean,
        ra: Int,
        rs: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        if (!recordingEnabled) return
        val room = roomName?.trim()
        if (room.isNullOrEmpty()) return
        val sample = Sample(
            t = nowMs,
            mic = mic.coerceIn(0, 100),
            lp = lp.coerceIn(0, 100),
            ls = ls,
            ra = ra.coerceIn(0, 100),
            rs = rs,
        )
        synchronized(lock) {
            if (!recordingEnabled) return
            if (activeRoom != null && activeRoom != room) {
                samples.clear()
            }
            activeRoom = room
            // Holds the size at CAPACITY: the 401st sample evicts the oldest, so the window slides
            // forward.
            if (samples.size >= CAPACITY) samples.removeFirst()
            samples.addLast(sample)
        }
    }

    fun snapshot(preferredRoom: String? = null): Snapshot? = synchronized(lock) {
        if (samples.isEmpty()) return null
        // A blank preferredRoom falls back to activeRoom.
        val room = preferredRoom?.trim()?.ifEmpty { activeRoom } ?: activeRoom
        // A different non-blank room yields null rather than another room's samples.
        if (preferredRoom != null && preferredRoom.isNotBlank() && activeRoom != null &&
            preferredRoom.trim() != activeRoom
        ) {
            return null
        }
        // Copied so that later record calls don't change the returned list.
        val list = samples.toList()
        Snapshot(
            roomName = room,
            samples = list,
            windowStartMs = list.firstOrNull()?.t,
            windowEndMs = list.lastOrNull()?.t,
        )
    }

    fun sampleCount(): Int = synchronized(lock) { samples.size }
}
