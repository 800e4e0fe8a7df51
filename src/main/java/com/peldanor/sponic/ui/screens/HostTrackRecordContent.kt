/*
 * Exposes sixteen read-only captured values as a Composer-and-Int function. Each call forwards
 * those values, in declaration order, and then the Composer and the Int to hostTrackRecordContent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer

import com.peldanor.sponic.network.SpotkaInvitationsClient

class HostTrackRecordContent(
    val f0: String,
    val f1: String,
    val f2: String,
    val f3: SpotkaInvitationsClient.Reliability,
    val f4: Map<String, String>,
    val f5: () -> Unit,
    val f6: String?,
    val f7: () -> Unit,
    val f8: String,
    val f9: Boolean,
    val f10: List<SpotkaInvitationsClient.AttendanceCounter>,
    val f11: (String) -> Unit,
    val f12: () -> Unit,
    val f13: Int,
    val f14: Int,
    val f15: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The call keeps declaration order, so any change to the property list must be matched in
        // hostTrackRecordContent's parameters.
        hostTrackRecordContent(f0, f1, f2, f3, f4, f5,
            f6, f7, f8, f9, f10, f11,
            f12, f13, f14, f15, p0, p1)

    }
}
