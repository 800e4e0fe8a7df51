/*
 * Holds an AttendeesSheetTarget, two AttendanceCounter lists, flags and callbacks as read-only
 * properties. Calling it with a Composer and an Int forwards all of them in order, followed by
 * those two arguments, to attendeesSheetContent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer

import com.peldanor.sponic.network.SpotkaInvitationsClient

class AttendeesSheetContent(
    val f0: AttendeesSheetTarget,
    val f1: Map<String, String>,
    val f2: () -> Unit,
    val f3: Boolean,
    val f4: List<SpotkaInvitationsClient.AttendanceCounter>,
    val f5: Boolean,
    val f6: Boolean,
    val f7: List<SpotkaInvitationsClient.AttendanceCounter>,
    val f8: Boolean,
    val f9: () -> Unit,
    val f10: () -> Unit,
    val f11: () -> Unit,
    val f12: () -> Unit,
    val f13: () -> Unit,
    val f14: () -> Unit,
    val f15: (String) -> Unit,
    val f16: () -> Unit,
    val f17: () -> Unit,
    val f18: Int,
    val f19: Int,
    val f20: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The two AttendanceCounter lists and the runs of Boolean and () -> Unit properties can be
        // swapped without a type error, so their order here must match the callee's.
        attendeesSheetContent(f0, f1, f2, f3, f4, f5,
            f6, f7, f8, f9, f10, f11,
            f12, f13, f14, f15, f16, f17,
            f18, f19, f20, p0, p1)

    }
}
