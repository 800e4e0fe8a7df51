/*
 * Carries a favorites filter state, a date filter state, three flags, two strings, a map, three
 * ints and eight callbacks. It passes them to ideasToolbarRowContent when invoked later with a
 * Composer and an Int.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer

class IdeasToolbarRowContent(
    private val flag: Boolean,
    private val callback: () -> Unit,
    private val callback1: () -> Unit,
    private val flag1: Boolean,
    private val callback2: (Any?) -> Unit,
    private val callback3: () -> Unit,
    private val favoritesFilter: IdeaFavoritesFilter.State,
    private val callback4: (Any?) -> Unit,
    private val dateFilter: IdeaDateFilter.State,
    private val callback5: (Any?) -> Unit,
    private val text: String,
    private val callback6: (Any?) -> Unit,
    private val callback7: () -> Unit,
    private val map: Map<*, *>,
    private val text1: String,
    private val flag2: Boolean,
    private val index: Int,
    private val index1: Int,
    private val index2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both filter states are passed as the objects captured at construction, so using a newer
     * state needs a new instance of this class. The casts of p1 and p2 throw on anything but a
     * Composer and an Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = ideasToolbarRowContent(flag, callback, callback1, flag1, callback2, callback3, favoritesFilter, callback4, dateFilter, callback5, text, callback6, callback7, map, text1, flag2, index, index1, index2, p1 as Composer, p2 as Int)
}
