/*
 * Builds the bottom-sheet body for importing an invitation from a pasted link, a camera photo or a
 * gallery photo. It also shows hints, the hourly photo quota and a cancel action. The class holds
 * every value and state holder the import flows need. Link submits hand all of them to
 * submitImportFromLink, the camera button goes through launchImportCamera, and the gallery button
 * goes through launchImportGallery. The MutableState fields are shared with the caller, so writes
 * here, such as the link text or the sheet-open flag, show up wherever else those holders are
 * read. importBusy and authToken are plain vals, so an instance only ever sees the values it was
 * built with.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaAsyncPrimaryButton
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Almost all parameters exist only to be forwarded unchanged to submitImportFromLink and
 * launchImportCamera, so the sheet itself stays free of import logic. Only a handful are read or
 * written directly in the composable below: copyStrings, importBusy, state, importLinkUrl,
 * importSuggestPhoto, importCameraDenied, importSheetOpen, photoImportAttemptsThisHour and the
 * launchers. Because importBusy is fixed at construction, the enabled flags below only change when
 * the caller builds a new instance with a new busy value.
 */
internal class InvitationsImportSheet(
    private val copyStrings: Map<String, String>,
    private val importBusy: Boolean,
    private val scope: CoroutineScope,
    private val alert: DisappearingAlertController,
    private val msgPasteLinkFirst: String,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val msgCreateFailed: String,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val matchLists: MatchListFreshness,
    private val client: SpotkaInvitationsClient,
    private val msgLoadFailed: String,
    private val msgLinkUnreadable: String,
    private val msgPhotoUnparseable: String,
    private val msgImageRejected: String,
    private val msgSignInAgain: String,
    private val context: Context,
    private val msgCameraOpenFailed: String,
    private val pendingCameraUriString: MutableState<String?>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pickImportPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val importLinkUrl: MutableState<String>,
    private val importSuggestPhoto: MutableState<Boolean>,
    private val busyId: MutableState<String?>,
    private val loadGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val deletedInvitationIds: MutableState<Set<String>>,
    private val selectedTab: MutableState<Int>,
    private val consumedFocusInvitationId: MutableState<String?>,
    private val pinnedCreatedInvitationId: MutableState<String?>,
    private val localFocusInvitationId: MutableState<String?>,
    private val importSheetOpen: MutableState<Boolean>,
    private val importCameraDenied: MutableState<Boolean>,
    private val photoImportAttemptsThisHour: MutableIntState,
) {
    // Declared as a ColumnScope extension, so it can only be called from code that already has a
    // ColumnScope receiver, such as a sheet's content lambda. It lays out its own inner Column and
    // reads shared state on every recomposition, so toggling the hint flags or the attempt counter
    // redraws the relevant rows.
    @Composable
    fun ColumnScope.InvitationsImportSheetContent() {
        // navigationBarsPadding keeps the last buttons above the system navigation bar. The second
        // padding stacks on the first, so the bottom inset is step2 plus step6, while the top gets
        // only step2. Children are separated by a uniform step3 gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = SponicaSpacing.step2)
                .padding(bottom = SponicaSpacing.step6),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            Text(
                text = copyText(copyStrings, "mobile.invitations.import.title", fallback = "From photo or link"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A missing state response, a null address or an all-whitespace address all hide the
            // hint, because takeIf turns a blank string into null.
            val importEmail = state.value?.calparse_email?.takeIf { it.isNotBlank() }
            if (importEmail != null) {
                // The address is substituted with a plain string replace after the copy lookup. If
                // a localized string omits the {email} token, the hint renders without the address
                // and nothing fails.
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.invitations.import.email_calendar",
                        fallback = "Email a calendar invite to {email}.",
                    ).replace("{email}", importEmail),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The field writes straight into the shared importLinkUrl holder. The import button's
            // enabled check and both submit paths therefore read the same current text. The field
            // is disabled while an import is busy.
            OutlinedTextField(
                value = importLinkUrl.value,
                onValueChange = { importLinkUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(copyText(copyStrings, "mobile.invitations.import.link_label", fallback = "Paste a link"))
                },
                singleLine = true,
                enabled = !importBusy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (importBusy) return@KeyboardActions
                        scope.launch {
                            // The keyboard Done path launches in the shared scope and, unlike the
                            // button, does not require non-blank text. Empty or whitespace input
                            // therefore still reaches submitImportFromLink, which is given
                            // msgPasteLinkFirst. This call and the button's call pass an identical
                            // argument list, so any parameter added to submitImportFromLink must
                            // be added to both.
                            submitImportFromLink(
                                scope = scope,
                                importLinkUrl = importLinkUrl,
                                alert = alert,
                                msgPasteLinkFirst = msgPasteLinkFirst,
                                client = client,
                                importSuggestPhoto = importSuggestPhoto,
                                msgCreateFailed = msgCreateFailed,
                                msgLinkUnreadable = msgLinkUnreadable,
                                msgPhotoUnparseable = msgPhotoUnparseable,
                                msgImageRejected = msgImageRejected,
                                msgSignInAgain = msgSignInAgain,
                                busyId = busyId,
                                authToken = authToken,
                                refreshAuthToken = refreshAuthToken,
                                prefs = prefs,
                                topBarActions = topBarActions,
                                state = state,
                                loadGeneration = loadGeneration,
                                loading = loading,
                                refreshing = refreshing,
                                error = error,
                                rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                                pollIntervalStartMs = pollIntervalStartMs,
                                pollBudgetMs = pollBudgetMs,
                                pollIntervalCapMs = pollIntervalCapMs,
                                msgLoadFailed = msgLoadFailed,
                                rankingPollExhausted = rankingPollExhausted,
                                matchGeneralLoaded = matchGeneralLoaded,
                                matchGeneralError = matchGeneralError,
                                matchGeneralLoading = matchGeneralLoading,
                                matchGeneralResults = matchGeneralResults,
                                copyStrings = copyStrings,
                                matchLists = matchLists,
                                matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                                pendingDeletionIds = pendingDeletionIds,
                                deletedInvitationIds = deletedInvitationIds,
                                selectedTab = selectedTab,
                                consumedFocusInvitationId = consumedFocusInvitationId,
                                pinnedCreatedInvitationId = pinnedCreatedInvitationId,
                                localFocusInvitationId = localFocusInvitationId,
                                importSheetOpen = importSheetOpen,
                                importCameraDenied = importCameraDenied,
                            )
                        }
                    },
                ),
            )
            SponicaAsyncPrimaryButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = !importBusy && importLinkUrl.value.trim().isNotEmpty(),
                shape = SponicShapes.button,
                onClick = {
                    submitImportFromLink(
                        scope = scope,
                        importLinkUrl = importLinkUrl,
                        alert = alert,
                        msgPasteLinkFirst = msgPasteLinkFirst,
                        client = client,
                        importSuggestPhoto = importSuggestPhoto,
                        msgCreateFailed = msgCreateFailed,
                        msgLinkUnreadable = msgLinkUnreadable,
                        msgPhotoUnparseable = msgPhotoUnparseable,
                        msgImageRejected = msgImageRejected,
                        msgSignInAgain = msgSignInAgain,
                        busyId = busyId,
                        authToken = authToken,
                        refreshAuthToken = refreshAuthToken,
                        prefs = prefs,
                        topBarActions = topBarActions,
                        state = state,
                        loadGeneration = loadGeneration,
                        loading = loading,
                        refreshing = refreshing,
                        error = error,
                        rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                        pollIntervalStartMs = pollIntervalStartMs,
                        pollBudgetMs = pollBudgetMs,
                        pollIntervalCapMs = pollIntervalCapMs,
                        msgLoadFailed = msgLoadFailed,
                        rankingPollExhausted = rankingPollExhausted,
                        matchGeneralLoaded = matchGeneralLoaded,
                        matchGeneralError = matchGeneralError,
                        matchGeneralLoading = matchGeneralLoading,
                        matchGeneralResults = matchGeneralResults,
                        copyStrings = copyStrings,
                        matchLists = matchLists,
                        matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                        pendingDeletionIds = pendingDeletionIds,
                        deletedInvitationIds = deletedInvitationIds,
                        selectedTab = selectedTab,
                        consumedFocusInvitationId = consumedFocusInvitationId,
                        pinnedCreatedInvitationId = pinnedCreatedInvitationId,
                        localFocusInvitationId = localFocusInvitationId,
                        importSheetOpen = importSheetOpen,
                        importCameraDenied = importCameraDenied,
                    )
                },
            ) { Text(copyText(copyStrings, "mobile.invitations.import.submit", fallback = "Import")) }
            // The neutral "Or attach a photo" line shows only when neither flag is set. Any flag
            // switches to the emphasized prompt in the else branch.
            if (!importSuggestPhoto.value && !importCameraDenied.value) {
                Text(
                    text = copyText(copyStrings, "mobile.invitations.import.or_photo", fallback = "Or attach a photo"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // importSuggestPhoto takes precedence over importCameraDenied. With both true, the
                // user sees the try-photo prompt, not the camera-denied one. The key and its
                // fallback are chosen by the same condition, so they always describe the same
                // case.
                Text(
                    text = copyText(
                        copyStrings,
                        if (importSuggestPhoto.value) {
                            "mobile.invitations.import.try_photo"
                        } else {
                            "mobile.invitations.import.camera_denied"
                        },
                        fallback = if (importSuggestPhoto.value) {
                            "Try attaching a photo instead:"
                        } else {
                            "Camera access was denied. Choose a photo from your gallery:"
                        },
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
            }

            // The limit of six is used here only to compute and display the remaining count. This
            // composable reads photoImportAttemptsThisHour but never changes it.
            val maxPhotoImports = 6
            // Clamped so the shown figure never goes negative. For example, 8 recorded attempts
            // gives 6 - 8 = -2, which becomes 0.
            val remainingAttempts = (
                maxPhotoImports -
                    photoImportAttemptsThisHour.intValue
                ).coerceAtLeast(0)
            // The notice stays hidden until at least two attempts are used. Zero attempts gives 6
            // and one gives 5, both hidden. Two gives 4 and is shown, and the notice stays visible
            // down to 0.
            if (remainingAttempts <= 4) {
                // This copyText overload takes a map of named values as strings, keyed to the
                // {remaining} and {max} tokens that appear in the positional fallback text.
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.invitations.import.photo_remaining",
                        mapOf(
                            "remaining" to remainingAttempts.toString(),
                            "max" to maxPhotoImports.toString(),
                        ),
                        "{remaining} of {max} photo imports left this hour. Failed attempts still count. This limit is for photos, not pasted links.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The size and format guidance is always shown, whatever the flags or remaining
            // attempts.
            Text(
                text = copyText(
                    copyStrings,
                    "mobile.invitations.import.photo_requirements",
                    fallback = "Use a clear photo or screenshot of a poster, flyer, or invitation where the name, date/time, and place are readable. JPEG, PNG, or WebP under 4 MB.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The camera option is hidden once camera access has been denied.
            if (!importCameraDenied.value) {
                // The button is removed outright, not merely disabled, once importCameraDenied is
                // true, leaving the gallery button as the only photo route.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !importBusy,
                    shape = SponicShapes.button,
                    onClick = {
                        if (!importBusy) {
                            // This call hands over both launchers, pendingCameraUriString and the
                            // importCameraDenied holder. The permission and capture flow can
                            // therefore record its outcome in state that this sheet reads on the
                            // next recomposition. Opening failures are reported through alert with
                            // msgCameraOpenFailed.
                            launchImportCamera(
                                context = context,
                                alert = alert,
                                msgCameraOpenFailed = msgCameraOpenFailed,
                                takePictureLauncher = takePictureLauncher,
                                cameraPermissionLauncher = cameraPermissionLauncher,
                                importCameraDenied = importCameraDenied,
                                pendingCameraUriString = pendingCameraUriString,
                            )
                        }
                    },
                ) { Text(copyText(copyStrings, "mobile.invitations.import.camera", fallback = "Take a photo")) }
            }
            // The gallery picker stays available in every state except busy, which makes it the
            // fallback path after camera access is denied.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = !importBusy,
                shape = SponicShapes.button,
                onClick = {
                    if (!importBusy) {
                        // The inner busy check repeats the enabled condition with the same
                        // captured importBusy value, so a click is ignored whenever the button is
                        // disabled.
                        launchImportGallery(pickImportPhoto)
                    }
                },
            ) {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.invitations.import.gallery",
                        fallback = "Choose from gallery",
                    ),
                )
            }
            // Cancel is also blocked while busy, so the sheet cannot be closed from here in the
            // middle of an import.
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = !importBusy,
                onClick = {
                    if (!importBusy) {
                        // Closing clears both hint flags, so the next time the sheet opens it
                        // starts with the neutral prompt and the camera button visible again.
                        // importLinkUrl is left untouched, so a typed link survives closing and
                        // reopening.
                        importSheetOpen.value = false
                        importSuggestPhoto.value = false
                        importCameraDenied.value = false
                    }
                },
            ) {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.invitations.import.cancel",
                        fallback = "Cancel",
                    ),
                )
            }
        }
    }

}
