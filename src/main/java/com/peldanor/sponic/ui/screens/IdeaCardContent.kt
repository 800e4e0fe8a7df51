/*
 * Stores an idea, six flags, a map, two strings, a modifier, nine callbacks and six ints. When
 * called as a two-argument function, it forwards them with a Composer and an Int to
 * ideaCardContent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.peldanor.sponic.network.SpotkaIdeasClient

class IdeaCardContent(
    private val index: Int,
    private val idea: SpotkaIdeasClient.Idea,
    private val flag: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val index1: Int,
    private val map: Map<*, *>,
    private val text: String,
    private val flag5: Boolean,
    private val callback: () -> Unit,
    private val callback1: () -> Unit,
    private val callback2: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val callback3: () -> Unit,
    private val callback4: () -> Unit,
    private val callback5: () -> Unit,
    private val callback6: () -> Unit,
    private val callback7: () -> Unit,
    private val callback8: () -> Unit,
    private val text1: String,
    private val modifier: Modifier,
    private val index2: Int,
    private val index3: Int,
    private val index4: Int,
    private val index5: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The Modifier is passed exactly as captured, so any change to it must be made where the
     * instance is built. The arguments are positional, and the casts of p1 to Composer and p2 to
     * Int throw on any other type.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = ideaCardContent(index, idea, flag, flag1, flag2, flag3, flag4, index1, map, text, flag5, callback, callback1, callback2, callback3, callback4, callback5, callback6, callback7, callback8, text1, modifier, index2, index3, index4, index5, p1 as Composer, p2 as Int)
}
