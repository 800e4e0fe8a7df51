/*
 * Builds a plural copy key. A count of 1 gets _one; pl, uk, be and ru locales get _few or _many by
 * the last digits (22 gives few, 12 gives many), and uk, be and ru also get _one by the last digits
 * (21 gives one, 11 gives many); other locales get the bare base.
 */
package com.peldanor.sponic.model

import java.util.Locale
import kotlin.math.abs

internal object HomeSlotPlural {
    fun key(base: String, count: Int, locale: String): String = when {
        count == 1 -> "${base}_one"
        locale.lowercase(Locale.ROOT).take(2) !in setOf("pl", "uk", "be", "ru") -> base
        else -> {
            val mod10 = abs(count) % 10
            val mod100 = abs(count) % 100
            val lang = locale.lowercase(Locale.ROOT).take(2)
            "${base}_${if (lang != "pl" && mod10 == 1 && mod100 != 11) "one" else if (mod10 in 2..4 && mod100 !in 12..14) "few" else "many"}"
        }
    }
}
