package com.peldanor.sponic.network

/**
 * One chip the user could remove to broaden matches, with the
 * match count carried alongside it.
 */
data class MatchUnlockChipOption(
    val slug: String = "",
    val label: String? = null,
    /** Mirrors MeetChip.copy_key. */
    val copy_key: String? = null,
    val category_group: String? = null,
    val count: Int = 0,
)
