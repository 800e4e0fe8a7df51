/*
 * Binds an invitation, three strings, two flags, an event wizard finisher and fifteen state
 * holders to a no-argument function. Calling that function runs invitationsScreenLambda58 with all
 * twenty-two stored inputs.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * The MutableState, MutableLongState and MutableIntState holders are kept by reference. Every call
 * therefore works on the very holders passed in at construction, and their values are whatever
 * they hold when invoke runs, not when the instance was built.
 */
class InvitationsScreenExternalLambda58(
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val text: String,
    private val flag: Boolean,
    private val text1: String,
    private val flag1: Boolean,
    private val text2: String,
    private val finisher: EventWizardFinisher,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableLongState,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val state12: MutableIntState,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>,
) : Function0<Any?> {
    /**
     * Takes no arguments, so nothing is cast here, and every input comes from the fields.
     */
    override fun invoke(): Any = invitationsScreenLambda58(invitation, text, flag, text1, flag1, text2, finisher, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14)
}
