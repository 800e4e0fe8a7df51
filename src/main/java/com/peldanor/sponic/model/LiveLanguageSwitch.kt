/*
 * Supplies the pure logic behind a live language switch and keeps no state. tapPayload builds the
 * request for the widget, parseSwitched decodes the widget's reply, and resolve decides whether
 * that reply settles the pending switch. Callers should pass resolve the same code they sent with
 * tapPayload. menuOptions, nativeName and alternatesFor build picker rows and suggestions from the
 * fixed lists. Every incoming code goes through normalize first, so casing and surrounding spaces
 * never affect a match.
 */
package com.peldanor.sponic.model

import org.json.JSONObject

/**
 * Live language switch wire protocol + presentation logic. The APK switches
 * the app, then tells the widget and awaits a confirmation event.
 *
 *   • APK → widget, TOPIC `sponic.language.switch`:
 *       { "type":"language.switch", "language":"pl" }
 *   • widget → APK, reply JSON:
 *       { "type":"language.switched", "ok":true, "language":"pl", "requested":"pl" }
 */
object LiveLanguageSwitch {
    const val TOPIC = "sponic.language.switch"

    /** Languages that can be switched to. */
    val SWITCHABLE: List<String> = listOf("en", "pl", "ru", "uk")

    /** Top-to-bottom order in which the user-menu picker lists the switchable
     *  languages (see [menuOptions]). */
    val MENU_ORDER: List<String> = listOf("en", "pl", "uk", "ru")

    /** Display labels in their native script, keyed by ISO code. */
    private val NATIVE_NAMES: Map<String, String> = mapOf(
        "en" to "English",
        "pl" to "Polski",
        "ru" to "Русский",
        "uk" to "Українська",
    )

    /** Alternative languages to offer for a given current language. */
    private val ALTERNATES: Map<String, List<String>> = mapOf(
        "en" to listOf("pl", "uk"),
        "pl" to listOf("en", "uk"),
        "uk" to listOf("pl", "en"),
        "ru" to listOf("en", "pl"),
    )

    /** Alternatives used when the current language has no entry in [ALTERNATES]. */
    private val DEFAULT_ALTERNATES: List<String> = listOf("en", "pl")

    /** One language line in the user menu. [current] marks the session's
     *  active language. */
    data class MenuOption(
        val code: String,
        /** Native-script name, e.g. "Polski". */
        val name: String,
        val current: Boolean,
    )

    /**
     * The picker contents shown from the user menu: every switchable language
     * in [MENU_ORDER], rendered in its native name, with the one matching
     * [currentCode] flagged as current. If [currentCode] isn't switchable, no
     * row is flagged.
     */
    fun menuOptions(currentCode: String?): List<MenuOption> {
        // A null or blank code normalizes to the empty string, and a non-switchable code such as
        // "de" stays as it is; neither matches a menu code, so no row is flagged.
        val current = normalize(currentCode)
        // Filtering MENU_ORDER through isSwitchable keeps only codes that are also in SWITCHABLE,
        // so adding a code to MENU_ORDER alone never produces a row.
        val switchable = MENU_ORDER.filter { isSwitchable(it) }
        return switchable.map { code ->
            MenuOption(code = code, name = nativeName(code), current = code == current)
        }
    }

    /** Native-script display name for a language code (upper-cased code as fallback). */
    fun nativeName(code: String?): String {
        val c = normalize(code)
        // An unmapped code falls back to its upper-cased form, e.g. " de " normalizes to "de" and
        // is shown as "DE".
        return NATIVE_NAMES[c] ?: c.uppercase()
    }

    /** Trim + lowercase a language code, capped at 32 chars; the empty string for a blank/missing one. */
    fun normalize(code: String?): String = code.orEmpty().trim().lowercase().take(32)

    /** Is [code] switchable, after normalisation? */
    fun isSwitchable(code: String?): Boolean = normalize(code) in SWITCHABLE

    /** Switchable alternatives to [currentCode], excluding the current language itself. */
    fun alternatesFor(currentCode: String?): List<String> {
        val current = normalize(currentCode)
        // The filter removes the current language and any non-switchable code. For example, "ru"
        // gives ["en","pl"], while "de" has no entry, falls back to DEFAULT_ALTERNATES and gives
        // ["en","pl"]. If current is "en", the fallback list shrinks to ["pl"].
        return (ALTERNATES[current] ?: DEFAULT_ALTERNATES).filter { it != current && isSwitchable(it) }
    }

    /** Build the `language.switch` tap payload for [code]. Pure. */
    fun tapPayload(code: String): ByteArray =
        JSONObject()
            .put("type", "language.switch")
            .put("language", normalize(code))
            .toString()
            .toByteArray(Charsets.UTF_8)

    // ── The widget's reply JSON ─────────────────────────────────────────────
    //
    // { "type":"language.switched", "ok":true, "language":"pl", "requested":"pl" }

    /** The widget's confirmation of a switch. */
    data class Switched(
        val ok: Boolean,
        /** The language the widget now speaks. Null if it didn't say. */
        val language: String?,
        /** The language that was requested (echoed back), null if unsaid. */
        val requested: String?,
    )

    /**
     * Parse a reply message into a [Switched], or null if it isn't one.
     * Malformed → null. Pure.
     */
    fun parseSwitched(data: ByteArray?): Switched? {
        if (data == null) return null
        return try {
            // Text that is not a JSON object makes the constructor throw, and the catch below
            // turns that into null.
            val o = JSONObject(String(data, Charsets.UTF_8))
            // The return inside try exits parseSwitched directly, so any message whose type
            // differs is ignored as not being a reply.
            if (o.optString("type") != "language.switched") return null
            // optString yields an empty string for an absent key, and ifBlank maps that to null. A
            // missing "ok" reads as false.
            Switched(
                ok = o.optBoolean("ok", false),
                language = o.optString("language").ifBlank { null }?.let { normalize(it) },
                requested = o.optString("requested").ifBlank { null }?.let { normalize(it) },
            )
        } catch (_: Exception) {
            null
        }
    }

    /** What a switch reply means for the pending action: whether to settle, and
     *  the language the widget reported. */
    data class Resolution(
        val settle: Boolean,
        val language: String?,
    )

    /**
     * Resolve a [reply] against the [pending] language the APK switched to.
     *
     * A missing reply resolves nothing. A reply that echoed a DIFFERENT
     * requested language than [pending] resolves nothing either. Otherwise it
     * settles and names [Switched.language]. Pure.
     */
    fun resolve(reply: Switched?, pending: String?): Resolution {
        if (reply == null) return Resolution(settle = false, language = null)
        val want = normalize(pending)
        /**
         * If pending is "pl", a reply that echoed "uk" is ignored. A reply with no echoed
         * requested value still settles. A blank pending accepts any reply.
         */
        if (want.isNotEmpty() && reply.requested != null && reply.requested != want) {
            return Resolution(settle = false, language = null)
        }
        /**
         * Settling does not require ok to be true, and language may be null here if the widget
         * didn't name one.
         */
        return Resolution(settle = true, language = reply.language)
    }
}
