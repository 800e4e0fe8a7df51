/*
 * Maps each way a report was captured to its capture_source form value.
 */
package com.peldanor.sponic.network

/**
 * Wire values for the multipart `capture_source` field.
 */
enum class CaptureSource(val formValue: String) {
    FORM("form"),
    FERN_PREFILL("fern_prefill"),
    FAST_CAPTURE("fast_capture"),
}
