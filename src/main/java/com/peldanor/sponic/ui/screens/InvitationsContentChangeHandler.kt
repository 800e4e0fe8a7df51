/*
 * Adapts a four-argument callback into a call to handleInvitationsContentChange, carrying along
 * fifty-five values fixed when the object is built: the invitation, the client, a coroutine scope,
 * the alert controller, preferences, top-bar actions, the finisher, and many Compose state
 * holders, maps, strings and longs. The create factory and the constructor take the same list in
 * the same order and store each value in a public field. On each invoke, the four incoming
 * arguments are cast to String?, Int?, Int? and Boolean? and appended after the stored values. The
 * handler therefore sees the same state objects every time, while the four arguments vary per
 * call. Whatever the handler returns goes back to the caller unchanged.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

// Holds the captured screen state and passes it, with the four callback arguments, to the screen's handler.
class InvitationsContentChangeHandler(
    @JvmField val invitation: SpotkaInvitationsClient.Invitation,
    @JvmField val state1: MutableState<*>,
    @JvmField val client: SpotkaInvitationsClient,
    @JvmField val scope: CoroutineScope,
    @JvmField val state4: MutableState<*>,
    @JvmField val freshness: MatchListFreshness,
    @JvmField val alertController: DisappearingAlertController,
    @JvmField val stateMap7: SnapshotStateMap<*, *>,
    @JvmField val stateMap8: SnapshotStateMap<*, *>,
    @JvmField val text9: String,
    @JvmField val text10: String,
    @JvmField val map11: Map<*, *>,
    @JvmField val text12: String,
    @JvmField val text13: String,
    @JvmField val callback: Function1<*, *>,
    @JvmField val preferences: SharedPreferences,
    @JvmField val topBarActions: SponicaTopBarActions,
    @JvmField val state17: MutableState<*>,
    @JvmField val state18: MutableState<*>,
    @JvmField val state19: MutableState<*>,
    @JvmField val state20: MutableState<*>,
    @JvmField val state21: MutableState<*>,
    @JvmField val state22: MutableState<*>,
    @JvmField val state23: MutableState<*>,
    @JvmField val state24: MutableState<*>,
    @JvmField val state25: MutableState<*>,
    @JvmField val state26: MutableState<*>,
    @JvmField val value27: Long,
    @JvmField val value28: Long,
    @JvmField val value29: Long,
    @JvmField val value30: Long,
    @JvmField val text31: String,
    @JvmField val state32: MutableState<*>,
    @JvmField val state33: MutableState<*>,
    @JvmField val state34: MutableState<*>,
    @JvmField val state35: MutableState<*>,
    @JvmField val state36: MutableState<*>,
    @JvmField val intState37: MutableIntState,
    @JvmField val state38: MutableState<*>,
    @JvmField val state39: MutableState<*>,
    @JvmField val finisher: EventWizardFinisher,
    @JvmField val state41: MutableState<*>,
    @JvmField val state42: MutableState<*>,
    @JvmField val longState43: MutableLongState,
    @JvmField val state44: MutableState<*>,
    @JvmField val state45: MutableState<*>,
    @JvmField val state46: MutableState<*>,
    @JvmField val state47: MutableState<*>,
    @JvmField val state48: MutableState<*>,
    @JvmField val state49: MutableState<*>,
    @JvmField val state50: MutableState<*>,
    @JvmField val state51: MutableState<*>,
    @JvmField val intState52: MutableIntState,
    @JvmField val state53: MutableState<*>,
    @JvmField val state54: MutableState<*>
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    // Runs the handler once per callback, and nothing is cached between calls, so two invocations
    // with the same arguments call the handler twice. Because the parameters are typed Any?, the
    // caller's types are checked only at run time, by the casts below.
    override fun invoke(text: Any?, first: Any?, second: Any?, flag: Any?): Any? {
        // Each cast is nullable, so null arguments pass through as null, but a non-null value of
        // the wrong boxed type throws ClassCastException before the handler runs. For example,
        // invoke("a", 2, 5, false) forwards "a", 2, 5 and false, while passing 2L as first fails
        // because a Long is not an Int. Arguments are positional and many share the type
        // MutableState<*>, String or Long, so swapping two of them still compiles; the order here
        // must match the handler's parameter list exactly. The state objects are passed by
        // reference, so values the handler writes into them are seen by every other holder.
        return handleInvitationsContentChange(invitation, state1, client, scope, state4, freshness, alertController, stateMap7, stateMap8, text9, text10, map11, text12, text13, callback, preferences, topBarActions, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, value27, value28, value29, value30, text31, state32, state33, state34, state35, state36, intState37, state38, state39, finisher, state41, state42, longState43, state44, state45, state46, state47, state48, state49, state50, state51, intState52, state53, state54, text as String?, first as Int?, second as Int?, flag as Boolean?)
    }

    // @JvmStatic on create lets Java callers use InvitationsContentChangeHandler.create(...) as a
    // static method instead of going through the Companion instance.
    companion object {
        @JvmStatic
        fun create(
            invitation: SpotkaInvitationsClient.Invitation,
            state1: MutableState<*>,
            client: SpotkaInvitationsClient,
            scope: CoroutineScope,
            state4: MutableState<*>,
            freshness: MatchListFreshness,
            alertController: DisappearingAlertController,
            stateMap7: SnapshotStateMap<*, *>,
            stateMap8: SnapshotStateMap<*, *>,
            text9: String,
            text10: String,
            map11: Map<*, *>,
            text12: String,
            text13: String,
            callback: Function1<*, *>,
            preferences: SharedPreferences,
            topBarActions: SponicaTopBarActions,
            state17: MutableState<*>,
            state18: MutableState<*>,
            state19: MutableState<*>,
            state20: MutableState<*>,
            state21: MutableState<*>,
            state22: MutableState<*>,
            state23: MutableState<*>,
            state24: MutableState<*>,
            state25: MutableState<*>,
            state26: MutableState<*>,
            value27: Long,
            value28: Long,
            value29: Long,
            value30: Long,
            text31: String,
            state32: MutableState<*>,
            state33: MutableState<*>,
            state34: MutableState<*>,
            state35: MutableState<*>,
            state36: MutableState<*>,
            intState37: MutableIntState,
            state38: MutableState<*>,
            state39: MutableState<*>,
            finisher: EventWizardFinisher,
            state41: MutableState<*>,
            state42: MutableState<*>,
            longState43: MutableLongState,
            state44: MutableState<*>,
            state45: MutableState<*>,
            state46: MutableState<*>,
            state47: MutableState<*>,
            state48: MutableState<*>,
            state49: MutableState<*>,
            state50: MutableState<*>,
            state51: MutableState<*>,
            intState52: MutableIntState,
            state53: MutableState<*>,
            state54: MutableState<*>
        ): InvitationsContentChangeHandler {
            // Forwards the fifty-five values unchanged and in constructor order; create adds no
            // checks or defaults, so it behaves exactly like calling the constructor. This class
            // stores state42 followed by longState43, whereas InvitationsContentListHandler stores
            // longState42 directly after state41. From that point the numbering of the two classes
            // is shifted by one, so matching names do not mean matching positions.
            return InvitationsContentChangeHandler(invitation, state1, client, scope, state4, freshness, alertController, stateMap7, stateMap8, text9, text10, map11, text12, text13, callback, preferences, topBarActions, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, value27, value28, value29, value30, text31, state32, state33, state34, state35, state36, intState37, state38, state39, finisher, state41, state42, longState43, state44, state45, state46, state47, state48, state49, state50, state51, intState52, state53, state54)
        }
    }
}
