/*
 * The Library (Screen.Library): the landing page of the member's stored data, with a row into the
 * transcripts of their conversations with Fern and a row into their profile answers. It asks
 * dinner-profile-get once whether any interview exists; while none does, the transcripts row
 * offers to start the basic-profile interview. The page itself is LibraryAnimatedContent, which
 * fades in once the answer is known.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.ui.components.FernFace
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.rememberFernFaceUrl
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * The Library. [onTranscriptClick] opens the transcripts, [onProfileAnswersClick] the profile and
 * [onStartBasicProfileInterview] the interview when none exists yet.
 */
@Composable
fun LibraryScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    interviewInfoClient: DinnerProfileGetClient,
    interviewLanguage: Language,
    onTranscriptClick: () -> Unit,
    onProfileAnswersClick: () -> Unit,
    onStartBasicProfileInterview: () -> Unit,
    onBack: () -> Unit,
) {
    // Starts as Unknown, and only the LaunchedEffect below moves it to Empty or Present. It is
    // also the AnimatedContent target, so each change of value starts a new transition.
    val contentState = remember { mutableStateOf(LibraryContentState.Unknown) }
    // Stays "Fern" until a fetched interview carries a non-blank agent_name.
    val fernName = remember { mutableStateOf("Fern") }
    val fernAvatarUrl = remember { mutableStateOf<String?>(null) }
    // A non-null URL overwrites the stored one on each composition. A null result leaves the
    // previous URL in place.
    rememberFernFaceUrl()?.let { fernAvatarUrl.value = it }

    // Keyed on the token and the language code, so a change to either cancels the running fetch
    // and starts a new one.
    LaunchedEffect(authToken, interviewLanguage.code) {
        // Null here means no usable token was available, so no request was made.
        val result = fetchInterviewInfo(interviewInfoClient, authToken, refreshAuthToken, interviewLanguage.code)
        // A null result, an Error and an Ok without an interviews list all collapse to null here.
        val interviews = (result as? DinnerProfileGetClient.Result.Ok)?.response?.interviews
        // An error keeps the state unknown, so no interview prompt is offered on a guess.
        if (interviews != null) {
            // An empty list gives Empty, and a list with one or more entries gives Present.
            contentState.value = if (interviews.isEmpty()) LibraryContentState.Empty else LibraryContentState.Present
            // The first non-blank agent_name in list order wins. For example, [null, blank, X]
            // sets the name to X. If no entry has a usable name, the current name is kept.
            interviews.firstNotNullOfOrNull { it.agent_name?.takeIf { name -> name.isNotBlank() } }?.let { fernName.value = it }
        }
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = copyText(copyStrings, "mobile.library.title", fallback = "Library"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = copyText(copyStrings, "mobile.common.back", fallback = "Back"))
                    }
                },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = contentState.value, label = "library") { _ ->
            val page = LibraryAnimatedContent(
                padding = padding,
                copyStrings = copyStrings,
                onTranscriptClick = onTranscriptClick,
                interviewContentState = contentState,
                fernName = fernName.value,
                onStartBasicProfileInterview = onStartBasicProfileInterview,
                fernAvatarUrl = fernAvatarUrl,
                onProfileAnswersClick = onProfileAnswersClick,
            )
            // The lambda ignores the animated target value and hands over the contentState holder
            // itself. The built page is invoked with itself as the receiver.
            with(page) { invoke() }
        }
    }
}

/** A titled group of Library rows. */
@Composable
internal fun LibraryGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The top padding separates consecutive groups. Rows inside a group are spaced step2 apart.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = SponicaSpacing.step3),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        content()
    }
}

/** One tappable Library row: icon, title, description, and optional [extra] content below. */
@Composable
internal fun LibraryRow(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
    extra: (@Composable () -> Unit)? = null,
) {
    // The clickable sits on the whole Surface, so the extra content below the icon row is part of
    // the tap area too.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("library.row.$title"),
    ) {
        Column(modifier = Modifier.padding(SponicaSpacing.step4), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)) {
                // The null description treats the icon as decorative, because the title and
                // description texts carry the meaning.
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                // weight(1f) gives the text column all the width left after the icon and spacing.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Extra content sits inside the same padded column, below the icon row and spaced
            // step2 from it.
            extra?.invoke()
        }
    }
}

/** Offered while no interview exists: Fern's face and a button to start the interview. */
@Composable
internal fun BasicProfileInterviewPrompt(fernName: String, onStartInterview: () -> Unit, fernAvatarUrl: String?) {
    // The Row and the OutlinedButton below are emitted as siblings with no wrapping layout, so the
    // caller's layout decides how they stack.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)) {
        Box(modifier = Modifier.size(48.dp)) { FernFace(url = fernAvatarUrl, modifier = Modifier.size(48.dp)) }
        Column(modifier = Modifier.weight(1f)) {
            // Unlike the row titles, this text and the button label are not looked up in
            // copyStrings.
            Text("No conversations yet. Talk with $fernName to fill your profile.", style = MaterialTheme.typography.bodySmall)
        }
    }
    OutlinedButton(
        onClick = onStartInterview,
        shape = SponicShapes.button,
        modifier = Modifier.fillMaxWidth().testTag("library.start_interview"),
    ) {
        Text("Start with $fernName")
    }
}

/**
 * dinner-profile-get fetch with the session token, once more with a refreshed token after an auth
 * error. Null without any token.
 */
internal suspend fun fetchInterviewInfo(
    client: DinnerProfileGetClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    uiLanguage: String,
): DinnerProfileGetClient.Result? {
    // The session token is used if it is non-blank. Otherwise a refreshed token is requested, and
    // the function returns null if that is also null or blank. For example, authToken "" leads to
    // one refresh before any request.
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return null
    val first = client.fetchProfile(token, uiLanguage)
    // An auth failure is recognised by status 401 or by the "invalid_token" error code. Other
    // errors fall through unchanged.
    if (first is DinnerProfileGetClient.Result.Error && (first.statusCode == 401 || first.errorCode == "invalid_token")) {
        // A null, blank or identical refreshed token returns the first error without a second
        // request, since the same token would fail again. When authToken was blank, this is the
        // second refresh call.
        val fresh = refreshAuthToken()?.takeIf { it.isNotBlank() && it != token } ?: return first
        // The retry's result is returned as it is, success or failure, with no third attempt.
        return client.fetchProfile(fresh, uiLanguage)
    }
    // Reached for an Ok, or for an Error that is not an auth failure.
    return first
}
