package com.peldanor.sponic.network

/**
 * Minimal mirror of the web MeetChip.
 */
data class MeetChip(
    val slug: String = "",
    val label: String? = null,
    val copy_key: String? = null,
    val category_group: String? = null,
    /** Optional per-chip parameters. Null = default behaviour. */
    val params: Map<String, String>? = null,
)
