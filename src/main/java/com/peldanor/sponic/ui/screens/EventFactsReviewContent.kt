/*
 * Holds thirty-four values: lists, nullable strings and numbers, an ExpectedCost.Payload, a map,
 * five no-argument callbacks, and several flags and ints. It acts as a two-argument function. Each
 * invoke casts its arguments to Composer? and Int?, appends them after the stored values, and
 * forwards everything to InvitationsScreenKt.eventFactsReviewContent, returning the result. It
 * has no companion create factory, so it is built with its constructor directly.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer
import com.peldanor.sponic.model.ExpectedCost

/**
 * Because Function2 is declared with Any? parameters, callers are not type-checked at compile
 * time. The casts inside invoke are the only place the expected argument types are enforced.
 */
class EventFactsReviewContent(
    list: List<*>, list2: List<*>, str: String?, d: Double?, str2: String?, str3: String?,
    payload: ExpectedCost.Payload?, str4: String?, str5: String?, str6: String?, i: Int, i2: Int, z: Boolean,
    num: Int?, num2: Int?, list3: List<*>, str7: String?, str8: String?, str9: String?, str10: String?,
    str11: String?, z2: Boolean, map: Map<*, *>, function0: Function0<*>, function02: Function0<*>,
    function03: Function0<*>, function04: Function0<*>, function05: Function0<*>, z3: Boolean, z4: Boolean,
    i3: Int, i4: Int, i5: Int, i6: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * f$0 through f$33 follow the constructor order. Nullable fields such as f$3 and f$6 may hold
     * null and are passed on as they are, with no default filled in here.
     */
    @JvmField val `f$0`: List<*>
    @JvmField val `f$1`: List<*>
    @JvmField val `f$2`: String?
    @JvmField val `f$3`: Double?
    @JvmField val `f$4`: String?
    @JvmField val `f$5`: String?
    @JvmField val `f$6`: ExpectedCost.Payload?
    @JvmField val `f$7`: String?
    @JvmField val `f$8`: String?
    @JvmField val `f$9`: String?
    @JvmField val `f$10`: Int
    @JvmField val `f$11`: Int
    @JvmField val `f$12`: Boolean
    @JvmField val `f$13`: Int?
    @JvmField val `f$14`: Int?
    @JvmField val `f$15`: List<*>
    @JvmField val `f$16`: String?
    @JvmField val `f$17`: String?
    @JvmField val `f$18`: String?
    @JvmField val `f$19`: String?
    @JvmField val `f$20`: String?
    @JvmField val `f$21`: Boolean
    @JvmField val `f$22`: Map<*, *>
    /**
     * The five Function0 callbacks are stored, not called. Only the callee decides whether and
     * when any of them runs.
     */
    @JvmField val `f$23`: Function0<*>
    @JvmField val `f$24`: Function0<*>
    @JvmField val `f$25`: Function0<*>
    @JvmField val `f$26`: Function0<*>
    @JvmField val `f$27`: Function0<*>
    @JvmField val `f$28`: Boolean
    @JvmField val `f$29`: Boolean
    @JvmField val `f$30`: Int
    @JvmField val `f$31`: Int
    @JvmField val `f$32`: Int
    @JvmField val `f$33`: Int

    init {
        this.`f$0` = list
        this.`f$1` = list2
        this.`f$2` = str
        this.`f$3` = d
        this.`f$4` = str2
        this.`f$5` = str3
        this.`f$6` = payload
        this.`f$7` = str4
        this.`f$8` = str5
        this.`f$9` = str6
        this.`f$10` = i
        this.`f$11` = i2
        this.`f$12` = z
        this.`f$13` = num
        this.`f$14` = num2
        this.`f$15` = list3
        this.`f$16` = str7
        this.`f$17` = str8
        this.`f$18` = str9
        this.`f$19` = str10
        this.`f$20` = str11
        this.`f$21` = z2
        this.`f$22` = map
        this.`f$23` = function0
        this.`f$24` = function02
        this.`f$25` = function03
        this.`f$26` = function04
        this.`f$27` = function05
        this.`f$28` = z3
        this.`f$29` = z4
        this.`f$30` = i3
        this.`f$31` = i4
        this.`f$32` = i5
        this.`f$33` = i6
    }

    /**
     * A non-null argument of the wrong type throws ClassCastException at its cast. Null passes
     * both casts because the target types are nullable, so a null Composer or Int reaches the
     * callee unchanged.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return InvitationsScreenKt.eventFactsReviewContent(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, this.`f$32`, this.`f$33`, obj as Composer?, obj2 as Int?)
    }
}
