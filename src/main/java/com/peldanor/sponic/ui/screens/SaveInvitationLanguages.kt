/*
 * Wraps fifty-five values and one call into a single object that can be handed wherever a
 * Function1<List<String>, Unit> is expected. The values go in once, through the constructor or the
 * create factory, and stay in read-only properties. Each later invoke call forwards all of them,
 * plus the incoming list, to saveInvitationLanguages. The MutableState, MutableIntState,
 * MutableLongState and SnapshotStateMap properties hold references, so writes made through them
 * during a call land in the same state objects the rest of the screen reads. The plain Long and
 * String values stay fixed for the life of the instance, so a new value needs a new instance.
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

/** Adapts saveInvitationLanguages to a Function1. */
class SaveInvitationLanguages(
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
    val showConfirm: MutableState<Boolean>,
    val finisher: EventWizardFinisher,
    val wizardStep: MutableState<Int>,
    val wizardBusy: MutableState<Boolean>,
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
) : Function1<List<String>, Unit> {
    // The companion holds a factory whose parameter list mirrors the constructor exactly, with the
    // same order and the same types. It passes every value by name, so the factory still fills
    // each property correctly if the constructor's parameters are reordered. A positional call
    // would still compile and would silently swap any two values of the same type, such as two of
    // the many MutableState<Boolean> holders. Adding or removing a property means changing the
    // constructor, this factory and the invoke call together.
    companion object {
        /**
         * JvmStatic exposes create as a static method on SaveInvitationLanguages itself, so
         * Java code can call SaveInvitationLanguages.create(...) without going through the
         * Companion instance, and Kotlin callers see no difference. The factory adds no checks and
         * no defaults. Each call builds a new instance that holds exactly the references it was
         * given, so two instances made from the same state holders share those holders.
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
            showConfirm: MutableState<Boolean>,
            finisher: EventWizardFinisher,
            wizardStep: MutableState<Int>,
            wizardBusy: MutableState<Boolean>,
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
        ): SaveInvitationLanguages = SaveInvitationLanguages(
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
            showConfirm = showConfirm,
            finisher = finisher,
            wizardStep = wizardStep,
            wizardBusy = wizardBusy,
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

    // Forwards every property by position in declaration order, from invitation through
    // selectedTab, and then adds the received list p1 as the last argument. Most of these
    // arguments share a type, for example the many MutableState<Boolean> and MutableState<String>
    // holders. Moving one name in this list would therefore still compile but would hand
    // saveInvitationLanguages the wrong state object, so this order must follow that function's
    // parameter order. p1 is passed through as it arrives, whether it is empty or not, and nothing
    // in this class inspects it.
    override fun invoke(p1: List<String>) { saveInvitationLanguages(invitation, isBusy, client, scope, isRefreshing, freshness, controller, pendingActions, pendingResults, authToken, locale, copyStrings, msgSignInAgain, msgUpdateFailed, onResult, preferences, actions, showDialog, showSheet, selectedId, errorMessage, isSaving, isDeleting, query, sortOrder, filter, pageCount, startTime, endTime, createdAt, updatedAt, location, draftName, draftNote, draftDate, draftTime, draftHost, guestCount, showPicker, showConfirm, finisher, wizardStep, wizardBusy, elapsedMillis, hasError, hasAccess, isOnline, isVisible, isExpanded, isLoaded, hasMore, needsRefresh, retryCount, dismissed, selectedTab, p1)
    }
}
