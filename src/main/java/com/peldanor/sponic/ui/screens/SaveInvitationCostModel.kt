/*
 * Packages fifty-four values and one call into an object that can be used wherever a
 * Function2<String, Double, Unit> is expected. The constructor or create stores the values in
 * read-only properties, and each invoke passes all of them to saveInvitationCostModel, followed by
 * the String and the Double it receives. State holders are stored by reference, so changes made
 * through them during a call are visible to every other holder of the same MutableState,
 * MutableIntState, MutableLongState or SnapshotStateMap. The Long and String values are fixed once
 * the instance exists. The property list differs from SaveInvitationLanguages: it has no
 * wizardBusy, and finisher comes before showConfirm.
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

/** Adapts saveInvitationCostModel to a Function2. */
class SaveInvitationCostModel(
    val invitation: SpotkaInvitationsClient.Invitation,
    val isBusy: MutableState<Boolean>,
    val client: SpotkaInvitationsClient,
    val scope: CoroutineScope,
    val isRefreshing: MutableState<Boolean>,
    val freshness: MatchListFreshness,
    val controller: DisappearingAlertController,
    val pendingActions: SnapshotStateMap<String, String>,
    val pendingResults: SnapshotStateMap<String, Boolean>,
    val authToken: String,
    val locale: String,
    val copyStrings: Map<String, String>,
    val msgSignInAgain: String,
    val msgUpdateFailed: String,
    val onResult: Function1<BackendOutcome, Unit>,
    val preferences: SharedPreferences,
    val actions: SponicaTopBarActions,
    val showDialog: MutableState<Boolean>,
    val showSheet: MutableState<Boolean>,
    val selectedId: MutableState<String>,
    val errorMessage: MutableState<String>,
    val isSaving: MutableState<Boolean>,
    val isDeleting: MutableState<Boolean>,
    val query: MutableState<String>,
    val sortOrder: MutableState<EventListSortOrder>,
    val filter: MutableState<EventListFilter>,
    val pageCount: MutableState<Int>,
    val startTime: Long,
    val endTime: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val location: String,
    val draftName: MutableState<String>,
    val draftNote: MutableState<String>,
    val draftDate: MutableState<String>,
    val draftTime: MutableState<String>,
    val draftHost: MutableState<Boolean>,
    val guestCount: MutableIntState,
    val showPicker: MutableState<Boolean>,
    val finisher: EventWizardFinisher,
    val showConfirm: MutableState<Boolean>,
    val wizardStep: MutableState<Int>,
    val elapsedMillis: MutableLongState,
    val hasError: MutableState<Boolean>,
    val hasAccess: MutableState<Boolean>,
    val isOnline: MutableState<Boolean>,
    val isVisible: MutableState<Boolean>,
    val isExpanded: MutableState<Boolean>,
    val isLoaded: MutableState<Boolean>,
    val hasMore: MutableState<Boolean>,
    val needsRefresh: MutableState<Boolean>,
    val retryCount: MutableIntState,
    val dismissed: MutableState<Boolean>,
    val selectedTab: MutableState<String>
) : Function2<String, Double, Unit> {
    // Provides a factory whose parameters match the constructor one for one, including the order
    // in which finisher comes before showConfirm. Passing each value by name keeps every property
    // correct even if the constructor order changes. A positional version could mix up same-typed
    // holders such as isSaving and isDeleting, or showPicker and showConfirm, and the compiler
    // would not report it. Any new property has to be added to the constructor, to this factory
    // and to the invoke call at the same time, or the three lists fall out of step.
    companion object {
        /**
         * JvmStatic makes create a static method on SaveInvitationCostModel, so Java code can
         * reach it without the Companion reference. It does no validation and applies no defaults,
         * so every call returns a fresh instance that wraps exactly the references it was given.
         */
        @JvmStatic
        fun create(
            invitation: SpotkaInvitationsClient.Invitation,
            isBusy: MutableState<Boolean>,
            client: SpotkaInvitationsClient,
            scope: CoroutineScope,
            isRefreshing: MutableState<Boolean>,
            freshness: MatchListFreshness,
            controller: DisappearingAlertController,
            pendingActions: SnapshotStateMap<String, String>,
            pendingResults: SnapshotStateMap<String, Boolean>,
            authToken: String,
            locale: String,
            copyStrings: Map<String, String>,
            msgSignInAgain: String,
            msgUpdateFailed: String,
            onResult: Function1<BackendOutcome, Unit>,
            preferences: SharedPreferences,
            actions: SponicaTopBarActions,
            showDialog: MutableState<Boolean>,
            showSheet: MutableState<Boolean>,
            selectedId: MutableState<String>,
            errorMessage: MutableState<String>,
            isSaving: MutableState<Boolean>,
            isDeleting: MutableState<Boolean>,
            query: MutableState<String>,
            sortOrder: MutableState<EventListSortOrder>,
            filter: MutableState<EventListFilter>,
            pageCount: MutableState<Int>,
            startTime: Long,
            endTime: Long,
            createdAt: Long,
            updatedAt: Long,
            location: String,
            draftName: MutableState<String>,
            draftNote: MutableState<String>,
            draftDate: MutableState<String>,
            draftTime: MutableState<String>,
            draftHost: MutableState<Boolean>,
            guestCount: MutableIntState,
            showPicker: MutableState<Boolean>,
            finisher: EventWizardFinisher,
            showConfirm: MutableState<Boolean>,
            wizardStep: MutableState<Int>,
            elapsedMillis: MutableLongState,
            hasError: MutableState<Boolean>,
            hasAccess: MutableState<Boolean>,
            isOnline: MutableState<Boolean>,
            isVisible: MutableState<Boolean>,
            isExpanded: MutableState<Boolean>,
            isLoaded: MutableState<Boolean>,
            hasMore: MutableState<Boolean>,
            needsRefresh: MutableState<Boolean>,
            retryCount: MutableIntState,
            dismissed: MutableState<Boolean>,
            selectedTab: MutableState<String>
        ): SaveInvitationCostModel = SaveInvitationCostModel(
            invitation = invitation,
            isBusy = isBusy,
            client = client,
            scope = scope,
            isRefreshing = isRefreshing,
            freshness = freshness,
            controller = controller,
            pendingActions = pendingActions,
            pendingResults = pendingResults,
            authToken = authToken,
            locale = locale,
            copyStrings = copyStrings,
            msgSignInAgain = msgSignInAgain,
            msgUpdateFailed = msgUpdateFailed,
            onResult = onResult,
            preferences = preferences,
            actions = actions,
            showDialog = showDialog,
            showSheet = showSheet,
            selectedId = selectedId,
            errorMessage = errorMessage,
            isSaving = isSaving,
            isDeleting = isDeleting,
            query = query,
            sortOrder = sortOrder,
            filter = filter,
            pageCount = pageCount,
            startTime = startTime,
            endTime = endTime,
            createdAt = createdAt,
            updatedAt = updatedAt,
            location = location,
            draftName = draftName,
            draftNote = draftNote,
            draftDate = draftDate,
            draftTime = draftTime,
            draftHost = draftHost,
            guestCount = guestCount,
            showPicker = showPicker,
            finisher = finisher,
            showConfirm = showConfirm,
            wizardStep = wizardStep,
            elapsedMillis = elapsedMillis,
            hasError = hasError,
            hasAccess = hasAccess,
            isOnline = isOnline,
            isVisible = isVisible,
            isExpanded = isExpanded,
            isLoaded = isLoaded,
            hasMore = hasMore,
            needsRefresh = needsRefresh,
            retryCount = retryCount,
            dismissed = dismissed,
            selectedTab = selectedTab
        )
    }

    // Passes the properties by position in declaration order, invitation first and selectedTab
    // last, then p1 and p2, in the parameter order saveInvitationCostModel expects. Arguments of the
    // same type, such as the string holders query, selectedId and errorMessage, or startTime and
    // endTime, can be swapped here without a compile error. Any edit to this list therefore has to
    // be checked against that function's signature. p2 is forwarded unchanged, and this class does
    // no range or NaN check on it and no check on p1.
    override fun invoke(p1: String, p2: Double) { saveInvitationCostModel(invitation, isBusy, client, scope, isRefreshing, freshness, controller, pendingActions, pendingResults, authToken, locale, copyStrings, msgSignInAgain, msgUpdateFailed, onResult, preferences, actions, showDialog, showSheet, selectedId, errorMessage, isSaving, isDeleting, query, sortOrder, filter, pageCount, startTime, endTime, createdAt, updatedAt, location, draftName, draftNote, draftDate, draftTime, draftHost, guestCount, showPicker, finisher, showConfirm, wizardStep, elapsedMillis, hasError, hasAccess, isOnline, isVisible, isExpanded, isLoaded, hasMore, needsRefresh, retryCount, dismissed, selectedTab, p1, p2)
    }
}
