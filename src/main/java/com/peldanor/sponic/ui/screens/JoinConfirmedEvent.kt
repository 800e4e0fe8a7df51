/*
 * Holds forty-two values and, when called with no arguments, passes them all in a fixed order to
 * InvitationsScreenKt.joinConfirmedEvent and returns whatever that call returns. The
 * values arrive through the constructor or the companion create factory and are stored once in the
 * init block. They are never reassigned, so every invoke passes the same references. The
 * MutableState, MutableIntState and SnapshotStateMap objects are shared with whoever created this
 * object, not copied, so the callee reads and writes the same state that object holds. The four
 * Long values are fixed at construction.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * Implements Function0, so it can be passed wherever a no-argument callback is expected. The order
 * of the parameter list decides which field each argument lands in, and that order must stay the
 * same in init, invoke and create.
 */
class JoinConfirmedEvent(
    joinConfirmTarget: JoinConfirmTarget, coroutineScope: CoroutineScope, snapshotStateMap: SnapshotStateMap<*, *>,
    disappearingAlertController: DisappearingAlertController, map: Map<*, *>, matchListFreshness: MatchListFreshness,
    str: String?, mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>,
    spotkaInvitationsClient: SpotkaInvitationsClient, str2: String?, function1: Function1<*, *>,
    mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>,
    mutableState7: MutableState<*>, mutableState8: MutableState<*>, mutableState9: MutableState<*>, j: Long, j2: Long,
    j3: Long, j4: Long, str3: String?, mutableState10: MutableState<*>, mutableState11: MutableState<*>,
    mutableState12: MutableState<*>, mutableState13: MutableState<*>, mutableIntState: MutableIntState,
    sharedPreferences: SharedPreferences, sponicaTopBarActions: SponicaTopBarActions, mutableState14: MutableState<*>,
    mutableState15: MutableState<*>, context: Context, mutableState16: MutableState<*>, mutableState17: MutableState<*>,
    mutableState18: MutableState<*>, mutableState19: MutableState<*>, mutableState20: MutableState<*>,
    mutableState21: MutableState<*>, mutableState22: MutableState<*>, mutableState23: MutableState<*>
) : Function0<Any?> {
    @JvmField val `f$0`: JoinConfirmTarget
    /**
     * The CoroutineScope is stored as given, and nothing in this class launches work on it. It is
     * only passed on, so its lifetime stays under the control of whoever created it.
     */
    @JvmField val `f$1`: CoroutineScope
    /**
     * This field holds the same SnapshotStateMap instance the caller passed, not a copy of its
     * contents. Entries added or removed after construction are therefore seen by the callee at
     * invoke time.
     */
    @JvmField val `f$2`: SnapshotStateMap<*, *>
    @JvmField val `f$3`: DisappearingAlertController
    /**
     * The map is stored by reference and no copy is made here. If the object behind it is mutable,
     * changes made later are visible when invoke runs.
     */
    @JvmField val `f$4`: Map<*, *>
    @JvmField val `f$5`: MatchListFreshness
    @JvmField val `f$6`: String?
    @JvmField val `f$7`: MutableState<*>
    @JvmField val `f$8`: MutableState<*>
    @JvmField val `f$9`: MutableState<*>
    @JvmField val `f$10`: SpotkaInvitationsClient
    @JvmField val `f$11`: String?
    @JvmField val `f$12`: Function1<*, *>
    @JvmField val `f$13`: MutableState<*>
    @JvmField val `f$14`: MutableState<*>
    @JvmField val `f$15`: MutableState<*>
    @JvmField val `f$16`: MutableState<*>
    @JvmField val `f$17`: MutableState<*>
    @JvmField val `f$18`: MutableState<*>
    /**
     * f$19 to f$22 are primitive Long values copied at construction. Unlike the state holders,
     * they do not follow later changes to the variables they came from.
     */
    @JvmField val `f$19`: Long
    @JvmField val `f$20`: Long
    @JvmField val `f$21`: Long
    @JvmField val `f$22`: Long
    @JvmField val `f$23`: String?
    @JvmField val `f$24`: MutableState<*>
    @JvmField val `f$25`: MutableState<*>
    @JvmField val `f$26`: MutableState<*>
    @JvmField val `f$27`: MutableState<*>
    @JvmField val `f$28`: MutableIntState
    @JvmField val `f$29`: SharedPreferences
    @JvmField val `f$30`: SponicaTopBarActions
    @JvmField val `f$31`: MutableState<*>
    @JvmField val `f$32`: MutableState<*>
    /**
     * The Context is held for as long as this object lives, so keeping this callback reachable
     * also keeps that Context reachable.
     */
    @JvmField val `f$33`: Context
    @JvmField val `f$34`: MutableState<*>
    @JvmField val `f$35`: MutableState<*>
    @JvmField val `f$36`: MutableState<*>
    @JvmField val `f$37`: MutableState<*>
    @JvmField val `f$38`: MutableState<*>
    @JvmField val `f$39`: MutableState<*>
    @JvmField val `f$40`: MutableState<*>
    @JvmField val `f$41`: MutableState<*>

    /**
     * The constructor parameters are not declared val, so this block is the only place the fields
     * get their values. A reordered line would still compile, because many parameters share the
     * MutableState<*> type, and the arguments would be silently swapped.
     */
    init {
        this.`f$0` = joinConfirmTarget
        this.`f$1` = coroutineScope
        this.`f$2` = snapshotStateMap
        this.`f$3` = disappearingAlertController
        this.`f$4` = map
        this.`f$5` = matchListFreshness
        this.`f$6` = str
        this.`f$7` = mutableState
        this.`f$8` = mutableState2
        this.`f$9` = mutableState3
        this.`f$10` = spotkaInvitationsClient
        this.`f$11` = str2
        this.`f$12` = function1
        this.`f$13` = mutableState4
        this.`f$14` = mutableState5
        this.`f$15` = mutableState6
        this.`f$16` = mutableState7
        this.`f$17` = mutableState8
        this.`f$18` = mutableState9
        this.`f$19` = j
        this.`f$20` = j2
        this.`f$21` = j3
        this.`f$22` = j4
        this.`f$23` = str3
        this.`f$24` = mutableState10
        this.`f$25` = mutableState11
        this.`f$26` = mutableState12
        this.`f$27` = mutableState13
        this.`f$28` = mutableIntState
        this.`f$29` = sharedPreferences
        this.`f$30` = sponicaTopBarActions
        this.`f$31` = mutableState14
        this.`f$32` = mutableState15
        this.`f$33` = context
        this.`f$34` = mutableState16
        this.`f$35` = mutableState17
        this.`f$36` = mutableState18
        this.`f$37` = mutableState19
        this.`f$38` = mutableState20
        this.`f$39` = mutableState21
        this.`f$40` = mutableState22
        this.`f$41` = mutableState23
    }

    /**
     * Passes every field in index order, f$0 to f$41, and returns the callee's result unchanged.
     * No state is kept between calls, so two invocations make two identical calls that each see
     * the current contents of the shared state holders.
     */
    override fun invoke(): Any? {
        return InvitationsScreenKt.joinConfirmedEvent(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, this.`f$32`, this.`f$33`, this.`f$34`, this.`f$35`, this.`f$36`, this.`f$37`, this.`f$38`, this.`f$39`, this.`f$40`, this.`f$41`)
    }

    companion object {
        @JvmStatic
        fun create(
            joinConfirmTarget: JoinConfirmTarget, coroutineScope: CoroutineScope, snapshotStateMap: SnapshotStateMap<*, *>,
            disappearingAlertController: DisappearingAlertController, map: Map<*, *>, matchListFreshness: MatchListFreshness,
            str: String?, mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>,
            spotkaInvitationsClient: SpotkaInvitationsClient, str2: String?, function1: Function1<*, *>,
            mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>,
            mutableState7: MutableState<*>, mutableState8: MutableState<*>, mutableState9: MutableState<*>, j: Long, j2: Long,
            j3: Long, j4: Long, str3: String?, mutableState10: MutableState<*>, mutableState11: MutableState<*>,
            mutableState12: MutableState<*>, mutableState13: MutableState<*>, mutableIntState: MutableIntState,
            sharedPreferences: SharedPreferences, sponicaTopBarActions: SponicaTopBarActions, mutableState14: MutableState<*>,
            mutableState15: MutableState<*>, context: Context, mutableState16: MutableState<*>, mutableState17: MutableState<*>,
            mutableState18: MutableState<*>, mutableState19: MutableState<*>, mutableState20: MutableState<*>,
            mutableState21: MutableState<*>, mutableState22: MutableState<*>, mutableState23: MutableState<*>
        ): JoinConfirmedEvent {
            return JoinConfirmedEvent(joinConfirmTarget, coroutineScope, snapshotStateMap, disappearingAlertController, map, matchListFreshness, str, mutableState, mutableState2, mutableState3, spotkaInvitationsClient, str2, function1, mutableState4, mutableState5, mutableState6, mutableState7, mutableState8, mutableState9, j, j2, j3, j4, str3, mutableState10, mutableState11, mutableState12, mutableState13, mutableIntState, sharedPreferences, sponicaTopBarActions, mutableState14, mutableState15, context, mutableState16, mutableState17, mutableState18, mutableState19, mutableState20, mutableState21, mutableState22, mutableState23)
        }
    }
}
