package com.peldanor.sponic.network

/**
 * Chip suggestions the user could relax to unlock more matches.
 */
data class MatchUnlock(
    val chip_options: List<MatchUnlockChipOption>? = null,
)
