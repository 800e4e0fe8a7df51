/*
 * Holds one prompt record as optional text fields plus a numeric version, with no behaviour of its
 * own.
 */
package com.peldanor.sponic.model

/**
 * Every property defaults to null, so any subset can be set, and equality or copy() works field by
 * field.
 */
data class InterviewDebugPrompt(
    val title: String? = null,
    val mode: String? = null,
    val action: String? = null,
    val modality: String? = null,
    val prompt_name: String? = null,
    val prompt_code: String? = null,
    val prompt_version: Int? = null,
    val model_id: String? = null,
    val source: String? = null,
    val resolved_instructions: String? = null,
    val system_instruction: String? = null,
    val user_prompt: String? = null,
    val room_metadata: String? = null
)
