/*
 * Bundles one ExternalInvitePreview with the coroutine scope, client, alert controller, shared
 * preferences, top-bar actions and many mutable Compose states into a no-argument callback. On
 * each call, every captured value is passed to acceptExternalInvitePreview. Because the MutableState
 * holders are passed by reference, any writes made during the call are seen by everything else
 * that holds the same states. The preview, the four Long values and the Strings are fixed when the
 * object is built.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Several properties share a type, such as the MutableState<Boolean> and MutableState<String?>
 * holders and f16 to f19 as Long. Their positions are therefore the only thing that ties each
 * value to the right parameter.
 */
class AcceptExternalInvitePreview(
    val f0: ExternalInvitePreview,
    val f1: CoroutineScope,
    val f2: DisappearingAlertController,
    val f3: Map<String, String>,
    val f4: MutableState<Int>,
    val f5: SpotkaInvitationsClient,
    val f6: String,
    val f7: (Boolean) -> Unit,
    val f8: MutableState<Boolean>,
    val f9: MutableState<Boolean>,
    val f10: MutableState<ExternalInvitePreview?>,
    val f11: MutableState<Boolean>,
    val f12: MutableState<String?>,
    val f13: MutableState<String?>,
    val f14: MutableState<AttendanceHandover?>,
    val f15: MutableState<PublicInviteLookupStatus?>,
    val f16: Long,
    val f17: Long,
    val f18: Long,
    val f19: Long,
    val f20: String,
    val f21: MutableState<Pair<Double, Double>?>,
    val f22: MutableState<PlaceDetails?>,
    val f23: MutableState<Boolean>,
    val f24: MutableState<String?>,
    val f25: MutableState<List<String>?>,
    val f26: MatchListFreshness,
    val f27: MutableIntState,
    val f28: SharedPreferences,
    val f29: SponicaTopBarActions,
    val f30: MutableState<Boolean>,
    val f31: MutableState<Boolean?>,
) : Function0<Unit> {
    /**
     * Forwards all thirty-two properties in declaration order. Adding, removing or reordering a
     * property means updating this call, create, and acceptExternalInvitePreview together.
     */
    override fun invoke() {
        acceptExternalInvitePreview(f0, f1, f2, f3,
            f4, f5, f6, f7,
            f8, f9, f10, f11,
            f12, f13, f14, f15,
            f16, f17, f18, f19,
            f20, f21, f22, f23,
            f24, f25, f26, f27,
            f28, f29, f30, f31)

    }
    companion object {
        @JvmStatic
        fun create(
            f0: ExternalInvitePreview,
            f1: CoroutineScope,
            f2: DisappearingAlertController,
            f3: Map<String, String>,
            f4: MutableState<Int>,
            f5: SpotkaInvitationsClient,
            f6: String,
            f7: (Boolean) -> Unit,
            f8: MutableState<Boolean>,
            f9: MutableState<Boolean>,
            f10: MutableState<ExternalInvitePreview?>,
            f11: MutableState<Boolean>,
            f12: MutableState<String?>,
            f13: MutableState<String?>,
            f14: MutableState<AttendanceHandover?>,
            f15: MutableState<PublicInviteLookupStatus?>,
            f16: Long,
            f17: Long,
            f18: Long,
            f19: Long,
            f20: String,
            f21: MutableState<Pair<Double, Double>?>,
            f22: MutableState<PlaceDetails?>,
            f23: MutableState<Boolean>,
            f24: MutableState<String?>,
            f25: MutableState<List<String>?>,
            f26: MatchListFreshness,
            f27: MutableIntState,
            f28: SharedPreferences,
            f29: SponicaTopBarActions,
            f30: MutableState<Boolean>,
            f31: MutableState<Boolean?>,
        ): AcceptExternalInvitePreview {
            // The constructor call keeps the factory's parameter order exactly, so each value
            // keeps its type-matched slot.
            return AcceptExternalInvitePreview(f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13,
                    f14, f15, f16, f17, f18, f19, f20, f21, f22, f23, f24, f25, f26, f27, f28, f29,
                    f30, f31)
        }
    }
}
