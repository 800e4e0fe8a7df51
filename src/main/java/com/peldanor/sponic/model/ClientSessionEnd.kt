/*
 * Encodes the session-end signal as UTF-8 JSON bytes that carry a Reason's wire string; TOPIC and
 * REPORT_TIMEOUT_MS are constants kept here for the code that sends it.
 */
package com.peldanor.sponic.model

import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Wire shape and reason vocabulary for the `client.session_end` signal.
 */
internal object ClientSessionEnd {
    const val TOPIC = "sponic.client.session_end"
    const val REPORT_TIMEOUT_MS = 400L

    enum class Reason(val wire: String) {
        BACKGROUND("background"),
        END_BUTTON("end_button"),
        NAV_AWAY("nav_away"),
        CONNECT_FAILED("connect_failed"),
        AGENT_GREETING_TIMEOUT("agent_greeting_timeout")
    }

    /**
     * END_BUTTON yields an object with type client.session_end and reason end_button.
     */
    fun payload(reason: Reason): ByteArray {
        return JSONObject()
            .put("type", "client.session_end")
            .put("reason", reason.wire)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }
}
