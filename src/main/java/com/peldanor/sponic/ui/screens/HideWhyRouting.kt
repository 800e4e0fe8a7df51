/*
 * Builds the hide_reason request body for a passed invite or idea, and decides when a reason is
 * offered after a pass; a body is sent only when the map is non-null.
 */
package com.peldanor.sponic.ui.screens

/**
 * Body parameters carrying the chosen hide reason. Returns null when the
 * target has no valid, unambiguous id to send — the caller should simply not
 * attach a reason in that case.
 */
fun hideWhyRequestBody(target: HideWhyTarget, bucket: HideWhyBucket): Map<String, String>? =
    when (target) {
        is HideWhyTarget.Invite -> target.invitationId.trim().takeIf { it.isNotEmpty() }?.let { invId ->
            mapOf(
                "action" to "hide_reason",
                "hide_reason" to bucket.wire,
                "invitation_id" to invId,
            )
        }
        is HideWhyTarget.Idea -> {
            // Null ids and whitespace-only ids both become empty here, so both count as absent.
            val cityEventId = target.cityEventId?.trim().orEmpty()
            val activityId = target.activityId?.trim().orEmpty()
            // An idea must carry exactly one id: when both are set or both are empty, no body is
            // built, for example cityEventId "c1" with activityId "a2" returns null.
            when {
                cityEventId.isNotEmpty() && activityId.isEmpty() -> mapOf(
                    "action" to "hide_reason",
                    "hide_reason" to bucket.wire,
                    "city_event_id" to cityEventId,
                )
                activityId.isNotEmpty() && cityEventId.isEmpty() -> mapOf(
                    "action" to "hide_reason",
                    "hide_reason" to bucket.wire,
                    "activity_id" to activityId,
                )
                else -> null
            }
        }
    }

/**
 * Whether the user should be offered a hide-why reason alongside this card's
 * Pass: true when the server state is unknown (null) or "passed".
 */
fun hideWhyOfferedForPass(serverState: String?): Boolean = serverState == null || serverState == "passed"
