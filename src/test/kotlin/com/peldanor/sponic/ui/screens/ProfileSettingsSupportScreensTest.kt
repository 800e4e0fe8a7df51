/*
 * Exercises profile, photo, settings, support and interview-entry flows in MainActivity under
 * Robolectric. Each test first stores a session for a fresh account whose alias carries a per-run
 * suffix, then launches the app by an app link. The window driver reads the Compose semantics of
 * every open window through AppHost and flattens the nodes into a list of shown strings for
 * waitFor. It invokes click, set-text, progress and long-click actions found on a node or on its
 * nearest clickable ancestor. Outcomes are checked on the server through AppHost function calls,
 * or by reflection into the BackendServer's private tables, which requires the server this class
 * starts in setUp. Activities that a test closes itself are removed from controllers before
 * tearDown destroys the rest.
 */
package com.peldanor.sponic.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.audio.RecordingsStorage
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.Recording
import com.peldanor.sponic.network.OnboardingInterviewChatClient
import com.peldanor.sponic.testing.AppHost
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.ui.components.ShellTestTags
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stubs.backend.BackendServer

/**
 * Profile, photos, settings and support through the running app: MainActivity
 * starts with a stored session against the replacement backend and opens each screen by its app
 * link or by the app's own top-bar menu and buttons; the semantics trees of all of the app's
 * windows (dialogs and menus included) are read, and their click / set-text actions are invoked as
 * a member's taps would.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsSupportScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Null when the port stayed busy through every retry; tests that read the server's tables then
     * fail at checkNotNull, and tearDown skips stop.
     */
    private var backend: BackendServer? = null
    /**
     * The controllers that are still open; tearDown destroys them, and tests remove the ones they
     * have already destroyed, so none is destroyed twice.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Serializes the recording's sidecar JSON.
     */
    private val gson = Gson()

    /** Keeps this run's accounts apart from others on the same backend. */
    private val run = System.nanoTime().toString(36)

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // Frames advance only with the clock, so a spinner's endless animation cannot keep the
        // main looper busy at one instant.
        ShadowChoreographer.setPaused(true)
        AppHost.resetComposeDispatcher()
        // Other runs on this machine may hold the port for a while; this test waits for its own
        // backend, because it reads the stand-in's tables.
        backend = (1..240).firstNotNullOfOrNull {
            try {
                BackendServer(AppHost.backendPort).start()
            } catch (e: BindException) {
                Thread.sleep(500)
                null
            }
        }
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Lets Compose's process-wide main dispatcher finish what the closed windows left queued.
        AppHost.settle(500)
        backend?.stop()
    }

    @Test
    fun pickingALanguageInTheTopBarReloadsCopyAndSavesItToTheProfile() {
        // signedInAs returns the new account's access token for the server checks below.
        val token = signedInAs("lang-picker")
        launch("https://app.example/app/settings")
        // The settings screen has loaded once Set password is shown.
        waitFor { "Set password" in it }

        // Opens the top-bar account menu; its items are in their own window, which nodes() also
        // reads.
        clickTag(ShellTestTags.ACCOUNT)
        // The Polish item's label is the flag from Language.flag followed by the language name.
        click("${Language.flag("pl")} Polski")
        val prefs = SecurePrefs.open(context)
        // The Polish bundle is stored only once copy-bundle answered for "pl".
        waitFor { prefs.contains("copy_registry_mobile_strings_pl") && profileField(token, "app_language") == "pl" }
        // The app also stores pl locally as the user's language.
        assertEquals("pl", prefs.getString("user_lang", null))
    }

    @Test
    fun aCopyStringChangedOnTheServerShowsAfterTheRefresh() {
        signedInAs("copy-refresh")
        // The server's English copy for this key is changed before launch, so the settings screen
        // must show the new text and no longer the old one.
        checkNotNull(backend).misc.copy["en"] = mutableMapOf("mobile.settings.account.set_password" to "Pick a password")
        launch("https://app.example/app/settings")
        waitFor { "Pick a password" in it && "Set password" !in it }
    }

    @Test
    fun aProfileFieldIsSavedAndShownAfterReload() {
        val token = signedInAs("profile-intro")
        // The first activity is kept so that it can be closed before the relaunch.
        val first = launch("https://app.example/app/profile")
        waitFor { "Intro guide" in it }
        click("Intro guide")
        // typeInto finds the field by its tag and replaces its text.
        typeInto("profile.editor.bio", "I bake sourdough on Sundays")
        clickTag("profile.editor.save")
        // Done once the editor has closed and the server holds the bio.
        waitFor { "profile.editor" !in tags() && profileField(token, "bio") == "I bake sourdough on Sundays" }

        // Destroyed here and removed from the list, so the reload is a new activity that reads the
        // profile again.
        controllers.remove(first.also { it.pause().stop().destroy() })
        AppHost.settle(300)
        launch("https://app.example/app/profile")
        waitFor { "I bake sourdough on Sundays" in it }
    }

    @Test
    fun privacyChoicesAndThePageAddressAreSavedAndShownAfterReload() {
        val token = signedInAs("privacy")
        val first = launch("https://app.example/app/profile")
        waitFor { "Publish public invites to the web" in it }
        // The switch for a label is the first toggleable node at or after the label's node in tree
        // order; drop(-1) throws if the label is missing.
        fun switchAfter(label: String) = nodes().let { all ->
            all.drop(all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }).first { SemanticsProperties.ToggleableState in it.config }
        }
        // Hides the bio from members, which the server stores as false under bio in
        // profile_visibility.
        clickTag("profile.visibility.bio")
        waitFor { (profileField(token, "profile_visibility") as? Map<*, *>)?.get("bio") == false }
        tap(switchAfter("Let people who have your email find you on Sponic"), "discoverable")
        waitFor { profileField(token, "discoverable_by_contacts") == false }
        val all = nodes()
        // The address field is the first editable node after the sponic.example/m/ prefix text;
        // the typed Ala Pottery is saved as ala-pottery.
        setText(all.drop(all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "sponic.example/m/" } }).first { SemanticsActions.SetText in it.config }, "Ala Pottery")
        clickTag("profile.save")
        waitFor { profileField(token, "personal_url") == "ala-pottery" }
        tap(switchAfter("Publish public invites to the web"), "publish")
        waitFor { profileField(token, "publish_public_invites") == true }

        controllers.remove(first.also { it.pause().stop().destroy() })
        AppHost.settle(300)
        launch("https://app.example/app/profile")
        // After the reload, the hidden bio shows as Intro: Hidden from members.
        waitFor { "ala-pottery" in it && "Intro: Hidden from members" in it }
        val on = androidx.compose.ui.state.ToggleableState.On
        // Discoverable was switched off and publishing switched on, and both states are read back
        // in that order.
        assertEquals(listOf(androidx.compose.ui.state.ToggleableState.Off, on), listOf("Let people who have your email find you on Sponic", "Publish public invites to the web").map { switchAfter(it).config[SemanticsProperties.ToggleableState] })
    }

    @Test
    fun aPhotoIsUploadedThenMadeTheProfilePicture() {
        val token = signedInAs("photo-primary")
        // The activity is needed to answer its picker request.
        val activity = launch("https://app.example/app/profile").get()
        waitFor { "All my media" in it }
        click("All my media")
        waitFor { "Add photo" in it }
        // After the first upload there is one Profile photo tile, and Add photo is still shown.
        pickPhoto(activity, "first")
        waitFor { texts -> texts.count { it == "Profile photo" } == 1 && "Add photo" in texts }
        pickPhoto(activity, "second")
        // The server must hold both photos before the tiles are counted.
        waitFor { photos(token).size == 2 }
        // The photo that is not yet primary is the second upload; its id is kept to check the
        // switch below.
        val second = photos(token).first { it["is_primary"] != true }["id"]
        waitFor { texts -> texts.count { it == "Profile photo" } == 2 }

        // The second tile holds the photo that is not the profile picture yet.
        clickNth("Profile photo", 1)
        click("Make Profile Picture")
        // The second photo is now the primary one.
        waitFor { photos(token).first { it["is_primary"] == true }["id"] == second }
    }

    @Test
    fun theInterviewStartsFromHomeAndProfileAndARedoFromSettingsResetsItFirst() {
        val token = signedInAs("redo-settings")
        // An interview is started through the API before the app opens, so there is one to reset.
        val started = runBlocking { OnboardingInterviewChatClient().start(token, "en") as OnboardingInterviewChatClient.Result.Ok }
        // Each pair is a route under /app and the label that starts the interview there: home,
        // profile and settings.
        val entries = listOf("" to "Start", "/profile" to "Answer a few more questions", "/settings" to "Redo the profile interview")
        for ((route, label) in entries) {
            val controller = launch("https://app.example/app$route")
            waitFor { label in it }
            click(label)
            // Each entry ends on the wizard's language step.
            waitFor { "onboarding.step.language" in tags() }
            // Closed before the next route, so each route starts in a new activity.
            controllers.remove(controller.also { it.pause().stop().destroy() })
            AppHost.settle(300)
        }

        // single() fails if any entry created a new interview, so all three must reuse the one
        // started above.
        val interview = (AppHost.getFunction("dinner-profile-get", token)["interviews"] as List<*>).single() as Map<*, *>
        // The interview keeps its id and now has the status reset.
        assertEquals(started.response.interview_id to "reset", interview["id"] to interview["status"])
    }

    @Test
    fun aPhotoIsMarkedForInvitesIllustratedAndItsIllustrationDeletedInMedia() {
        val token = signedInAs("photo-actions")
        val media = launch("https://app.example/app/media")
        waitFor { "Add photo" in it }
        pickPhoto(media.get(), "face")
        waitFor { texts -> texts.count { it == "Profile photo" } == 1 }
        // Marks the only photo for invites.
        click("Invite Image")
        waitFor { photos(token).single()["use_for_invite"] == true }

        controllers.remove(media.also { it.pause().stop().destroy() })
        AppHost.settle(300)
        launch("https://app.example/app/profile")
        waitFor { "Show" in it }
        click("Show")
        waitFor { "Profile photo" in it }
        click("Profile photo")
        click("Make an illustration")
        // The illustration is a new photo whose origin is illustration.
        waitFor { photos(token).any { it["origin"] == "illustration" } }
        click("All my media")
        waitFor { texts -> texts.count { it == "Profile photo" } == 2 }
        // The illustration is the tile after the profile picture.
        clickNth("Profile photo", 1)
        click("Remove Photo")
        click("Remove")
        waitFor { texts -> texts.count { it == "Profile photo" } == 1 }
        // Only the uploaded photo remains, and it has no origin.
        assertEquals(listOf(null), photos(token).map { it["origin"] })
    }

    @Test
    fun aPasswordSetInSettingsSignsIn() {
        // The email that storeSession returns is needed for the password sign-in below.
        val email = AppHost.storeSession(context, "settings-password-$run")
        launch("https://app.example/app/settings")
        waitFor { "Set password" in it }
        click("Set password")
        typeInto("settings.password.new", "sourdough-42")
        typeInto("settings.password.confirm", "sourdough-42")
        click("Save")
        waitFor { "Password saved" in it }

        val signedIn = runBlocking { SupabaseSessionClient().signInWithPassword(email, "sourdough-42") }
        assertTrue("password sign-in: $signedIn", signedIn is SupabaseSessionClient.Result.Ok)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the window capture needs drawn pixels
    fun aBugReportFromTheMenuWithAScreenshotShowsItsTaskNumber() {
        signedInAs("bug-reporter")
        // Debug mode (on from an earlier run) shows the report's task number.
        SecurePrefs.open(context).edit().putBoolean("debug_mode", true).commit()
        launch("https://app.example/app/profile")
        waitFor { "Intro guide" in it }
        clickTag(ShellTestTags.ACCOUNT)
        click("Report a bug")
        waitFor { "Include last screen" in it }
        // The report form's editable fields in tree order; the first one is the description.
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        setText(fields[0], "The Save button does nothing")
        // The list is read again after typing, and its last field takes the notify email.
        setText(nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.last(), "bug-reporter@t.invalid")
        click("Send")
        val shown = waitFor { texts -> texts.any { it.startsWith("Bug #") } }
        // The task number follows Bug # in the shown text; toInt throws if anything else follows
        // it.
        val taskNo = shown.first { it.startsWith("Bug #") }.removePrefix("Bug #").toInt()
        // The report is found on the server by that number.
        val report = bugReports().first { (it["task_no"] as Number).toInt() == taskNo }
        assertEquals("The Save button does nothing", report["description"])
        // Exactly one screenshot is attached from the window capture.
        assertEquals(1, (report["screenshots"] as Number).toInt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the window capture needs drawn pixels
    fun aBugReportWithOnlyTheScreenshotAndNoTextIsTaken() {
        signedInAs("bug-shot-only")
        launch("https://app.example/app/profile")
        waitFor { "Intro guide" in it }
        clickTag(ShellTestTags.ACCOUNT)
        click("Report a bug")
        waitFor { "Include last screen" in it }
        // Only the email field, the last editable one, is filled, so the description stays empty.
        setText(nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }, "bug-shot-only@t.invalid")
        click("Send")
        waitFor { "Report sent" in it }
        // The latest report with this email belongs to this run.
        val report = bugReports().last { it["notify_email"] == "bug-shot-only@t.invalid" }
        assertEquals(1, (report["screenshots"] as Number).toInt())
    }

    @Test
    fun deletingTheAccountFromSettingsNeedsTheConfirmWordAndSignsOut() {
        val token = signedInAs("delete-me")
        launch("https://app.example/app/settings")
        waitFor { "Delete your account" in it }
        click("Delete your account")
        waitFor { "profile.delete.confirm" in tags() }
        // Written as a lambda, so the confirm node is looked up again after each recomposition.
        val confirm = { nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "profile.delete.confirm" } }
        // The message is shown only when the assertion fails.
        assertTrue("confirm enabled before the word is typed", SemanticsProperties.Disabled in confirm().config)
        // Typing DELETE is what enables the confirm button.
        typeInto("profile.delete.confirm_text", "DELETE")
        assertTrue(SemanticsProperties.Disabled !in confirm().config)
        clickTag("profile.delete.confirm")
        waitFor { "login.email" in tags() }
        // With the account gone, profile-get rejects the old token, and the thrown exception's
        // message contains 401.
        assertTrue(runCatching { profileField(token, "bio") }.exceptionOrNull()?.message?.contains("401") == true)
    }

    @Test
    fun loggingOutFromTheTopBarMenuEndsOnLoginWithTheSessionGone() {
        signedInAs("log-out")
        launch("https://app.example/app/settings")
        waitFor { "Set password" in it }

        clickTag(ShellTestTags.ACCOUNT)
        click("Log out")
        waitFor { "login.email" in tags() }
        val prefs = SecurePrefs.open(context)
        // Every session and identity key is cleared; each key name serves as its own assertion
        // message.
        listOf("supabase_access_token", "supabase_refresh_token", "user_name", "user_email").forEach {
            assertEquals(it, null, prefs.getString(it, null))
        }
    }

    @Test
    fun theUpdateCheckInTheTopBarMenuReportsAvailableThenCurrentFromMobileBuilds() {
        signedInAs("update-check")
        val releases = mobileBuilds()
        // A build row for a version code; its version name is 0.6 followed by the code minus 26,
        // so 422 gives 0.6.396 and 421 gives 0.6.395.
        fun release(code: Int) = mapOf(
            "version" to "0.6.${code - 26}", "android_version_code" to code, "platform" to "android",
            "download_url" to "https://releases.updates.example/spotka-$code.apk",
            "package_name" to "com.peldanor.spotka", "artifact_sha256" to "ab".repeat(32), "title" to "Spotka",
        )
        launch("https://app.example/app/settings")
        waitFor { "Set password" in it }

        // Added after the screen has loaded; the menu's check reads the table when it is tapped.
        releases += release(422)
        clickTag(ShellTestTags.ACCOUNT)
        click("Check for updates")
        // 422 is offered as a newer build, with a Download button.
        waitFor { "A new version is available: 0.6.396" in it && "Download" in it }
        click("Close")

        // The table now holds only 421, which the app reports as the latest version.
        releases.clear()
        releases += release(421)
        clickTag(ShellTestTags.ACCOUNT)
        click("Check for updates")
        waitFor { texts -> texts.any { it.startsWith("You have the latest version.") } && "Download" !in texts }
    }

    @Test
    fun aRecordingInTheMembersFolderIsListedAndDeleteRemovesIt() {
        signedInAs("recordings")
        // The member's recordings folder, created if it is missing.
        val dir = RecordingsStorage.forUser(context, SecurePrefs.open(context)).apply { mkdirs() }
        // The audio file only has to exist; it holds 2048 zero bytes.
        val audio = File(dir, "rec1.m4a").apply { writeBytes(ByteArray(2048)) }
        val sidecar = File(dir, "rec1.json")
        // The sidecar describes rec1.m4a; its 125 is shown as 2:05 and its language pl as PL.
        sidecar.writeText(gson.toJson(Recording("rec1", "rec1.m4a", System.currentTimeMillis(), 125, 2_500_000, "Ala", "pl")))
        launch("https://app.example/app/recordings")
        waitFor { texts -> texts.any { it.startsWith("2:05  ·  Ala  ·  PL") } }

        // The first Delete belongs to the row and opens a confirm dialog.
        click("Delete")
        waitFor { "Delete rec1.m4a?" in it }
        clickNth("Delete", labelled("Delete").size - 1) // the dialog's confirm button
        waitFor { "No recordings yet" in it }
        // Both the audio file and its JSON sidecar are deleted from disk.
        assertTrue("files left: ${dir.list()?.toList()}", !audio.exists() && !sidecar.exists())
    }

    @Test
    fun aTypedReportFromTheQuickCaptureButtonReachesBugReport() {
        signedInAs("fast-capture")
        launch("https://app.example/app/settings")
        waitFor { "Set password" in it }
        clickTag("shell.fast_capture")
        waitFor { "Type instead" in it }
        click("Type instead")
        // The typed report goes into the last editable field on screen.
        setText(nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }, "The header hides the clock")
        click("Send")
        waitFor { "Your report was received. Thank you." in it }
        val report = bugReports().last { it["description"] == "The header hides the clock" }
        // The server records where the report came from.
        assertEquals("fast_capture", report["capture_source"])
    }

    @Test
    fun switchingDebugModeOnInSettingsSavesItToPrefsAndTheProfile() {
        val token = signedInAs("debug-toggle")
        // A staff member (as an earlier sign-in stored it) sees the developer switches.
        val prefs = SecurePrefs.open(context)
        // Debug mode starts off, so the tap turns it on.
        prefs.edit().putBoolean("is_staff", true).putBoolean("debug_mode", false).commit()
        launch("https://app.example/app/settings")
        waitFor { "Debug mode" in it }

        // The switch beside the label: the next switch in the tree's order.
        val all = nodes()
        // Taps the first toggleable node after the Debug mode label.
        tap(all.drop(all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Debug mode" } }).first { SemanticsProperties.ToggleableState in it.config }, "Debug mode")
        // The change is saved both to the profile on the server and to local prefs.
        waitFor { profileField(token, "debug_mode") == true }
        assertTrue(prefs.getBoolean("debug_mode", false))
    }

    @Test
    fun audioSettingsAreShownAgainAfterReopeningAndTheStaffLongPressOpensTheBackendPicker() {
        signedInAs("audio-settings")
        // is_staff is set before launch, which the backend picker opened from the Version row's
        // long press below relies on.
        SecurePrefs.open(context).edit().putBoolean("is_staff", true).commit()
        val first = launch("https://app.example/app/settings")
        waitFor { "Noise Suppression" in it && "Auto" in it }
        // Selects the 16 kHz option.
        click("16 kHz")
        // Sets the first slider on screen to 1.5, which is shown as 1.5x.
        nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!.invoke(1.5f)
        AppHost.settle(300)
        val all = nodes()
        // Toggles Noise Suppression once; the Off check after the reload shows that it started on.
        tap(all.drop(all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Noise Suppression" } }).first { SemanticsProperties.ToggleableState in it.config }, "Noise Suppression")
        waitFor { "1.5x" in it }

        controllers.remove(first.also { it.pause().stop().destroy() })
        AppHost.settle(300)
        launch("https://app.example/app/settings")
        waitFor { "1.5x" in it }
        val shown = nodes()
        // The 16 kHz node, or its nearest ancestor that has a Selected state, reports selected.
        assertEquals(true, labelled("16 kHz").firstNotNullOf { n -> generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Selected) } })
        // Noise Suppression's switch is still off after the reload.
        assertEquals(androidx.compose.ui.state.ToggleableState.Off, shown.drop(shown.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Noise Suppression" } }).firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) })

        val version = labelled("Version").first()
        // The long-click action is taken from the Version label or its nearest ancestor that has
        // one, and invoked directly, because tap only clicks.
        checkNotNull(generateSequence(version) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnLongClick)?.action }) { "the version row has no long-press" }.invoke()
        AppHost.settle(300)
        waitFor { "Backend" in it && "Use" in it }
    }

    @Test
    fun anAnswerInTheImproveWizardReachesTheProfile() {
        val token = signedInAs("improve-wizard")
        launch("https://app.example/app/profile")
        waitFor { "Intro guide" in it }
        clickTag("profile.improve")
        waitFor { "Which languages do you speak?" in it }
        // Picks English, which is saved as en.
        clickNth("English", labelled("English").size - 1) // the wizard's chip
        clickTag("profile_improve_save")
        // The next question comes only after profile-get answered with the saved one.
        waitFor { "How do you describe your gender?" in it }
        // The answer is read from the attributes in profile-get's overview.
        val overview = AppHost.callFunction("profile-get", token, emptyMap())["overview"] as Map<*, *>
        val languages = (overview["attributes"] as List<*>).map { it as Map<*, *> }.first { it["id"] == "dgx_languages" }
        assertEquals(listOf("en"), languages["values"])
    }

    @Test
    fun passInTheImproveWizardMovesOnToTheNextQuestion() {
        signedInAs("improve-pass")
        launch("https://app.example/app/profile")
        waitFor { "Intro guide" in it }
        clickTag("profile.improve")
        waitFor { "Which languages do you speak?" in it }
        // Passing leaves the language question unanswered.
        clickTag("profile_improve_pass")
        waitFor { "How do you describe your gender?" in it && "Which languages do you speak?" !in it }
    }

    @Test
    fun choosingThreeFeaturedInterestsKeepsTheOtherInterestAreas() {
        val token = signedInAs("featured-interests")
        // Five interests are saved through the API, in this order, before the profile opens.
        AppHost.callFunction("profile-save", token, mapOf("interest_areas" to listOf("Archery", "Baking", "Chess", "Dancing", "Embroidery")))
        launch("https://app.example/app/profile")
        waitFor { "See all 5 interests" in it }
        click("See all 5 interests")
        waitFor { "Choose featured interests" in it }
        click("Choose featured interests")
        waitFor { "Choose exactly 3 to show first." in it }
        // The picker starts on the first three; its chips are the last ones of each name.
        clickNth("Archery", labelled("Archery").size - 1)
        clickNth("Dancing", labelled("Dancing").size - 1)
        clickTag("profile.featured.save")
        // Waits for the saved order to change.
        waitFor { profileField(token, "interest_areas") != listOf("Archery", "Baking", "Chess", "Dancing", "Embroidery") }
        // Archery out and Dancing in: the featured Baking, Chess and Dancing come first, then the
        // rest in their old order, Archery and then Embroidery.
        assertEquals(listOf("Baking", "Chess", "Dancing", "Archery", "Embroidery"), profileField(token, "interest_areas"))
    }

    @Test
    fun aDistrictPickAndAWeekGridFromTheImproveWizardAreReadBack() {
        val token = signedInAs("improve-districts")
        // The questions the wizard asks before the districts were answered earlier.
        mapOf("dgx_languages" to "en", "dgx_gender" to "female", "dgx_daily_activity" to "working", "act_interest_coverage" to "jazz", "st_meet_kinds" to "new_friends")
            .forEach { (id, v) -> AppHost.callFunction("profile-acquisition", token, mapOf("action" to "answer", "attribute_id" to id, "values" to listOf(v))) }
        launch("https://app.example/app/profile")
        waitFor { "Intro guide" in it }
        clickTag("profile.improve")
        waitFor { "Wola" in it }
        clickNth("Wola", labelled("Wola").size - 1) // the wizard's chip
        clickTag("profile_improve_save")
        // The week grid appears after the district is saved; each cell is tagged by day and part
        // of day.
        waitFor { "profile.week.sat_morning" in tags() }
        clickTag("profile.week.sat_morning")
        click("Save days and times")
        // Saturday morning is stored under sat, with morning, in the availability week.
        waitFor { attribute(token, "act_availability")["week"] == mapOf("sat" to listOf("morning")) }
        // Wola is stored as wola.
        assertEquals(listOf("wola"), attribute(token, "dgx_event_districts")["values"])
    }

    @Test
    fun aPageLinkIsReadIntoTheProfile() {
        val token = signedInAs("read-links")
        launch("https://app.example/app/profile")
        waitFor { "About you" in it }
        click("About you")
        waitFor { "profile.card.social" in tags() }
        // The card's Add button.
        clickCardButton("profile.card.social", "Add")
        typeInto("profile.editor.instagram", "pottery_ala")
        typeInto("profile.editor.page_link", "https://studio.example/ala-pottery")
        // The app reads the Instagram handle and the page link and fills in the editor; the save
        // below stores what it filled in.
        clickTag("profile.editor.read_links")
        waitFor { "We filled in what we found. Check it, then save." in it }
        clickTag("profile.editor.save")
        // The bio that the read filled in from the page.
        waitFor { profileField(token, "bio") == "Also found on studio.example." }
        // The slug suggested from the Instagram handle, beside the label the page gave.
        val areas = profileField(token, "interest_areas") as List<*>
        assertTrue("$areas", "pottery" in areas && "Pottery" in areas)
    }

    @Test
    fun aLikeAndAWishRemovedInWhatWeKnowLeaveTheProfile() {
        val token = signedInAs("known-remove")
        // A liked interest, jazz, and a wish are stored through the ideas function first.
        AppHost.callFunction("spotka-ideas", token, mapOf("action" to "set_interests", "slugs" to listOf("jazz")))
        AppHost.callFunction("spotka-ideas", token, mapOf("action" to "add_wish", "text" to "a pottery class"))
        launch("https://app.example/app/profile")
        waitFor { "What you like doing" in it }
        click("What you like doing")
        waitFor { "profile.card.what_we_know" in tags() }
        // The card's Edit button opens the "what we know" list.
        clickCardButton("profile.card.what_we_know", "Edit")
        // Each entry has a Remove label that names it; the jazz slug is shown as Jazz.
        waitFor { "Remove a pottery class" in it && "Remove Jazz" in it }
        click("Remove a pottery class")
        waitFor { "Remove a pottery class" !in it }
        click("Remove Jazz")
        waitFor { "Remove Jazz" !in it }
        // Both lists are empty on the server after the two removals.
        assertEquals(emptyList<Any>(), profileField(token, "wishes"))
        assertEquals(emptyList<Any>(), profileField(token, "saved_interests"))
    }

    @Test
    fun anAvoidedTopicIsSavedAndShownAfterReopening() {
        val token = signedInAs("avoid")
        launch("https://app.example/app/profile")
        waitFor { "What you like doing" in it }
        click("What you like doing")
        waitFor { "profile.card.avoid_topics" in tags() }
        // The card's Add / Edit button opens the avoided-topics editor.
        fun openCard() = clickCardButton("profile.card.avoid_topics", "avoid_topics")
        openCard()
        waitFor { "Avoid topics" in it }
        // Picks Jazz in the editor as a topic to avoid.
        click("Jazz")
        click("Save changes")
        waitFor { "Avoid topics" !in it && "Jazz" in it }
        // An avoided topic is saved with the valence -1.0.
        assertEquals(listOf(-1.0), (profileField(token, "saved_interests") as List<*>).map { (it as Map<*, *>)["valence"] })
        openCard()
        waitFor { "Avoid topics" in it }
        // The editor's Jazz chip (the one that can be selected) shows the stored pick.
        assertEquals(listOf(true), labelled("Jazz").mapNotNull { n -> generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Selected) } })
    }

    @Test
    fun aCommaTypedInTheInterestAreasEditorStaysInTheField() {
        signedInAs("interest-comma")
        launch("https://app.example/app/profile")
        waitFor { "What you like doing" in it }
        click("What you like doing")
        waitFor { "profile.card.interest_areas" in tags() }
        // The card's Add button opens its editor.
        clickCardButton("profile.card.interest_areas", "Add")
        // The trailing comma must stay in the field and not turn the text into an entry.
        typeInto("profile.editor.interest_areas", "pottery,")
        val field = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "profile.editor.interest_areas" }
        assertEquals("pottery,", field.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    // ---- the running app ----

    /** Stores a session for a fresh account under [alias] and returns an access token of it. */
    private fun signedInAs(alias: String): String {
        // The account alias carries the run suffix, so each run signs in a new account.
        AppHost.storeSession(context, "$alias-$run")
        return AppHost.accessToken("$alias-$run")
    }

    /**
     * Builds and sets up MainActivity with the link as its intent, records its controller, and
     * gives it 500 ms before returning the controller.
     */
    private fun launch(url: String): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, AppHost.launchIntent(context, url)).setup().also {
            controllers += it
            AppHost.settle(500)
        }

    // ---- backend ----

    private fun profileField(token: String, key: String): Any? =
        (AppHost.callFunction("profile-get", token, emptyMap())["profile"] as Map<*, *>)[key]

    /**
     * The overview attribute with this id from profile-get; first() throws if none matches.
     */
    private fun attribute(token: String, id: String): Map<*, *> =
        ((AppHost.callFunction("profile-get", token, emptyMap())["overview"] as Map<*, *>)["attributes"] as List<*>).map { it as Map<*, *> }.first { it["id"] == id }

    /**
     * The account's photos as the profile-photos function lists them.
     */
    private fun photos(token: String): List<Map<*, *>> =
        (AppHost.callFunction("profile-photos", token, mapOf("action" to "list"))["photos"] as List<*>).map { it as Map<*, *> }

    /** The stand-in's mobile_builds rows (its table is private to it). */
    @Suppress("UNCHECKED_CAST")
    private fun mobileBuilds(): MutableList<Map<String, Any?>> {
        // Reads the server's private tables map by reflection; the returned list is the one the
        // server serves from, so tests change its rows in place.
        val rest = checkNotNull(backend) { "the update test needs its own backend" }.rest
        val tables = rest.javaClass.getDeclaredField("tables").also { it.isAccessible = true }.get(rest)
            as MutableMap<String, MutableList<Map<String, Any?>>>
        // getValue throws if there is no mobile_builds table.
        return tables.getValue("mobile_builds")
    }

    /** The bug reports the stand-in received. */
    @Suppress("UNCHECKED_CAST")
    private fun bugReports(): List<Map<String, Any?>> {
        val misc = checkNotNull(backend) { "the report test needs its own backend" }.misc
        // Returns a copy, so reports arriving later do not change what the caller holds.
        return (misc.javaClass.getDeclaredField("bugReports").also { it.isAccessible = true }.get(misc) as List<Map<String, Any?>>).toList()
    }

    /** Taps "Add photo" and answers the system picker with a small real JPEG whose colour comes from [seed]. */
    private fun pickPhoto(activity: Activity, seed: String) {
        click("Add photo")
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "the photo picker was not opened" }
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        // The colour is the seed's hash masked to 24 bits, so different seeds usually give
        // different images.
        val rgb = seed.hashCode() and 0xFFFFFF
        // A checkerboard of 12-pixel squares, 8 by 8, alternating the seed colour with a fixed
        // colour.
        for (x in 0 until 96) for (y in 0 until 96) image.setRGB(x, y, if ((x / 12 + y / 12) % 2 == 0) rgb else 0x336699)
        val file = File(activity.cacheDir, "$seed.jpg")
        file.writeBytes(ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray())
        // Answers the pending picker request with the file's Uri as the picked item.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppHost.settle(300)
    }

    // ---- window driver ----

    /** Lets the app work (up to 30 s of real time, for calls on IO threads) until [condition] holds. */
    private fun waitFor(condition: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 30_000L
        // The deadline starts in the future, so the condition is checked at least once.
        while (System.currentTimeMillis() < deadline) {
            val texts = texts()
            // Returns the strings that matched, so callers can read values from them.
            if (condition(texts)) return texts
            AppHost.settle(100)
        }
        error("condition not met; screen shows ${texts()}")
    }

    /**
     * Every non-blank string on screen in tree order: text values, the editable text of fields,
     * and content descriptions; they are whole strings, so an in check needs an exact match.
     */
    private fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    /**
     * Every test tag on screen, in tree order.
     */
    private fun tags(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /**
     * The nodes whose text or content description equals label exactly.
     */
    private fun labelled(label: String): List<SemanticsNode> = nodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
    }

    /**
     * Walks up from node to the first node with a click action and invokes it, then gives the app
     * 300 ms; it throws if that node is disabled, and a null target passes the disabled check only
     * to fail as not clickable.
     */
    private fun tap(node: SemanticsNode, what: String) {
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        check(target?.config?.contains(SemanticsProperties.Disabled) != true) { "'$what' is disabled" }
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$what' is not clickable" }.invoke()
        AppHost.settle(300)
    }

    /** Taps the closest clickable node around the node showing [label]. */
    private fun click(label: String) =
        tap(labelled(label).firstOrNull() ?: error("no '$label' on screen: ${texts()}"), label)

    /**
     * index counts the matches in tree order, so labelled(label).size - 1 picks the last one.
     */
    private fun clickNth(label: String, index: Int) =
        tap(labelled(label).getOrNull(index) ?: error("no '$label' #$index on screen: ${texts()}"), label)

    private fun clickTag(tag: String) =
        tap(nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: error("no [$tag] on screen: ${tags()}"), tag)

    /** Taps the first clickable node after the card tagged [cardTag]: the card's own Add / Edit button. */
    private fun clickCardButton(cardTag: String, what: String) {
        val all = nodes()
        // drop(-1) throws if the card tag is missing; if the card node itself is clickable, it is
        // the one tapped.
        tap(all.drop(all.indexOfFirst { it.config.getOrNull(SemanticsProperties.TestTag) == cardTag }).first { it.config.getOrNull(SemanticsActions.OnClick) != null }, what)
    }

    private fun typeInto(tag: String, text: String) {
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: error("no [$tag] on screen (${AppHost.openWindows().size} windows): ${tags()} ${texts()}")
        setText(field, text)
    }

    private fun setText(field: SemanticsNode, text: String) {
        // Replaces the field's text; throws if the node has no SetText action.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        AppHost.settle(300)
    }

    /** Every window of the app (the activity, dialogs, menus) and their semantics nodes, laid out first. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // All Compose roots across the open windows, dialogs and menus included.
        val roots = AppHost.openWindows().flatMap(AppHost::composeRoots)
        // Every root is laid out before any is walked, so the trees that are read reflect the
        // latest state.
        roots.forEach { it.measureAndLayoutForTest() }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }
}
