/*
 * The bodies that their holders (named after them, or InvitationsScreenKtExternalSyntheticLambda*)
 * call: confirming a join,
 * closing what a sheet or prompt holds open, remembering a dismissed explainer, and drawing an
 * event's facts. The holders pass their captured state holders as MutableState<*>, so the bodies
 * read and write them through closeHeldState or a cast to the type the screen gives them.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.model.ExpectedCost
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The invitations screen's callback bodies, under the name their holders call them by. */
internal object InvitationsScreenKt {

    /**
     * Joins the event of [target]: the interest goes out with the screen's rank run and the
     * card's feedback, the join is stamped on [freshness] so an older page cannot undo it, the
     * held state is patched in, and the outcome is alerted.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    fun joinConfirmedEvent(
        target: JoinConfirmTarget, scope: CoroutineScope, feedback: SnapshotStateMap<*, *>,
        alert: DisappearingAlertController, copyStrings: Map<*, *>, freshness: MatchListFreshness,
        authToken: String?, state: MutableState<*>, busyId: MutableState<*>, joinConfirm: MutableState<*>,
        client: SpotkaInvitationsClient, msgSignInAgain: String?, onOpenFullScreenEvent: Function1<*, *>,
        mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>,
        mutableState7: MutableState<*>, mutableState8: MutableState<*>, mutableState9: MutableState<*>,
        j: Long, j2: Long, j3: Long, j4: Long, str3: String?, mutableState10: MutableState<*>,
        mutableState11: MutableState<*>, mutableState12: MutableState<*>, mutableState13: MutableState<*>,
        mutableIntState: MutableIntState, sharedPreferences: SharedPreferences,
        sponicaTopBarActions: SponicaTopBarActions, mutableState14: MutableState<*>, mutableState15: MutableState<*>,
        context: Context, mutableState16: MutableState<*>, mutableState17: MutableState<*>,
        mutableState18: MutableState<*>, mutableState19: MutableState<*>, mutableState20: MutableState<*>,
        mutableState21: MutableState<*>, mutableState22: MutableState<*>, mutableState23: MutableState<*>,
    ): Any? {
        val strings = copyStrings as Map<String, String>
        val token = authToken?.takeIf { it.isNotBlank() }
        closeHeldState(joinConfirm)
        if (token == null) {
            alert(msgSignInAgain ?: copyText(strings, "mobile.invitations.sign_in_again", fallback = "Please sign in again."))
            return Unit
        }
        val busy = busyId as MutableState<Any?>
        busy.value = target.invitationId
        scope.launch {
            val result = runJoinResult(
                client, token, target.invitationId, feedback as SnapshotStateMap<String, String>, target,
                if (target.sharedInvitationKind != null) "shared_link" else "matches",
                state as MutableState<SpotkaInvitationsClient.StateResponse?>,
            )
            busy.value = null
            when (result) {
                is Result.Ok -> {
                    val data = result.data.data
                    val joinedState = data?.state ?: "confirmed"
                    freshness.confirmJoin(target.invitationId, data?.state)
                    val held = state as MutableState<Any?>
                    (held.value as? SpotkaInvitationsClient.StateResponse)?.let { s ->
                        held.value = s.copy(matches = matchesAfterConfirmedJoin(s.matches, target.invitationId, joinedState).orEmpty())
                    }
                    alert(
                        if (data?.joined == true) copyText(strings, "mobile.invitations.join.joined", fallback = "You're in!")
                        else heldSeatStatusLabel(data?.seat_pending_reason, strings)
                            ?: copyText(strings, "mobile.invitations.join.interested", fallback = "The host will see you're interested."),
                    )
                }
                is Result.Error -> alert(errorText(strings, result.errorCode, result.message))
            }
        }
        return Unit
    }

    /** Closes what [open] holds. */
    fun invitationsScreenLambda176(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes what [open] holds. */
    fun invitationsScreenLambda177(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes a sheet and clears what it was editing. */
    fun invitationsScreenLambda178(open: MutableState<*>, subject: MutableState<*>): Any? {
        closeHeldState(open)
        closeHeldState(subject)
        return Unit
    }

    /** Closes a sheet and clears what it was editing. */
    fun invitationsScreenLambda179(open: MutableState<*>, subject: MutableState<*>): Any? {
        closeHeldState(open)
        closeHeldState(subject)
        return Unit
    }

    /** Dismisses the ideas explainer for good: stored in [prefs], then hidden. */
    fun dismissIdeasExplainer(prefs: SharedPreferences, dismissed: MutableState<*>): Any? {
        prefs.edit().putBoolean(IDEAS_EXPLAINER_DISMISSED_PREF, true).apply()
        @Suppress("UNCHECKED_CAST")
        (dismissed as MutableState<Any?>).value = true
        return Unit
    }

    /** Closes a sheet with its subject and its typed text. */
    fun invitationsScreenLambda182(open: MutableState<*>, subject: MutableState<*>, text: MutableState<*>): Any? {
        closeHeldState(open)
        closeHeldState(subject)
        closeHeldState(text)
        return Unit
    }

    /** Closes what [open] holds. */
    fun invitationsScreenLambda183(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes what [open] holds. */
    fun invitationsScreenLambda184(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes what [open] holds. */
    fun invitationsScreenLambda186(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes a dialog with its subject and text, unless [closable] is false (a call still runs). */
    fun invitationsScreenLambda187(closable: Boolean, open: MutableState<*>, subject: MutableState<*>, text: MutableState<*>): Any? {
        if (!closable) return Unit
        closeHeldState(open)
        closeHeldState(subject)
        closeHeldState(text)
        return Unit
    }

    /** Closes what [open] holds. */
    fun invitationsScreenLambda188(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes a report: the target, its reason, its details and the sending flag. */
    fun closeReport(target: MutableState<*>, reason: MutableState<*>, details: MutableState<*>, sending: MutableState<*>): Any? {
        closeHeldState(target)
        closeHeldState(reason)
        closeHeldState(details)
        closeHeldState(sending)
        return Unit
    }

    /** Closes what [open] holds. */
    fun invitationsScreenLambda190(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes what [open] holds. */
    fun invitationsScreenLambda192(open: MutableState<*>): Any? = closeHeldState(open)

    /** Closes what [open] holds. */
    fun invitationsScreenLambda193(open: MutableState<*>): Any? = closeHeldState(open)

    /** Draws an event's facts, each opening its editor, as [EventFactsReview] shows them. */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    fun eventFactsReviewContent(
        timeWindows: List<*>, places: List<*>, costModel: String?, pricePln: Double?, costNote: String?,
        sponsorName: String?, expectedCost: ExpectedCost.Payload?, genderPreference: String?, timeNote: String?,
        locationNote: String?, capacity: Int, minCapacity: Int, editable: Boolean, ageMin: Int?, ageMax: Int?,
        languages: List<*>, whenLabel: String?, whereLabel: String?, costLabel: String?, whoLabel: String?,
        languagesLabel: String?, busy: Boolean, copyStrings: Map<*, *>, onEditWhen: Function0<*>,
        onEditWhere: Function0<*>, onEditCost: Function0<*>, onEditWho: Function0<*>, onEditLanguages: Function0<*>,
        z3: Boolean, z4: Boolean, i3: Int, i4: Int, i5: Int, i6: Int, composer: Composer?, changed: Int?,
    ): Any? {
        val target = composer ?: return Unit
        composeWith(target, changed ?: 0) {
            EventFactsReview(
                timeWindows, places, costModel, pricePln, costNote, sponsorName, expectedCost, genderPreference,
                timeNote, locationNote, capacity, minCapacity, editable, ageMin, ageMax, languages, whenLabel,
                whereLabel, costLabel, whoLabel, languagesLabel, busy, copyStrings as Map<String, String>,
                { onEditWhen() }, { onEditWhere() }, { onEditCost() }, { onEditWho() }, { onEditLanguages() },
            )
        }
        return Unit
    }
}
