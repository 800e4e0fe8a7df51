/*
 * Keeps one member invite with five strings, a flag, a modifier, three callbacks, a map and three
 * ints. It hands them, plus a Composer and an Int, to memberInviteCardContent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.peldanor.sponic.network.SpotkaInvitationsClient

class MemberInviteCardContent(
    private val invite: SpotkaInvitationsClient.MemberInvite,
    private val text: String,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val flag: Boolean,
    private val callback: (Any?) -> Unit,
    private val modifier: Modifier,
    private val callback1: () -> Unit,
    private val text4: String,
    private val map: Map<*, *>,
    private val callback2: (Any?) -> Unit,
    private val index: Int,
    private val index1: Int,
    private val index2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Argument order matters here, because the five strings sit close together and a swap between
     * them would compile unnoticed.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = memberInviteCardContent(invite, text, text1, text2, text3, flag, callback, modifier, callback1, text4, map, callback2, index, index1, index2, p1 as Composer, p2 as Int)
}
