/*
 * Captures a fixed set of values and exposes them as a function of a Composer and an Int, as
 * Compose uses for composable content. Each call passes every captured property, followed by the
 * Composer and the Int, to matchCardContent. The properties are read-only, so only the two
 * call-time arguments differ between calls.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.peldanor.sponic.network.SpotkaInvitationsClient

class MatchCardContent(
    val f0: Int,
    val f1: SpotkaInvitationsClient.Match,
    val f2: Boolean,
    val f3: Boolean,
    val f4: Boolean,
    val f5: Boolean,
    val f6: Boolean,
    val f7: Int,
    val f8: String,
    val f9: String,
    val f10: String,
    val f11: String,
    val f12: String,
    val f13: String,
    val f14: Map<String, String>,
    val f15: () -> Unit,
    val f16: () -> Unit,
    val f17: () -> Unit,
    val f18: ((String) -> Unit),
    val f19: () -> Unit,
    val f20: () -> Unit,
    val f21: () -> Unit,
    val f22: (String, List<String>, String, Double, Boolean) -> Unit,
    val f23: () -> Unit,
    val f24: String,
    val f25: Modifier,
    val f26: String?,
    val f27: () -> Unit,
    val f28: String,
    val f29: () -> Unit,
    val f30: Pair<Double, Double>?,
    val `f31$dirty`: Int,
    val f32: Int,
    val f33: Int,
    val f34: Int,
    val f35: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The arguments must follow matchCardContent's parameter order exactly. Many
        // neighbouring properties share a type, such as the String, Boolean and () -> Unit runs,
        // so a swap would still compile but pass values to the wrong parameters.
        matchCardContent(f0, f1, f2, f3, f4, f5,
            f6, f7, f8, f9, f10, f11,
            f12, f13, f14, f15, f16, f17,
            f18, f19, f20, f21, f22, f23,
            f24, f25, f26, f27, f28, f29,
            f30, `f31$dirty`, f32, f33, f34, f35,
            p0, p1)

    }
}
