/*
 * Captures three strings, a list, a map, a flag, a five-argument callback and an int, and forwards
 * them with a Composer and an Int to matchPickReasonsContent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer

class MatchPickReasonsContent(
    private val text: String,
    private val list: List<*>,
    private val text1: String,
    private val text2: String,
    private val map: Map<*, *>,
    private val flag: Boolean,
    private val callback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val index: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any = matchPickReasonsContent(text, list, text1, text2, map, flag, callback, index, p1 as Composer, p2 as Int)
}
