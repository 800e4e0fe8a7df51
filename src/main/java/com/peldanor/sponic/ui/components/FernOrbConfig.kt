/*
 * Holds the resolved orb settings: a variant, a global speed and a per-state pacing map. The
 * companion supplies two presets. contractDefaults builds a new Hybrid config on each call, with
 * Connecting and Thinking paced at half. OLD_SERVER_FALLBACK is one shared Legacy config with
 * every multiplier at 1.0. Both pacing maps are built from FernOrbState.entries, so a lookup by
 * any state finds a value.
 */
package com.peldanor.sponic.ui.components

/**
 * Resolved FernOrb parameters. Consumers read this instead of just the mode enum.
 *
 * @param speed global motion multiplier, expected within [[SPEED_MIN], [SPEED_MAX]]
 * @param statePacing per-state motion multiplier
 */
data class FernOrbConfig(
    val variant: FernOrbVariant,
    val speed: Float,
    val statePacing: Map<FernOrbState, Float>,
) {
    companion object {
        /** Default global motion multiplier. */
        const val DEFAULT_SPEED = 3.0f

        /** Lower and upper bounds for `speed`. */
        const val SPEED_MIN = 0.05f
        /**
         * DEFAULT_SPEED equals SPEED_MAX, so the defaults sit at the top of the range. The
         * constructor neither checks nor clamps speed against these bounds.
         */
        const val SPEED_MAX = 3.0f

        /**
         * Builds the defaults: `hybrid` variant, `speed = 3.0`, 0.5× per-state
         * for `connecting` and `thinking`, 1.0× for everything else.
         */
        fun contractDefaults(): FernOrbConfig = FernOrbConfig(
            variant = FernOrbVariant.Hybrid,
            speed = DEFAULT_SPEED,
            statePacing = defaultStatePacing(),
        )

        /**
         * Per-state pacing: `connecting` and `thinking` at 0.5×, everything
         * else 1.0×.
         */
        fun defaultStatePacing(): Map<FernOrbState, Float> = FernOrbState.entries.associateWith { state ->
            when (state) {
                FernOrbState.Connecting, FernOrbState.Thinking -> 0.5f
                else -> 1.0f
            }
        }

        /**
         * Old-server fallback: the `legacy` variant at 1.0× speed and 1.0×
         * for every state.
         */
        val OLD_SERVER_FALLBACK: FernOrbConfig = FernOrbConfig(
            variant = FernOrbVariant.Legacy,
            speed = 1.0f,
            statePacing = FernOrbState.entries.associateWith { 1.0f },
        )
    }
}
