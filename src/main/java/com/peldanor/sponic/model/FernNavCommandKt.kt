/*
 * Decodes the packet bytes as JSON text and branches on its type field. Each branch reads only the
 * fields its command needs and yields null when they fail its check. Any exception from parsing or
 * reading is caught and also becomes null.
 */
@file:JvmName("FernNavCommandKt")

package com.peldanor.sponic.model

import org.json.JSONObject

/**
 * Decodes an inbound control packet into a [FernNavCommand], or null for
 * an unknown type, an incomplete or invalid command, or a packet that is
 * not valid JSON.
 *
 * Only `type`, `page`, `params`, `mode`, `outcome` and `reason` are read.
 */
fun parseFernNavPacket(bytes: ByteArray): FernNavCommand? {
  return try {
    val obj = JSONObject(String(bytes))
    // optString gives an empty string for a missing type, which falls to the else branch and
    // returns null.
    when (obj.optString("type")) {
      "app.navigate" -> {
        val page = obj.optString("page")
        // optString also turns non-string param values into their string form.
        val params = mutableMapOf<String, String>()
        obj.optJSONObject("params")?.let { p ->
          for (key in p.keys()) params[key] = p.optString(key)
        }
        // Only a complete route becomes a command.
        AppRoutes.isComplete(page, params).takeIf { it }
          ?.let { FernNavCommand.Navigate(AppRoute(page, params)) }
      }
      "app.interview_mode_switch" -> {
        // The match is exact, so "Text" or a missing mode gives null.
        obj.optString("mode").takeIf { it == "text" || it == "voice" }
          ?.let(FernNavCommand::SwitchInterviewMode)
      }
      "app.end_session" -> FernNavCommand.EndSession
      "app.session_closing" -> FernNavCommand.Closing(
        outcome = SessionClosing.outcome(obj.optString("outcome")),
        reason = obj.optString("reason"),
      )
      else -> null
    }
  } catch (_: Exception) {
    null // malformed or non-JSON packets
  }
}
