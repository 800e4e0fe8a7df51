/*
 * Shows a bottom sheet with another member's public profile and lets the viewer report or block
 * them. A launched effect keyed on the member id and token fetches the profile with a bearer
 * token, refreshes the token at most once on an auth-class error, and writes the outcome into
 * remembered state. The sheet body reads that state on each recomposition and chooses either the
 * full profile or a fallback built from the target's own fields. Two dialogs share a busy flag and
 * the suspending submitReport helper, which uses the same refresh-once token rule. The remaining
 * top-level functions turn stored handles and personal links into openable URLs.
 */
package com.peldanor.sponic.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostPublicProfileClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.screens.reportReasonOptions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/**
 * Host profile bottom sheet with photo carousel, identity info,
 * personal URL, socials, in-common, and Block & Report actions.
 *
 * Fetches the host's public profile on open and renders whatever the
 * server returns with `has_profile: true`.
 *
 * Expired tokens are handled inside the [HostProfileSheet]
 * composable: when the initial `getPublicProfile` call fails with a
 * 401/auth-class error, the sheet calls [refreshAuthToken] and retries
 * before falling back to the metadata-only view.
 *
 * @param target Identity to show; photo fallback when `profile_photos`
 *   is absent uses [HostProfileTarget.avatarUrl].
 * @param authToken Optional bearer for the normal fetch path. When
 *   absent or blank, [refreshAuthToken] is consulted before any fetch.
 * @param refreshAuthToken Suspending refresher invoked by the sheet when
 *   no token is available or on auth-class fetch failure. Returning
 *   `null` makes the sheet render the metadata-only fallback.
 * @param copyStrings Effective copy map for every piece of user-facing
 *   wording.
 * @param showSafetyActions `false` hides Block & Report.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostProfileSheet(
    target: HostProfileTarget,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    showSafetyActions: Boolean = true,
    onDismiss: () -> Unit,
) {
    // Both clients are remembered without keys, so one instance of each lives as long as the sheet
    // stays in composition, including across target changes.
    val client = remember { HostPublicProfileClient() }
    val invitationsClient = remember { SpotkaInvitationsClient() }
    // This scope is tied to the sheet's composition, so report coroutines launched from the
    // dialogs are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts in the loading state only when there is a non-blank id to fetch; with a null or blank
    // id the sheet goes straight to the fallback view without showing a spinner.
    var loading by remember(target.userId) { mutableStateOf(!target.userId.isNullOrBlank()) }
    // Profile, in-common and failure state are keyed on the member id, so switching to another
    // member drops the previous member's data at once instead of showing it until the new fetch
    // finishes.
    var profile by remember(target.userId) {
        mutableStateOf<HostPublicProfileClient.PublicProfile?>(null)
    }
    var inCommon by remember(target.userId) {
        mutableStateOf<HostPublicProfileClient.InCommon?>(null)
    }
    var fetchFailed by remember(target.userId) { mutableStateOf(false) }
    // Dialog and form state has no key, so an open dialog, a chosen reason or typed details carry
    // over when the target id changes while the sheet stays composed.
    var showBlockConfirm by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var reportReason by remember { mutableStateOf("spam") }
    var reportDetails by remember { mutableStateOf("") }
    // Kept as a plain State object rather than a delegate so the same flag can be read and written
    // from the dialog lambdas and coroutines below; it blocks repeated submits and dismissals
    // while a request is running.
    val safetyBusy = remember { mutableStateOf(false) }

    // Restarts whenever the id or the passed token changes, and the restart cancels any fetch
    // still in flight, so only the newest combination can write state.
    LaunchedEffect(target.userId, authToken) {
        val id = target.userId?.takeIf { it.isNotBlank() }
        if (id == null) {
            loading = false
            return@LaunchedEffect
        }
        // Clears earlier results before fetching so a restart caused by a new token shows the
        // spinner instead of stale data.
        loading = true
        profile = null
        inCommon = null
        fetchFailed = false
        var getResult: HostPublicProfileClient.Result<HostPublicProfileClient.Response>
        // A blank token counts as no token. Example: authToken = "" leads straight to
        // refreshAuthToken(), and if that also yields null or blank the sheet shows the fallback
        // without any network call.
        var initialToken = authToken?.takeIf { it.isNotBlank() }
        if (initialToken == null) {
            initialToken = refreshAuthToken()?.takeIf { it.isNotBlank() }
            if (initialToken == null) {
                fetchFailed = true
                loading = false
                return@LaunchedEffect
            }
        }
        // First attempt. An Ok result is handled completely in this branch and returns, so the
        // second when below only ever sees the result of the retry.
        getResult = client.getPublicProfile(initialToken, id)
        when (getResult) {
            is HostPublicProfileClient.Result.Ok -> {
                val data = getResult.data
                // The profile is accepted only when the server both flags has_profile and sends a
                // profile object; either one alone counts as a failed fetch.
                if (data.has_profile && data.profile != null) {
                    profile = data.profile
                    inCommon = data.in_common
                } else {
                    // Server returned has_profile: false — fall back to
                    // metadata-only rendering (already on `target`).
                    fetchFailed = true
                }
                loading = false
                return@LaunchedEffect
            }
            is HostPublicProfileClient.Result.Error -> {
                val errorCode = getResult.errorCode
                // A 401 status or either of the two token error codes counts as an auth failure;
                // any other status or code falls into the no-retry branch.
                val isAuthError = getResult.statusCode == 401 ||
                    errorCode == "invalid_google_token" ||
                    errorCode == "invalid_token"
                if (!isAuthError) {
                    // Non-auth failure: show the metadata-only fallback
                    // without retrying.
                    fetchFailed = true
                    loading = false
                    return@LaunchedEffect
                }
                // Auth failure: refresh the token once and retry. Without
                // a fresh token we render metadata-only.
                val freshToken = refreshAuthToken()?.takeIf { it.isNotBlank() }
                // The token is refreshed only once. If the retry also returns an auth error, it is
                // treated like any other error below, with no further refresh.
                if (freshToken == null) {
                    fetchFailed = true
                    loading = false
                    return@LaunchedEffect
                }
                // Replaces getResult with the retry's result so that the when below evaluates the
                // second attempt.
                getResult = client.getPublicProfile(freshToken, id)
            }
        }
        // Handles only the retry outcome. It uses the same acceptance rule as the first attempt,
        // and any error here, auth-class or not, ends in the fallback view.
        when (val final = getResult) {
            is HostPublicProfileClient.Result.Ok -> {
                val data = final.data
                if (data.has_profile && data.profile != null) {
                    profile = data.profile
                    inCommon = data.in_common
                } else {
                    fetchFailed = true
                }
            }
            is HostPublicProfileClient.Result.Error -> {
                fetchFailed = true
            }
        }
        loading = false
    }

    // A local snapshot of the delegated state lets the smart casts below treat the profile as
    // non-null inside the branches.
    val profileSnapshot = profile
    // Name order is the server's display name, then the target's name, then the copy fallback, and
    // blank strings are skipped at each step. Example: display_name "  " with target name "Sam"
    // shows "Sam".
    val displayName = profileSnapshot?.display_name.orEmpty().ifBlank {
        target.displayName.ifBlank {
            copyText(copyStrings, "mobile.host_profile.member_fallback", fallback = "Member")
        }
    }
    // The server avatar wins over the target's avatar, and blank values count as missing, so the
    // result is either a non-blank URL or an empty string.
    val primaryAvatarUrl = profileSnapshot?.avatar_url.orEmpty().ifBlank {
        target.avatarUrl?.takeIf { it.isNotBlank() }.orEmpty()
    }
    // Blank entries in profile_photos are dropped. The avatar is added only when no usable photo
    // remains. Example: ["", "a.jpg"] gives ["a.jpg"], while [""] with an avatar gives just the
    // avatar.
    val photoUrls = buildList {
        addAll((profileSnapshot?.profile_photos ?: emptyList()).filter { it.isNotBlank() })
        if (isEmpty() && primaryAvatarUrl.isNotBlank()) add(primaryAvatarUrl)
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SponicaSpacing.step3)
                .padding(bottom = SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        ) {
            // With no photo and no avatar the pager is left out entirely, so the page count given
            // to the pager is never zero.
            if (photoUrls.isNotEmpty()) {
                // The pager's page count comes from the lambda, so the number of pages follows
                // photoUrls when the profile arrives. Each image's accessible label passes a
                // 1-based index and the total. Example: the second of three photos gets "Photo 2
                // of 3".
                HorizontalPager(
                    state = rememberPagerState { photoUrls.size },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .clip(MaterialTheme.shapes.small),
                ) { index ->
                    AsyncImage(
                        model = photoUrls[index],
                        contentDescription = copyText(
                            copyStrings,
                            "mobile.host_profile.photo_label",
                            args = mapOf(
                                "index" to (index + 1).toString(),
                                "total" to photoUrls.size.toString(),
                            ),
                            fallback = "Photo ${index + 1} of ${photoUrls.size}",
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Text(
                text = displayName,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The spinner sits under the name, so the name from the target fields is visible while
            // the fetch runs.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(SponicaSpacing.step3),
                )
            }
            // Fallback view: shown only after a failed fetch with no profile, and the bio shown is
            // the target's own blurb, not a server field.
            if (fetchFailed && profileSnapshot == null) {
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.host_profile.fetch_failed",
                        fallback = "Couldn't load the full profile. Showing what we have below.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                val bio = target.blurb?.takeIf { it.isNotBlank() }
                if (bio != null) {
                    Text(
                        text = bio,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Everything from here down, including the Block and Report buttons, renders only once
            // a server profile has been accepted.
            if (profileSnapshot != null) {
                val summary = profileSnapshot.disc_summary ?: emptyList()
                // A summary row becomes a chip only when its code is non-blank and showPublic is
                // explicitly true; a null showPublic hides it.
                val chips = summary.filter { row ->
                    !row.code.isNullOrBlank() && row.showPublic == true
                }
                for (chip in chips) {
                    val first = chip.first.orEmpty().lowercase()
                    val letter = chip.code?.trim().orEmpty().uppercase()
                    // A one-letter code among D, I, S and C is used as is. Otherwise the
                    // lowercased first field picks the letter, and a row matching neither is
                    // skipped. Example: code "steady" with first "s" gives "S"; code "x" with
                    // first "q" gives no chip.
                    val code = when {
                        letter.length == 1 && letter in setOf("D", "I", "S", "C") ->
                            letter.first().toString()
                        first == "d" -> "D"
                        first == "i" -> "I"
                        first == "s" -> "S"
                        first == "c" -> "C"
                        else -> ""
                    }
                    if (code.isBlank()) continue
                    // The chip label is the row's second field when it is non-blank, otherwise the
                    // lowercased code. Example: code "d" with a blank second field shows "D · d".
                    val label = chip.second?.takeIf { it.isNotBlank() } ?: letter.lowercase()
                    // The empty onClick makes this chip display-only.
                    AssistChip(
                        onClick = {},
                        label = { Text("$code · $label") },
                    )
                }
                val personalUrl = profileSnapshot.personal_url?.takeIf { it.isNotBlank() }
                if (personalUrl != null) {
                    HostProfileField(
                        label = copyText(
                            copyStrings, "mobile.host_profile.personal_url", fallback = "Personal",
                        ),
                        value = personalUrl,
                    )
                }
                val bio = profileSnapshot.bio?.takeIf { it.isNotBlank() }
                if (bio != null) {
                    Text(
                        text = bio,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A visibility value of "all", compared exactly, unlocks the contact channels:
                // phone, WhatsApp, Facebook, LinkedIn and other links here, plus the email, phone
                // and WhatsApp fields below. Telegram, TikTok and Instagram show whatever the
                // visibility.
                val all = profileSnapshot.profile_visibility == "all"
                // Chips keep this fixed order, and only non-blank values are added. Each pair
                // holds a display label and the raw stored value.
                val socialLinks = buildList {
                    profileSnapshot.telegram?.takeIf { it.isNotBlank() }
                        ?.let { add("Telegram" to it) }
                    profileSnapshot.tiktok?.takeIf { it.isNotBlank() }
                        ?.let { add("TikTok" to it) }
                    profileSnapshot.instagram?.takeIf { it.isNotBlank() }
                        ?.let { add("Instagram" to it) }
                    if (all) {
                        profileSnapshot.public_phone?.takeIf { it.isNotBlank() }
                            ?.let { add("Phone" to it) }
                        profileSnapshot.whatsapp?.takeIf { it.isNotBlank() }
                            ?.let { add("WhatsApp" to it) }
                        profileSnapshot.facebook?.takeIf { it.isNotBlank() }
                            ?.let { add("Facebook" to it) }
                        profileSnapshot.linkedin?.takeIf { it.isNotBlank() }
                            ?.let { add("LinkedIn" to it) }
                        profileSnapshot.others?.takeIf { it.isNotBlank() }
                            ?.let { add("Other" to it) }
                    }
                }
                if (socialLinks.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        for ((label, value) in socialLinks) {
                            // The lowercased label is the network key for socialHref. "phone",
                            // "whatsapp" and "other" match no network there, so they go through
                            // normalizePublicUrl. A null href means the tap does nothing.
                            AssistChip(
                                onClick = {
                                    val href = socialHref(label.lowercase(), value)
                                    if (href != null) openUrl(context, href)
                                },
                                label = { Text(label) },
                            )
                        }
                    }
                }
                // Phone and WhatsApp can appear both as chips above and as labelled fields here,
                // because both read the same values under the same visibility rule.
                if (profileSnapshot.profile_visibility == "all") {
                    val email = profileSnapshot.public_email
                    if (!email.isNullOrBlank()) {
                        HostProfileField(
                            label = copyText(
                                copyStrings, "mobile.host_profile.email", fallback = "Email",
                            ),
                            value = email,
                        )
                    }
                    val phone = profileSnapshot.public_phone
                    if (!phone.isNullOrBlank()) {
                        HostProfileField(
                            label = copyText(
                                copyStrings, "mobile.host_profile.phone", fallback = "Phone",
                            ),
                            value = phone,
                        )
                    }
                    val whatsapp = profileSnapshot.whatsapp
                    if (!whatsapp.isNullOrBlank()) {
                        HostProfileField(
                            label = copyText(
                                copyStrings, "mobile.host_profile.whatsapp", fallback = "WhatsApp",
                            ),
                            value = whatsapp,
                        )
                    }
                }
                val inCommonSnapshot = inCommon
                // The heading appears whenever an in-common object came back, even when neither
                // list below has names.
                if (inCommonSnapshot != null) {
                    Text(
                        text = copyText(
                            copyStrings, "mobile.host_profile.in_common", fallback = "In common",
                        ),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Each list is shown only when it is non-null and non-empty, with its names
                    // joined by commas.
                    inCommonSnapshot.sherpa_names?.takeIf { it.isNotEmpty() }?.let { names ->
                        HostProfileField(
                            label = copyText(
                                copyStrings, "mobile.host_profile.in_common_sherpas", fallback = "Sherpas",
                            ),
                            value = names.joinToString(", "),
                        )
                    }
                    inCommonSnapshot.pack_names?.takeIf { it.isNotEmpty() }?.let { names ->
                        HostProfileField(
                            label = copyText(
                                copyStrings, "mobile.host_profile.in_common_packs", fallback = "Packs",
                            ),
                            value = names.joinToString(", "),
                        )
                    }
                }
                // The buttons need a non-null authToken passed in, even though submitReport could
                // refresh a missing one. A blank but non-null token still shows them.
                if (showSafetyActions && authToken != null && target.userId?.isNotBlank() == true) {
                    OutlinedButton(
                        onClick = { showBlockConfirm = true },
                        enabled = !safetyBusy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            copyText(
                                copyStrings,
                                "mobile.host_profile.block.button",
                                fallback = "Block",
                            ),
                        )
                    }
                    TextButton(
                        onClick = { showReport = true },
                        enabled = !safetyBusy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            copyText(
                                copyStrings,
                                "mobile.host_profile.report.button",
                                fallback = "Report",
                            ),
                        )
                    }
                }
            }
        }
    }

    if (showBlockConfirm) {
        // While a submit is running, outside taps and back presses cannot close the dialog; the
        // cancel button is disabled for the same reason.
        AlertDialog(
            onDismissRequest = { if (!safetyBusy.value) showBlockConfirm = false },
            title = {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.host_profile.block.confirm_title",
                        fallback = "Block this person?",
                    ),
                )
            },
            text = {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.host_profile.block.confirm_body",
                        fallback = "This files a harassment report with the Brightwell team. It does not hide this person from you.",
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (safetyBusy.value) return@TextButton
                        scope.launch {
                            // The busy flag is set inside the coroutine, so the synchronous guard
                            // above and disabled buttons are what stop a second tap from starting
                            // a second request.
                            safetyBusy.value = true
                            try {
                                // A block is filed as a report with the fixed reason "harassment"
                                // and a fixed details string, through the same path as the Report
                                // dialog.
                                val opaque = submitReport(
                                    target = target,
                                    authToken = authToken,
                                    refreshAuthToken = refreshAuthToken,
                                    copyStrings = copyStrings,
                                    context = context,
                                    invitationsClient = invitationsClient,
                                    reason = "harassment",
                                    details = "blocked via mobile app",
                                )
                                // On success the dialog closes and the whole sheet is dismissed.
                                // On failure the dialog stays open, and submitReport has already
                                // shown a toast explaining why.
                                if (opaque) {
                                    showBlockConfirm = false
                                    onDismiss()
                                    toast(
                                        context,
                                        copyText(
                                            copyStrings,
                                            "mobile.host_profile.block.done",
                                            fallback = "Report sent. Sign out and sign back in to finish blocking on this device.",
                                        ),
                                    )
                                }
                            } finally {
                                // Runs on success, failure and coroutine cancellation, so the
                                // buttons are never left disabled.
                                safetyBusy.value = false
                            }
                        }
                    },
                    enabled = !safetyBusy.value,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.host_profile.block.confirm_action",
                            fallback = "Report & block",
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showBlockConfirm = false },
                    enabled = !safetyBusy.value,
                ) {
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.host_profile.block.cancel",
                            fallback = "Cancel",
                        ),
                    )
                }
            },
        )
    }

    if (showReport) {
        // Same busy-guarded dialog pattern as the block confirmation, but the user picks the
        // reason and types optional details.
        AlertDialog(
            onDismissRequest = { if (!safetyBusy.value) showReport = false },
            title = {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.invitations.report.title",
                        fallback = "Report this",
                    ),
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    Text(
                        text = copyText(
                            copyStrings,
                            "mobile.invitations.report.reason",
                            fallback = "Why are you reporting?",
                        ),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Each option maps a reason code to a pair of a copy key and fallback wording.
                    // Tapping the row or the radio button sets the same reportReason, and both
                    // ignore taps while busy.
                    reportReasonOptions.forEach { (code, labelPair) ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !safetyBusy.value) {
                                    reportReason = code
                                },
                        ) {
                            RadioButton(
                                selected = reportReason == code,
                                onClick = {
                                    if (!safetyBusy.value) reportReason = code
                                },
                                enabled = !safetyBusy.value,
                            )
                            Text(
                                text = copyText(
                                    copyStrings,
                                    labelPair.first,
                                    fallback = labelPair.second,
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(start = SponicaSpacing.step1),
                            )
                        }
                    }
                    // The details are sent as typed, with no trimming or length cap applied here.
                    OutlinedTextField(
                        value = reportDetails,
                        onValueChange = { reportDetails = it },
                        enabled = !safetyBusy.value,
                        label = {
                            Text(
                                copyText(
                                    copyStrings,
                                    "mobile.invitations.report.details_label",
                                    fallback = "Details (optional, 500 chars)",
                                ),
                            )
                        },
                        minLines = 2,
                        maxLines = 4,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (safetyBusy.value) return@TextButton
                        scope.launch {
                            safetyBusy.value = true
                            try {
                                // Sends the selected reason and the current details text. An empty
                                // details string is passed through unchanged.
                                val ok = submitReport(
                                    target = target,
                                    authToken = authToken,
                                    refreshAuthToken = refreshAuthToken,
                                    copyStrings = copyStrings,
                                    context = context,
                                    invitationsClient = invitationsClient,
                                    reason = reportReason,
                                    details = reportDetails,
                                )
                                // Unlike a block, a successful report closes only this dialog and
                                // leaves the profile sheet open.
                                if (ok) {
                                    showReport = false
                                    toast(
                                        context,
                                        copyText(
                                            copyStrings,
                                            "mobile.host_profile.report.sent",
                                            fallback = "Report sent.",
                                        ),
                                    )
                                }
                            } finally {
                                safetyBusy.value = false
                            }
                        }
                    },
                    enabled = !safetyBusy.value,
                ) {
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.invitations.report.submit",
                            fallback = "Submit report",
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showReport = false },
                    enabled = !safetyBusy.value,
                ) {
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.invitations.report.cancel",
                            fallback = "Cancel",
                        ),
                    )
                }
            },
        )
    }
}

internal fun openUrl(context: Context, raw: String) {
    // Bare values get an https scheme; a blank value returns silently without starting anything.
    val url = normalizePublicUrl(raw) ?: return
    // runCatching absorbs startActivity failures such as no installed app handling the view
    // intent, so a bad link does nothing instead of crashing.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        )
    }
}

internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Returns true only when a report call succeeds. Each false result comes with a toast explaining
 * it, except a missing or blank member id, which returns false silently.
 */
private suspend fun submitReport(
    target: HostProfileTarget,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    context: Context,
    invitationsClient: SpotkaInvitationsClient,
    reason: String,
    details: String,
): Boolean {
    val id = target.userId?.takeIf { it.isNotBlank() } ?: return false
    // Token order is the passed token, then one refresh, with blank values treated as missing.
    // When both are missing the user is told reporting is unavailable, and no request is made.
    val initialToken = authToken?.takeIf { it.isNotBlank() }
        ?: refreshAuthToken()?.takeIf { it.isNotBlank() }
        ?: run {
            toast(
                context,
                copyText(
                    copyStrings,
                    "mobile.invitations.report.unavailable",
                    fallback = "Reporting is not available yet. Please try again later.",
                ),
            )
            return false
        }
    // An Ok result returns right away. A non-auth error returns inside the branch, so only an
    // auth-class error reaches the refresh below.
    when (val result = submitReportCall(invitationsClient, id, reason, details, initialToken)) {
        is SpotkaInvitationsClient.Result.Ok -> return true
        is SpotkaInvitationsClient.Result.Error -> {
            val isAuthError = result.statusCode == 401 ||
                result.errorCode == "invalid_google_token" ||
                result.errorCode == "invalid_token"
            if (!isAuthError) {
                // Message priority: the "unavailable" wording for unsupported-endpoint errors,
                // then the server's own message, then the generic failure wording.
                val message = if (isReportUnavailable(result)) {
                    copyText(
                        copyStrings,
                        "mobile.invitations.report.unavailable",
                        fallback = "Reporting is not available yet. Please try again later.",
                    )
                } else {
                    result.message ?: copyText(
                        copyStrings,
                        "mobile.invitations.report.failed",
                        fallback = "Could not send the report. Try again.",
                    )
                }
                toast(context, message)
                return false
            }
        }
    }
    // Refreshes once after an auth error. A missing fresh token gets the same "unavailable" toast
    // as having no token at the start.
    val freshToken = refreshAuthToken()?.takeIf { it.isNotBlank() } ?: run {
        toast(
            context,
            copyText(
                copyStrings,
                "mobile.invitations.report.unavailable",
                fallback = "Reporting is not available yet. Please try again later.",
            ),
        )
        return false
    }
    // The retry is final: any error, including another auth error, is shown with the same message
    // rules and gives false.
    return when (val final = submitReportCall(invitationsClient, id, reason, details, freshToken)) {
        is SpotkaInvitationsClient.Result.Ok -> true
        is SpotkaInvitationsClient.Result.Error -> {
            val message = if (isReportUnavailable(final)) {
                copyText(
                    copyStrings,
                    "mobile.invitations.report.unavailable",
                    fallback = "Reporting is not available yet. Please try again later.",
                )
            } else {
                final.message ?: copyText(
                    copyStrings,
                    "mobile.invitations.report.failed",
                    fallback = "Could not send the report. Try again.",
                )
            }
            toast(context, message)
            false
        }
    }
}

/**
 * Maps the report fields onto the invitations client's reportMember call so both attempts in
 * submitReport send identical arguments.
 */
private suspend fun submitReportCall(
    invitationsClient: SpotkaInvitationsClient,
    userId: String,
    reason: String,
    details: String,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    invitationsClient.reportMember(
        authToken = token,
        reportedUserId = userId,
        reason = reason,
        details = details,
    )

/**
 * A 404 or 501 status, or the codes not_found or unknown_action, is read as the report action not
 * being available on the server, not as a failed send.
 */
private fun isReportUnavailable(
    result: SpotkaInvitationsClient.Result.Error,
): Boolean = result.statusCode == 404 ||
    result.statusCode == 501 ||
    result.errorCode == "not_found" ||
    result.errorCode == "unknown_action"

/**
 * Shows a small label above a value as one accessibility node.
 */
@Composable
internal fun HostProfileField(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = "$label: $value" },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier.clearAndSetSemantics { },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = value,
            modifier = Modifier.clearAndSetSemantics { },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

internal fun normalizePublicUrl(raw: String): String? {
    val value = raw.trim()
    if (value.isEmpty()) return null
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    return "https://$value"
}

/**
 * Bare username → `https://members.example/m/<slug>`, third-party host →
 * external URL, internal host → profile URL built from the slug.
 */
internal fun personalUrlToHref(raw: String): String? {
    // Trimming first means a whitespace-only value returns null, just like an empty one.
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    val spotkaBase = "https://members.example/m/"
    // A value counts as absolute when it has an http(s) scheme or contains a dot; dot-free text is
    // treated as a bare username.
    val absoluteRaw = when {
        trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
        trimmed.contains(".") -> "https://$trimmed"
        else -> null
    }
    if (absoluteRaw != null) {
        // A string java.net.URI cannot parse gives a null host, so it is returned as the absolute
        // URL instead of being rebuilt.
        val parsed = runCatching { java.net.URI(absoluteRaw) }.getOrNull()
        val host = parsed?.host?.removePrefix("")
        // Links to either of the two internal hosts are rebuilt from the slug of the original
        // text, so query strings and extra path parts are dropped. An empty slug gives null.
        if (host == "members.example" || host == "community.example") {
            val slug = personalUrlSlug(trimmed)
            return if (slug.isNotEmpty()) "$spotkaBase$slug" else null
        }
        // Any other host is returned as the absolute string, including the https prefix added for
        // scheme-less input.
        return absoluteRaw
    }
    // A bare username also goes through the slug rules, so it is lowercased and cut at the first
    // slash, question mark or hash mark.
    val slug = personalUrlSlug(trimmed)
    return if (slug.isNotEmpty()) "$spotkaBase$slug" else null
}

/**
 * Turns user text into the single path segment used after the members profile base.
 */
private fun personalUrlSlug(raw: String): String {
    var slug = raw.trim().lowercase()
    slug = slug.removePrefix("https://").removePrefix("http://").removePrefix("")
    // The order matters: the longer "/m/" prefixes are tried before the bare host prefixes.
    // Otherwise "members.example/m/jo" would match "members.example/" first and leave "m/jo",
    // which would then be cut to "m".
    val knownPrefixes = listOf(
        "members.example/m/",
        "community.example/m/",
        "members.example/",
        "community.example/",
    )
    var matched = false
    // Only the first matching prefix is removed.
    for (prefix in knownPrefixes) {
        if (slug.startsWith(prefix)) {
            slug = slug.removePrefix(prefix)
            matched = true
            break
        }
    }
    // A bare internal host with no path gives an empty slug, which callers turn into null instead
    // of a profile link.
    if (!matched && (slug == "members.example" || slug == "community.example")) {
        slug = ""
    }
    slug = slug.substringBefore("?").substringBefore("#").trim(*charArrayOf())
    // Only the first remaining path segment is kept. Example: "jo/photos" becomes "jo".
    if (slug.contains("/")) {
        slug = slug.substringBefore("/")
    }
    // The final slug is capped at 80 characters.
    return slug.replace(Regex(""), "-").trim(*charArrayOf()).take(80)
}

/**
 * Builds a tappable link from a stored social value. The network argument is the lowercased chip
 * label.
 */
internal fun socialHref(network: String, raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // Values that already carry an http or https scheme are returned unchanged whatever the
    // network.
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    val handle = trimmed.removePrefix("@").trimStart(*charArrayOf())
    // A LinkedIn handle containing a slash is read as a full path such as "company/acme"; without
    // one it becomes a personal "/in/" profile. Networks outside this list use normalizePublicUrl
    // on the trimmed value, with any "@" still in place.
    return when (network) {
        "telegram" -> "https://t.me/$handle"
        "tiktok" -> "https://www.tiktok.com/@$handle"
        "instagram" -> "https://instagram.com/$handle"
        "facebook" -> "https://facebook.com/$handle"
        "linkedin" ->
            if (handle.contains("/")) "https://www.linkedin.com/$handle"
            else "https://www.linkedin.com/in/$handle"
        else -> normalizePublicUrl(trimmed)
    }
}
