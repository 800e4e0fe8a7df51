/*
 * Maps the Fern agent's state strings to constants, tolerant of case and surrounding spaces.
 */
package com.peldanor.sponic.ui.components

enum class FernAgentState(val wire: String) {
    Initializing("initializing"),
    Idle("idle"),
    Listening("listening"),
    Thinking("thinking"),
    Speaking("speaking"),
    ;

    companion object {
        fun fromWire(value: String?): FernAgentState? {
            // Null or unknown input yields null; " SPEAKING " matches Speaking after trimming and
            // lowercasing.
            val normalized = value?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.wire == normalized }
        }
    }
}
