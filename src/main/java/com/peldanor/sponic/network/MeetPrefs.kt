/*
 * Nullable holder for meet preferences: state, prompt, chips and selected values.
 */
package com.peldanor.sponic.network

data class MeetPrefs(
    val state: String? = null,
    val prompt: String? = null,
    val chips: List<MeetChip>? = null,
    val selected: List<String>? = null,
)
