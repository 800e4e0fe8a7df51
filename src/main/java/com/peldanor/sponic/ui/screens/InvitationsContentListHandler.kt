/*
 * Adapts a one-argument callback that delivers a list into a call to handleInvitationsContentList,
 * carrying fifty-four values fixed at construction. These are the invitation, the client, a
 * coroutine scope, the alert controller, preferences, top-bar actions, the finisher, two snapshot
 * state maps, and many Compose state holders, strings and longs. The constructor and the static
 * create factory take the same values in the same order and keep each one in a public field. Every
 * invoke appends the incoming list, cast to List<*>?, after the stored values and returns the
 * handler's result unchanged. The stored values match InvitationsContentChangeHandler's up to
 * state41; after that, this class has one fewer MutableState, so the two argument lists cannot be
 * copied between each other position for position.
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

// Holds the captured screen state and passes it, with the received list, to the screen's handler.
class InvitationsContentListHandler(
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
    @JvmField val longState42: MutableLongState,
    @JvmField val state43: MutableState<*>,
    @JvmField val state44: MutableState<*>,
    @JvmField val state45: MutableState<*>,
    @JvmField val state46: MutableState<*>,
    @JvmField val state47: MutableState<*>,
    @JvmField val state48: MutableState<*>,
    @JvmField val state49: MutableState<*>,
    @JvmField val state50: MutableState<*>,
    @JvmField val intState51: MutableIntState,
    @JvmField val state52: MutableState<*>,
    @JvmField val state53: MutableState<*>
) : Function1<Any?, Any?> {

    // Runs the handler on every call with no caching or deduplication, so receiving the same list
    // twice calls the handler twice.
    override fun invoke(items: Any?): Any? {
        // The cast is nullable, so a null list is forwarded as null and the handler must cope with
        // it. Any non-null value that is not a List throws ClassCastException before the handler
        // runs, while the list's elements are not checked, since List<*> says nothing about them.
        // For example, invoke(listOf(1, 2)) forwards that list, invoke(null) forwards null, and
        // invoke(setOf(1)) fails. The long positional call relies on order alone: many parameters
        // share the type MutableState<*>, String or Long, so a swap still compiles but hands the
        // wrong state to the handler.
        return handleInvitationsContentList(invitation, state1, client, scope, state4, freshness, alertController, stateMap7, stateMap8, text9, text10, map11, text12, text13, callback, preferences, topBarActions, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, value27, value28, value29, value30, text31, state32, state33, state34, state35, state36, intState37, state38, state39, finisher, state41, longState42, state43, state44, state45, state46, state47, state48, state49, state50, intState51, state52, state53, items as List<*>?)
    }

    // @JvmStatic lets Java code call InvitationsContentListHandler.create(...) as a static method
    // rather than through Companion.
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
            longState42: MutableLongState,
            state43: MutableState<*>,
            state44: MutableState<*>,
            state45: MutableState<*>,
            state46: MutableState<*>,
            state47: MutableState<*>,
            state48: MutableState<*>,
            state49: MutableState<*>,
            state50: MutableState<*>,
            intState51: MutableIntState,
            state52: MutableState<*>,
            state53: MutableState<*>
        ): InvitationsContentListHandler {
            // Passes the fifty-four values straight to the constructor in the same order, with no
            // validation or defaults, so create and the constructor are interchangeable. A change
            // to one parameter list has to be made in both, and in the call to
            // handleInvitationsContentList.
            return InvitationsContentListHandler(invitation, state1, client, scope, state4, freshness, alertController, stateMap7, stateMap8, text9, text10, map11, text12, text13, callback, preferences, topBarActions, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, value27, value28, value29, value30, text31, state32, state33, state34, state35, state36, intState37, state38, state39, finisher, state41, longState42, state43, state44, state45, state46, state47, state48, state49, state50, intState51, state52, state53)
        }
    }
}
