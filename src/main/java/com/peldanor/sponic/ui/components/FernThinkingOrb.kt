/*
 * Turns agent connection and status signals into a visual orb state, maps that state to motion
 * parameters, and paints the orb as particles on a Compose canvas. resolveFernOrbState picks a
 * FernOrbState from the connection phase, speaking and stall flags, the raw agent state attribute
 * and an optional action. fernOrbMotion turns that state, the reduced-motion flag and the audio
 * level into particle counts, speeds and alpha. normalizeFernOrbConfig clamps the server-supplied
 * variant, speed and per-state pacing, and the product of speed and pacing sets how fast the phase
 * advances. FernThinkingOrb accumulates that phase in a frame loop and then draws either a hybrid
 * layout for Thinking, Searching and Working or the concentric legacy ring.
 */
package com.peldanor.sponic.ui.components

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.network.LivekitTokenClient
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// === Agent state attribute ===

const val FERN_AGENT_STATE_ATTRIBUTE = "lk.agent.state"

/** Derive [FernAgentState] from LiveKit participant attributes. */
fun fernAgentStateFromAttributes(attributes: Map<String, String>?): FernAgentState? =
    FernAgentState.fromWire(attributes?.get(FERN_AGENT_STATE_ATTRIBUTE))

// === Orb state resolver ===

/**
 * Resolve which visual lifecycle state the orb should be in, in this priority order:
 *  1. Idle connection → Idle
 *  2. Pre-agent / waiting phases, or host not joined yet → Connecting
 *  3. Agent initializing → Connecting
 *  4. Agent speaking → Speaking
 *  5. Stall recovery active → Stalled
 *  6. Action intent attribute (if supplied) → Searching / Working
 *  7. Derived Thinking heuristic → Thinking
 *  8. Default idle-agent state → Listening
 *
 * [connection] is compared case-insensitively against the known connection phase names.
 */
fun resolveFernOrbState(
    connection: String,
    agentSpeaking: Boolean = false,
    agentThinking: Boolean = false,
    agentStalled: Boolean = false,
    /** Raw LiveKit agent participant state attribute value. */
    agentState: String? = null,
    /** Optional action intent attribute; takes precedence over the derived Thinking heuristic. */
    agentAction: FernOrbAction? = null,
    hostHasJoined: Boolean = true,
): FernOrbState {
    // Branches are tried top to bottom, so an idle connection wins over every agent signal. Any
    // listed pre-agent phase, or a host that has not joined, falls through to the final else and
    // yields Connecting. For example, connection "Connected" with hostHasJoined false gives
    // Connecting.
    return when {
        connection.lowercase() == "idle" -> FernOrbState.Idle
        // Only lowercase() is applied before the membership test. So "Requesting_Token" matches
        // "requesting_token", but surrounding spaces would not match.
        connection.lowercase() !in listOf("connecting", "requesting", "requestingtoken", "requesting_token", "waiting_agent", "waitingforagent")
            && hostHasJoined
        -> {
        // The attribute is parsed once and then reused by every check below.
        val wire = FernAgentState.fromWire(agentState)
        // Initializing is checked before the speaking flag, so an agent that reports Initializing
        // shows Connecting even while agentSpeaking is true.
        if (wire == FernAgentState.Initializing) {
            FernOrbState.Connecting
        } else if (wire == FernAgentState.Speaking || agentSpeaking) {
            // Either the wire value or the local speaking flag selects Speaking. This check runs
            // before the stall check, so speaking hides a stall.
            FernOrbState.Speaking
        } else if (agentStalled) {
            FernOrbState.Stalled
        } else when (agentAction) {
            FernOrbAction.Searching -> FernOrbState.Searching
            FernOrbAction.Working   -> FernOrbState.Working
            null -> {
                when {
                    // An explicit Thinking, Listening or Idle wire value beats the agentThinking
                    // heuristic. The heuristic decides only when the wire state is none of those.
                    wire == FernAgentState.Thinking -> FernOrbState.Thinking
                    wire == FernAgentState.Listening || wire == FernAgentState.Idle -> FernOrbState.Listening
                    agentThinking   -> FernOrbState.Thinking
                    else            -> FernOrbState.Listening
                }
            }
        }
    }
        else -> FernOrbState.Connecting
    }
}

// === Thinking-derivation heuristic ===

/**
 * Classify how long we've been waiting for the agent. Returns (true, false) once
 * [thinkingSilenceSeconds] has passed, (false, true) once [thinkingMaxSeconds] has passed,
 * and (false, false) otherwise.
 */
fun inferThinkingFromWait(
    waitingForAgentSeconds: Int,
    thinkingSilenceSeconds: Int = 1,
    thinkingMaxSeconds: Int = 25,
): Pair<Boolean, Boolean> {
    // Negative inputs are treated as zero. With the defaults (silent 1, max 25), a wait of 0 gives
    // (false, false), a wait of 5 gives (true, false) and a wait of 30 gives (false, true).
    val wait    = waitingForAgentSeconds.coerceAtLeast(0)
    val silent  = thinkingSilenceSeconds.coerceAtLeast(0)
    // The max threshold is raised to at least the silence threshold. For example, silent 10 with
    // max 5 becomes max 10, so at 10 seconds the result goes straight to (false, true).
    val maxWait = thinkingMaxSeconds.coerceAtLeast(silent)
    return when {
        // The max check comes first, so the Thinking flag drops once the max wait has passed. A
        // zero threshold disables its own branch, so silent 0 with max 0 always yields (false,
        // false).
        wait >= maxWait && maxWait > 0 -> false to true
        wait >= silent  && silent  > 0 -> true  to false
        else                           -> false to false
    }
}

// === Motion configuration ===

fun fernOrbMotion(
    state: FernOrbState,
    reducedMotion: Boolean = false,
    /** Voice audio level [0–1]. Scales particle boost and amplitude in Listening and Speaking states. */
    audioLevel: Float = 0f,
): FernOrbMotion {
    // Out-of-range levels are clamped, so 1.4 behaves as 1 and -0.2 behaves as 0.
    val boost = audioLevel.coerceIn(0f, 1f)
    // Idle and Stalled never animate, and reduced motion stops every state. The Connecting branch
    // below sets its own animate value.
    val animate = !reducedMotion && state != FernOrbState.Idle && state != FernOrbState.Stalled

    // Each state below copies these shared defaults and overrides only the fields that differ.
    val base = FernOrbMotion(
        state = state,
        particleCount = 48,
        rings = 3,
        rotationSpeed = 0f,
        direction = 1f,
        radialPulse = 0f,
        pulseSpeed = 0f,
        sweep = 0f,
        cluster = 0f,
        alpha = 0.55f,
        desaturate = false,
        animate = animate,
        audioBoost = 0f,
    )

    return when (state) {
        // Zero particles and zero alpha make the canvas return before drawing anything.
        FernOrbState.Idle -> base.copy(
            particleCount = 0,
            alpha = 0f,
            animate = false,
        )

        // The canvas turns rotationSpeed into radians as 2π × rotationSpeed × phase, so 1/36 gives
        // one full turn every 36 phase units.
        FernOrbState.Connecting -> base.copy(
            particleCount = 36,
            rings = 2,
            rotationSpeed = if (!reducedMotion) 1f / 36f else 0f,
            alpha = 0.4f,
            animate = !reducedMotion,
        )

        // Breathing amplitude grows with voice level. For example, boost 0.5 gives 0.018 + 0.0175
        // = 0.0355 of the radius.
        FernOrbState.Listening -> base.copy(
            rotationSpeed = 0f,
            radialPulse = if (!reducedMotion) 0.018f + boost * 0.035f else 0f,
            pulseSpeed = if (!reducedMotion) 0.65f else 0f,
            alpha = 0.62f,
            audioBoost = boost,
        )

        // A direction of -1 makes the legacy ring turn the opposite way, one turn every 24 phase
        // units.
        FernOrbState.Thinking -> base.copy(
            particleCount = 56,
            rings = 4,
            rotationSpeed = if (!reducedMotion) 1f / 24f else 0f,
            direction = -1f,
            radialPulse = if (!reducedMotion) 0.012f else 0f,
            pulseSpeed = if (!reducedMotion) 0.55f else 0f,
            alpha = 0.7f,
        )

        // At full voice level the amplitude reaches 0.025 + 0.06 = 0.085 of the radius, the
        // largest of any state.
        FernOrbState.Speaking -> base.copy(
            particleCount = 60,
            rings = 3,
            rotationSpeed = 0f,
            radialPulse = if (!reducedMotion) 0.025f + boost * 0.06f else 0f,
            pulseSpeed = if (!reducedMotion) 0.8f else 0f,
            alpha = 0.78f,
            audioBoost = boost,
        )

        // The legacy sweep of 0.85 gives an arc width of (0.55 + 0.2975)π ≈ 0.85π, of which
        // particles within half are kept.
        FernOrbState.Searching -> base.copy(
            particleCount = 52,
            rings = 3,
            rotationSpeed = if (!reducedMotion) 1f / 16f else 0f,
            sweep = if (!reducedMotion) 0.85f else 0f,
            alpha = 0.72f,
        )

        // In the legacy ring, cluster 0.65 narrows each group's spread to 0.55 × (1 − 0.26) =
        // 0.407 rad.
        FernOrbState.Working -> base.copy(
            particleCount = 54,
            rings = 3,
            rotationSpeed = if (!reducedMotion) 1f / 20f else 0f,
            direction = -1f,
            cluster = if (!reducedMotion) 0.65f else 0f,
            alpha = 0.7f,
        )

        // Stalled is fixed and greyed. desaturate switches the canvas to its grey color and
        // disables the every-fifth accent dots.
        FernOrbState.Stalled -> base.copy(
            particleCount = 40,
            rings = 2,
            rotationSpeed = 0f,
            radialPulse = 0f,
            alpha = 0.35f,
            desaturate = true,
            animate = false,
        )
    }
}

// === FERN orb config — hybrid / legacy variant and per-state pacing ===

fun clampFernOrbNumber(value: Float?, min: Float, max: Float, fallback: Float): Float {
    // Null, NaN and infinite values return the fallback; anything else is clamped. For example, 5
    // in [0.05, 3] becomes 3 and 0 becomes 0.05.
    if (value == null || !value.isFinite()) return fallback
    return minOf(max, maxOf(min, value))
}

/**
 * Normalize a raw [LivekitTokenClient.OrbConfigDto] from the token API response into a clamped
 * [FernOrbConfig]. Falls back to [FernOrbConfig.OLD_SERVER_FALLBACK] when [raw] is null.
 */
fun normalizeFernOrbConfig(raw: LivekitTokenClient.OrbConfigDto?): FernOrbConfig {
    if (raw == null) return FernOrbConfig.OLD_SERVER_FALLBACK

    // The value is trimmed and lowercased, so " LEGACY " selects Legacy. Any other value,
    // including missing, gives Hybrid.
    val variant = when (raw.variant?.trim()?.lowercase()) {
        "legacy" -> FernOrbVariant.Legacy
        "hybrid" -> FernOrbVariant.Hybrid
        "" -> FernOrbVariant.Hybrid
        else -> FernOrbVariant.Hybrid
    }

    // Speed is bounded to [0.05, 3]. A missing or non-finite value becomes 3.
    val speed = clampFernOrbNumber(raw.speed?.toFloat(), min = 0.05f, max = 3f, fallback = 3f)

    // The map starts as a mutable copy of the defaults, so states absent from the server map keep
    // their default pace.
    val statePacing = FernOrbConfig.defaultStatePacing().toMutableMap()
    // Keys that do not name a FernOrbState are skipped instead of failing the whole config.
    raw.state_pacing?.forEach { (key, value) ->
        val state = fernOrbStateFromWire(key) ?: return@forEach
        // Both JSON numbers and numeric strings are accepted. "1.5" becomes 1.5, while "fast"
        // becomes null and falls back.
        val numericValue: Float? = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        // An unparseable value keeps that state's existing default, or 1 if there is none, rather
        // than being dropped.
        statePacing[state] = clampFernOrbNumber(
            numericValue,
            min = 0.05f,
            max = 3f,
            fallback = statePacing[state] ?: 1f,
        )
    }

    return FernOrbConfig(variant = variant, speed = speed, statePacing = statePacing)
}

/** Parse a string as a [FernOrbState] wire value, returning null on unknown input. */
fun fernOrbStateFromWire(value: String?): FernOrbState? {
    // Null input returns null. Otherwise the value is matched case-insensitively against the enum
    // names after trimming, so " thinking " gives Thinking.
    val normalized = value?.trim()?.lowercase() ?: return null
    return FernOrbState.entries.firstOrNull { it.name.lowercase() == normalized }
}

/** Returns the per-state pacing multiplier for [state] from [config], default 1.0. */
fun fernOrbStatePace(state: FernOrbState, config: FernOrbConfig): Float =
    config.statePacing[state] ?: 1f

/**
 * Effective orb angular speed = global speed × per-state pace.
 */
fun fernOrbEffectiveSpeed(state: FernOrbState, config: FernOrbConfig): Float =
    config.speed * fernOrbStatePace(state, config)

/**
 * Phase delta for a single animation frame.
 *
 * @param dt Elapsed seconds since last frame (clamped to [0, 0.1]; non-finite values count as 0).
 * @param state Current lifecycle state.
 * @param config Clamped orb config from [normalizeFernOrbConfig].
 * @param paused When true, returns 0.
 */
fun fernOrbPhaseDelta(
    dt: Float,
    state: FernOrbState,
    config: FernOrbConfig,
    paused: Boolean = false,
): Float {
    if (paused) return 0f
    // A frame gap of 0.25 s counts as 0.1, and negative or NaN gaps count as 0.
    val safeDt = clampFernOrbNumber(dt, min = 0f, max = 0.1f, fallback = 0f)
    // For example, speed 1.5, a state pace of 2 and dt 0.016 give a phase step of 0.048.
    return fernOrbEffectiveSpeed(state, config) * safeDt
}

// === Deterministic particle rendering ===

/** Stable 32-bit integer mix mapped to [0, 1]. */
fun fernOrbHash01(n: Int): Float {
    // Each line multiplies and xor-shifts in wrapping 32-bit Int arithmetic, so equal inputs
    // always give equal outputs. The renderers rely on this to give each particle index a fixed
    // pseudo-random offset.
    var x = (n * 0x9e3779b1.toInt()) xor 0x85ebca6b.toInt()
    x = (x xor (x ushr 16)) * 0x7feb352d
    x = (x xor (x ushr 15)) * 0x846ca68b.toInt()
    x = x xor (x ushr 16)
    // Masking the widened Int reads it as unsigned, and dividing by 2^32 places the result in [0,
    // 1).
    return (x.toLong() and 0xffffffffL) / 4294967296f
}

/**
 * Projects a unit-sphere point into the annulus between [innerR] and [outerR] around ([cx], [cy]).
 * Returns (x, y, ring fraction).
 */
fun projectSphereToAnnulus(
    nx: Float,
    ny: Float,
    nz: Float,
    cx: Float,
    cy: Float,
    innerR: Float,
    outerR: Float,
): Triple<Float, Float, Float> {
    // Depth nz in [-1, 1] maps linearly to a shell fraction in [0.18, 0.90]; nz 0 gives 0.54.
    val shellR = 0.72f * (nz * 0.5f + 0.5f) + 0.18f
    val shellDepth = sqrt(max(0f, 1f - nz * nz * 0.35f))
    // The depth factor stays between 0.88 and 1.0 and equals 1.0 at nz 0.
    val projectionDepth = 0.88f + 0.12f * shellDepth
    // For size 210 (inner 84, outer 101) and nz 0, rawR = 84 + 17 × 0.54 = 93.18.
    val rawR = innerR + (outerR - innerR) * shellR * projectionDepth
    // This keeps a 1.5 px margin from both edges of the annulus.
    val safeR = min(outerR - 1.5f, max(innerR + 1.5f, rawR))
    // Only the direction of (nx, ny) is used; its length is discarded and replaced by the radius
    // from depth.
    val theta = atan2(ny, nx)
    var pxOffset = cos(theta) * safeR
    // The vertical offset is squashed by 0.94, which can pull points near the top and bottom
    // inside the inner margin.
    var pyOffset = sin(theta) * safeR * 0.94f
    // The fallback length of 1 avoids dividing by zero when both offsets are zero.
    val dist = hypot(pxOffset, pyOffset).takeIf { it != 0f } ?: 1f
    // This re-clamps after the squash. For example, at theta π/2 with safeR 85.5, y shrinks to
    // 80.37, which is below 85.5, so the point is scaled back out to 85.5.
    if (dist < innerR + 1.5f) {
        val inv = (innerR + 1.5f) / dist
        pxOffset *= inv
        pyOffset *= inv
    } else if (dist > outerR - 1.5f) {
        val inv = (outerR - 1.5f) / dist
        pxOffset *= inv
        pyOffset *= inv
    }
    // The third value is the shell fraction, not the final pixel radius.
    return Triple(cx + pxOffset, cy + pyOffset, shellR)
}

/** Banded sphere projection for Thinking. */
fun thinkingBandedSphereDots(
    phase: Float,
    motion: FernOrbMotion,
    size: Float = 210f,
    count: Int? = null,
): List<FernOrbDot> {
    // A non-finite or non-positive size falls back to 210 so the geometry below stays valid.
    val safeSize = if (size.isFinite() && size > 0f) size else 210f
    // At least 24 dots are produced, even when the motion asks for fewer.
    val n = max(24, count ?: motion.particleCount)
    val cx = safeSize / 2f
    val cy = safeSize / 2f
    val innerR = safeSize * 0.40f
    val outerR = safeSize / 2f - 4f
    val bandCount = 5
    // Rounding up guarantees each band enough slots. For example, 56 dots give 12 per band.
    val ptsPerBand = ceil(n.toFloat() / bandCount).toInt()
    val solveCycle = 24f
    // This is a double modulo, so negative phases also land in [0, 24).
    val cycle = ((phase % solveCycle) + solveCycle) % solveCycle
    // Scatter rises from 0 to 1 and back over the first 12 units of each cycle, peaking at cycle
    // 6, and stays 0 for the remaining 12.
    val resolveMix = if (cycle < 12f) sin((cycle / 12f) * PI.toFloat()) else 0f
    val bandPhase = phase * 0.025f
    // Bands drift one full turn every 40 phase units (0.025 × 2π per unit).
    val slowBase = bandPhase * PI.toFloat() * 2f
    val alphaMul = motion.alpha

    return List(n) { i ->
        val band = i % bandCount
        // Dots are dealt round-robin across the bands. For example, i = 7 gives band 2, slot 1.
        val slot = i / bandCount
        // The five bands sit at latitudes -0.72, -0.36, 0, 0.36 and 0.72.
        val bandLat = -0.72f + (band / (bandCount - 1f)) * 1.44f
        // Even bands turn forward at full rate and odd bands turn backward at 0.7 of that rate.
        val layoutAz = (band % 2 == 0).let { clockwise ->
            val sign = if (clockwise) 1f else -0.7f
            sign * slowBase + (slot / ptsPerBand.toFloat()) * PI.toFloat() * 2f
        }
        // The hashed offsets are fixed per index and scaled by resolveMix, so dots scatter and
        // then return to the same band layout.
        val solveAz = (fernOrbHash01(i * 17 + 3) - 0.5f) * PI.toFloat() * 2f
        val layoutLat = bandLat
        val solveLat = (fernOrbHash01(i * 31 + 7) - 0.5f) * 0.55f
        // Despite its name, this value is added to the dot radius: the middle band's dots are 0.3
        // px larger.
        val layoutAlpha = when (band) {
            2 -> 0.55f
            else -> 0.25f
        }
        val az = solveAz * resolveMix + layoutAz
        // Clamping away from ±1 keeps ringR above zero, so no dot collapses onto the axis.
        val nz = (layoutLat + solveLat * resolveMix).coerceIn(-0.95f, 0.95f)
        val ringR = sqrt(max(0f, 1f - nz * nz))
        val nx = cos(az) * ringR
        val ny = sin(az) * ringR
        val (x, y) = projectSphereToAnnulus(nx, ny, nz, cx, cy, innerR, outerR)
        val depthFade = 0.75f + (1f - abs(nz)) * 0.25f
        // Alpha dips while dots are scattered. At mix 1 the factor is 0.4 + 0.5 × 0.65 = 0.725,
        // compared with 0.9 at rest.
        val resolveBoost = 1f - resolveMix * 0.35f
        // Every sixth dot is drawn in the accent color.
        FernOrbDot(
            x = x,
            y = y,
            r = layoutAlpha + 1.35f + resolveMix * 0.35f,
            a = alphaMul * (0.4f + 0.5f * resolveBoost) * depthFade,
            gold = i % 6 == 0,
            band = band,
            resolveMix = resolveMix,
        )
    }
}

/** Globe grid + scanning meridian for Searching. */
fun searchingGlobeDots(
    phase: Float,
    motion: FernOrbMotion,
    size: Float = 210f,
    count: Int? = null,
): List<FernOrbDot> {
    val safeSize = if (size.isFinite() && size > 0f) size else 210f
    // At least 30 dots are produced.
    val n = max(30, count ?: motion.particleCount)
    val cx = safeSize / 2f
    val cy = safeSize / 2f
    val innerR = safeSize * 0.40f
    val outerR = safeSize / 2f - 4f
    // Dots form four latitude rows. For example, 52 dots give 13 longitudes per row.
    val lonCount = ceil(n.toFloat() / 4).toInt()
    val twoPi = PI.toFloat() * 2f
    val scanSpeed = 1f / 28f
    // The scanning meridian circles once every 28 phase units, while the grid itself turns once
    // every 60.
    val scanPhase = (phase * scanSpeed) % 1f
    val scanLon = scanPhase * twoPi
    val gridRot = phase * (1f / 60f) * twoPi
    val alphaMul = motion.alpha
    val scanHalf = 0.95f

    return List(n) { i ->
        val latBand = i % 4
        val lonIdx = i / 4
        // The four rows sit at latitudes -0.55, -0.183, 0.183 and 0.55.
        val lat = -0.55f + (latBand / 3f) * 1.1f
        val lon = gridRot + (lonIdx / lonCount.toFloat()) * twoPi
        val nz = lat
        val ringR = sqrt(max(0f, 1f - nz * nz))
        val nx = cos(lon) * ringR
        val ny = sin(lon) * ringR
        val (x, y) = projectSphereToAnnulus(nx, ny, nz, cx, cy, innerR, outerR)
        // This wraps the angular gap into a range centered on zero, so that a gap of 0.2 rad stays
        // 0.2.
        val lonDelta = ((lon - scanLon + PI.toFloat() * 3f) % twoPi) - PI.toFloat()
        // Intensity falls linearly to zero 0.95 rad from the scan line. For example, a gap of
        // 0.475 gives 0.5.
        val scanIntensity = max(0f, 1f - abs(lonDelta) / scanHalf)
        // Dots within about 0.43 rad of the scan line turn gold, as does every seventh dot.
        val gold = scanIntensity > 0.55f || i % 7 == 0
        val sizeBoost = 1.1f * scanIntensity
        FernOrbDot(
            x = x,
            y = y,
            r = 1.2f + sizeBoost + when (latBand) {
                // The two middle rows get slightly larger dots than the polar rows.
                1, 2 -> 0.25f
                else -> 0f
            },
            a = alphaMul * (0.28f + scanIntensity * 0.55f + (1f - abs(nz)) * 0.12f),
            gold = gold,
            scanIntensity = scanIntensity,
        )
    }
}

/** Three tilted elliptical orbits for Working. */
fun workingOrbitDots(
    phase: Float,
    motion: FernOrbMotion,
    size: Float = 210f,
    count: Int? = null,
): List<FernOrbDot> {
    val safeSize = if (size.isFinite() && size > 0f) size else 210f
    // At least 30 dots are produced.
    val n = max(30, count ?: motion.particleCount)
    val cx = safeSize / 2f
    val cy = safeSize / 2f
    val innerR = safeSize * 0.40f
    val outerR = safeSize / 2f - 4f
    // For size 210, midR is 92.5 and band is 17 × 0.42 = 7.14.
    val midR = (innerR + outerR) / 2f
    val band = (outerR - innerR) * 0.42f
    val orbitCount = 3
    // For example, 54 dots give 18 slots per orbit.
    val ptsPerOrbit = ceil(n.toFloat() / orbitCount).toInt()
    val orbitSpeed = 1f / 32f
    val alphaMul = motion.alpha
    val twoPi = PI.toFloat() * 2f

    return List(n) { i ->
        val orbitIdx = i % orbitCount
        val slot = i / orbitCount
        // Orbits are tilted -28°, 0° and +28°
        val tiltAngle = (orbitIdx * 28f - 28f) * (PI / 180).toFloat()
        val layoutAngle = (slot / ptsPerOrbit.toFloat()) * twoPi
        // Orbits 0 and 2 travel forward and orbit 1 travels backward, each completing one lap
        // every 32 phase units.
        val travel = (if (orbitIdx % 2 == 0) 1f else -1f) * (phase * orbitSpeed * twoPi)
        // The 0.7 rad offset per orbit keeps the orbits' start points from lining up.
        val angle = orbitIdx * 0.7f + (layoutAngle + travel)
        // For size 210, orbit 0 has rx = 92.5 + 0.15 × 7.14 ≈ 93.57 and ry = 0.72 × rx.
        val rx = midR + (orbitIdx * 0.12f + 0.15f) * band
        val ry = rx * (0.72f + orbitIdx * 0.04f)
        val ox = cos(angle) * rx
        val oy = sin(angle) * ry * cos(tiltAngle)
        val dist = hypot(ox, oy).takeIf { it != 0f } ?: 1f
        // Because ry is smaller than rx, points near the top and bottom fall inside the inner
        // margin and are scaled radially out to innerR + 2.
        val clampedDist = min(outerR - 2f, max(innerR + 2f, dist))
        val scale = clampedDist / dist
        // The middle orbit gets the larger dots. Alpha oscillates between 0.42 and 0.77 of
        // motion.alpha twice per lap, and every fifth dot is gold.
        FernOrbDot(
            x = cx + ox * scale,
            y = cy + oy * scale,
            r = (if (orbitIdx == 1) 0.45f else 0.2f) + 1.35f,
            a = alphaMul * (0.42f + 0.35f * (0.5f + 0.5f * sin(angle * 2f + orbitIdx))),
            gold = i % 5 == 0,
            orbitIndex = orbitIdx,
        )
    }
}

/** Returns hybrid layout dots for states with full particle rewrites; null otherwise. */
fun hybridCandidateDots(
    state: FernOrbState,
    phase: Float,
    motion: FernOrbMotion,
    size: Float,
): List<FernOrbDot>? = when (state) {
    // Only these three states have hybrid layouts. Null for every other state tells the canvas to
    // draw the legacy ring.
    FernOrbState.Thinking -> thinkingBandedSphereDots(phase, motion, size)
    FernOrbState.Searching -> searchingGlobeDots(phase, motion, size)
    FernOrbState.Working -> workingOrbitDots(phase, motion, size)
    else -> null
}

// === Composable ===

/**
 * Pure-Compose canvas renderer for the FERN thinking-orb O-ring.
 *
 * The visual states are driven by a single [state] parameter; particles are drawn on a
 * [Canvas] and animated by a `withFrameNanos` loop.
 *
 * Reduced-motion is honoured via [forceReducedMotion] or the system animator setting;
 * in reduced-motion mode the ring is steady and perfectly still.
 *
 * @param state Current lifecycle state. Use [resolveFernOrbState] to derive it from
 *   LiveKit + FERN status signals.
 * @param audioLevel Voice amplitude [0–1]. Only meaningful in Listening / Speaking.
 * @param orbConfig Variant and pacing; the hybrid variant draws dedicated layouts for
 *   Thinking, Searching and Working.
 * @param modifier Optional outer modifier.
 * @param size Bounding box of the orb. The legacy ring's inner radius is `size / 2 × 0.75`
 *   and its outer radius `size / 2 − 2` px.
 * @param primaryColor Dominant particle color.
 * @param speakingColor Particle color used during Speaking.
 * @param goldColor Accent color for highlighted particles.
 * @param forceReducedMotion Override for tests / hosts that pre-resolve the preference.
 */
@Composable
fun FernThinkingOrb(
    state: FernOrbState,
    audioLevel: Float = 0f,
    orbConfig: FernOrbConfig = FernOrbConfig.OLD_SERVER_FALLBACK,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    primaryColor: Color = Color(0xFF1F6B3A),
    speakingColor: Color = Color(0xFFB36B00),
    goldColor: Color = Color(0xFFD8A33E),
    /** Override the system reduced-motion check; null defers to the system. */
    forceReducedMotion: Boolean? = null,
) {
    // -- Reduced-motion resolution --------------------------------------------
    val systemDisabled = !ValueAnimator.areAnimatorsEnabled()
    // An explicit override wins. Otherwise, system animations being turned off selects reduced
    // motion.
    val reducedMotion = forceReducedMotion ?: systemDisabled

    val motion = fernOrbMotion(state, reducedMotion, audioLevel)
    val effectiveSpeed = fernOrbEffectiveSpeed(state, orbConfig)

    // -- Phase accumulator: elapsed seconds (capped at 0.1 s per frame) × effective speed
    val phase = remember { mutableFloatStateOf(0f) }

    // The loop restarts whenever animate or the speed changes. phase is remembered, so it
    // continues from its current value instead of resetting.
    LaunchedEffect(motion.animate, effectiveSpeed) {
        // With animation off, no frame loop runs at all, so a still orb costs no per-frame work.
        if (!motion.animate) return@LaunchedEffect

        // The first frame only sets the baseline time, so the first step is not measured from
        // zero.
        var lastNanos = withFrameNanos { it }

        while (true) {
            withFrameNanos { frameNanos ->
                val dt = ((frameNanos - lastNanos) / 1_000_000_000f).coerceAtMost(0.1f)
                // Capping each step at 0.1 s means that after a pause the phase advances by at
                // most 0.1 × speed.
                lastNanos = frameNanos
                // Writing the state value invalidates the Canvas, which redraws with the new phase
                // every frame.
                phase.floatValue += dt * effectiveSpeed
            }
        }
    }

    // Still orbs always paint at phase 0, so reduced-motion and static states look identical on
    // every draw.
    val paintPhase = if (motion.animate) phase.floatValue else 0f
    // The bleed gives the canvas 14 dp of extra room on each side for dots that extend past the
    // logical box.
    val bleed = 14.dp

    // -- Render -------------------------------------------------------------------
    // Canvas paints into bounds larger than the layout `size` box; hybrid particle math
    // still centers in the logical `size`.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier.requiredSize(size + bleed * 2f),
        ) {
            val count = motion.particleCount
            // This is how Idle ends up drawing nothing.
            if (count <= 0 || motion.alpha <= 0f) return@Canvas

            val cssSize = size.toPx()
            // Hybrid coordinates are computed in the logical box and shifted by this offset. For
            // example, 240 px in a 268 px canvas gives an offset of 14.
            val bleedOffset = (this.size.width - cssSize) / 2f
            val dotBase = when {
                state == FernOrbState.Speaking -> speakingColor
                motion.desaturate -> Color(0xFF788076)
                else -> primaryColor
            }
            val dotGold = goldColor
            // In the legacy ring, accent dots use gold while speaking and the primary color
            // otherwise.
            val dotFinal = if (state == FernOrbState.Speaking) goldColor else primaryColor

            // The Legacy variant always takes the ring path below, whatever the state.
            val hybridDots = if (orbConfig.variant == FernOrbVariant.Hybrid) {
                hybridCandidateDots(state, paintPhase, motion, cssSize)
            } else {
                null
            }

            if (hybridDots != null) {
                for (dot in hybridDots) {
                    drawCircle(
                        color = (if (dot.gold) dotGold else dotBase).copy(
                            alpha = dot.a.coerceIn(0f, 1f),
                        ),
                        radius = dot.r,
                        center = Offset(dot.x + bleedOffset, dot.y + bleedOffset),
                    )
                }
                // Hybrid layouts replace the legacy ring entirely instead of drawing on top of it.
                return@Canvas
            }

            // The symmetric bleed keeps the canvas center equal to the logical box center.
            val cx = this.size.width / 2f
            val cy = this.size.height / 2f

            // Legacy ring radii: inner = 0.75 × half size, outer = half size − 2.
            val logicalHalf = cssSize / 2f
            // For a 240 px box, the outer radius is 118 and the inner radius is 90.
            val outerR = logicalHalf - 2f
            val innerR = logicalHalf * 0.75f

            // rot is in radians. For example, Thinking (1/24, direction -1) at phase 12 gives -π.
            val rot = motion.rotationSpeed * paintPhase * motion.direction * 2f * PI.toFloat()

            // Radial breathing: 1 + radialPulse × sin(pulseSpeed × phase), applied to the radius
            val breathRadiusScale = when {
                // Both factors must be positive; Searching and Working have no pulse and keep a
                // scale of 1.
                motion.radialPulse > 0f && motion.pulseSpeed > 0f ->
                    1f + motion.radialPulse * sin(motion.pulseSpeed * paintPhase)
                else -> 1f
            }

            // audioBoost pushes the ring outward and enlarges dots when voice amplitude is high
            val speakBoost = motion.audioBoost

            // Multiple concentric bands
            val rings = maxOf(1, motion.rings)
            // Particles are dealt round-robin across the rings, and their angles are evenly spaced
            // by index around the full circle.
            for (i in 0 until count) {
                val ringIdx = i % rings
                val slotInRing = i.toFloat() / count
                // Outer rings turn faster: ring 2 rotates at 1.36 × rot.
                var angle = slotInRing * 2f * PI.toFloat() +
                    rot * (1f + ringIdx * 0.18f)

                // Searching sweep: only particles within the arc around (rot × 1.6) are drawn,
                // compressed toward its center — a rotating beam effect
                if (state == FernOrbState.Searching && motion.sweep > 0f) {
                    // Particles whose wrapped gap from the beam center exceeds half the arc are
                    // skipped entirely, so Searching draws fewer dots. The ones kept are pulled
                    // toward the center by a factor of 0.35.
                    val arcHalf = (0.55f + motion.sweep * 0.35f) * PI.toFloat()
                    val center = rot * 1.6f
                    val delta = ((angle - center + PI.toFloat() * 3f) %
                        (PI.toFloat() * 2f)) - PI.toFloat()
                    if (abs(delta) > arcHalf / 2f) continue
                    angle = center + delta * 0.35f
                }

                // Working clusters: three groups spaced 2π/3 apart, 12 slots per cluster,
                // spread = 0.55 × (1 − cluster × 0.4)
                if (state == FernOrbState.Working && motion.cluster > 0f) {
                    val clusterCount = 3
                    val anglePerCluster = (PI.toFloat() * 2f) / clusterCount
                    // The fraction i / count picks the cluster, so the first third of the indices
                    // fall in cluster 0. local cycles through [-0.5, 0.5) twelve times around the
                    // ring.
                    val cluster = (slotInRing * clusterCount).toInt() % clusterCount
                    val local = ((slotInRing * 12f) % 1f) - 0.5f
                    val spread = 0.55f * (1f - motion.cluster * 0.4f)
                    val clusterAngle = rot * 1.2f + cluster * anglePerCluster
                    // This replaces the angle set above, so Working clusters ignore the per-ring
                    // rotation factor.
                    angle = clusterAngle + local * spread
                }

                // All rings share the same breathing radial envelope; outer rings fade
                // with their radial position.
                val ringRadialPos = (ringIdx + 0.55f) / rings
                // With 3 rings, radial positions are about 0.183, 0.517 and 0.85 of the way from
                // the inner to the outer radius.
                val baseR = innerR + (outerR - innerR) * ringRadialPos
                val scaledR = baseR * breathRadiusScale

                // Voice level pushes every dot up to 2.5 px outward.
                val drawR = scaledR + speakBoost * 2.5f
                val cx2 = cx + cos(angle) * drawR
                val cy2 = cy + sin(angle) * drawR
                // Inner-ring dots have radius 3.6 and the others 2.7, plus up to 0.35 from voice.
                val dotR = (if (ringIdx == 0) 1.4f else 0.5f) + 2.2f + speakBoost * 0.35f
                // Inner rings are brighter. For example, ring 0 of 3 in Listening gives 0.62 ×
                // (0.45 + 0.55 × 0.817) ≈ 0.557.
                var dotA = motion.alpha * (0.45f + 0.55f * (1f - ringRadialPos))
                // Dim particles away from the beam center during searching
                if (state == FernOrbState.Searching) {
                    // The factor ranges from 0.7 opposite the beam to 1.0 at its center.
                    dotA *= 0.85f + 0.15f * cos(angle - rot * 1.6f)
                }
                val base = if (state == FernOrbState.Speaking) speakingColor else dotBase
                // Every fifth particle uses the accent color unless desaturated
                val isGold = i % 5 == 0 && !motion.desaturate
                val fill = if (isGold) dotFinal else base
                // Alpha is clamped because breathing and boosts can push the computed value
                // outside [0, 1].
                drawCircle(
                    color = fill.copy(alpha = dotA.coerceIn(0f, 1f)),
                    radius = dotR,
                    center = Offset(cx2, cy2),
                )
            }
        }
    }
}
