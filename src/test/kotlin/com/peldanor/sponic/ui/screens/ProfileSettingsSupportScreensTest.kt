package com.peldanor.sponic.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.Gson
import com.peldanor.sponic.BuildConfig
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.checkAndroidAppUpdate
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.MobileBuildsClient
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.ReportKind
import com.peldanor.sponic.testing.FakeAndroidKeyStore
import com.peldanor.sponic.ui.components.AppUpdateUiState
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.backend.BackendServer

/**
 * Profile, photos, settings and support (jobs 74-83, 88) driven against the replacement backend on
 * 127.0.0.1:54321: the screen composables are set on a plain activity, the semantics trees of all
 * of the app's windows (dialogs and menus included) are read, and their click / set-text actions
 * are invoked as a member's taps would.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsSupportScreensTest {
    private var backend: BackendServer? = null
    private val controllers = mutableListOf<ActivityController<ComponentActivity>>()
    private val http = OkHttpClient()
    private val gson = Gson()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // Frames advance only with the clock, so a spinner's endless animation cannot keep the
        // main looper busy at one instant.
        ShadowChoreographer.setPaused(true)
        // Other runs on this machine may hold the port for a while; this test waits for its own
        // backend, because it reads the stand-in's tables.
        backend = (1..1200).firstNotNullOfOrNull {
            try {
                BackendServer(54321).start()
            } catch (e: BindException) {
                Thread.sleep(500)
                null
            }
        }
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Lets Compose's process-wide main dispatcher finish what the closed windows left queued;
        // a dispatch dropped with the looper's queue at the end of a test would stall the next.
        settle(500)
        backend?.stop()
    }

    @Test
    fun aProfileFieldIsSavedAndShownAfterReload() {
        val token = signIn("profile-intro")
        show { ProfileUnderTest(token) }
        waitFor { "Intro guide" in it }
        click("Intro guide")
        typeInto("profile.editor.bio", "I bake sourdough on Sundays")
        clickTag("profile.editor.save")
        waitFor { "profile.editor" !in tags() }
        assertEquals("I bake sourdough on Sundays", profileField(token, "bio"))

        controllers.remove(controllers.last().also { it.pause().stop().destroy() })
        show { ProfileUnderTest(token) }
        waitFor { "I bake sourdough on Sundays" in it }
    }

    @Test
    fun aPhotoIsUploadedThenMadeTheProfilePicture() {
        val token = signIn("photo-primary")
        val activity = show { MediaScreen(authToken = token, topBarActions = topBar(), onBack = {}, refreshAuthToken = { token }) }
        waitFor { "Add photo" in it }
        pickPhoto(activity, "first")
        waitFor { texts -> texts.count { it == "Profile photo" } == 1 && "Add photo" in texts }
        pickPhoto(activity, "second")
        waitFor { photos(token).size == 2 }
        val second = photos(token).first { it["is_primary"] != true }["id"]
        waitFor { texts -> texts.count { it == "Profile photo" } == 2 }

        // The second tile holds the photo that is not the profile picture yet.
        clickNth("Profile photo", 1)
        click("Make Profile Picture")
        waitFor { photos(token).first { it["is_primary"] == true }["id"] == second }
    }

    @Test
    fun aPasswordSetInSettingsSignsIn() {
        val token = signIn("settings-password")
        val email = email(token)
        val sessionClient = SupabaseSessionClient()
        show {
            SettingsUnderTest(token, email) { password ->
                when (val r = sessionClient.setPassword(password, token)) {
                    is SupabaseSessionClient.ActionResult.Ok -> null
                    is SupabaseSessionClient.ActionResult.Error -> r.errorCode
                }
            }
        }
        waitFor { "Set password" in it }
        click("Set password")
        typeInto("settings.password.new", "sourdough-42")
        typeInto("settings.password.confirm", "sourdough-42")
        click("Save")
        waitFor { "Password saved" in it }

        val signedIn = runBlocking { sessionClient.signInWithPassword(email, "sourdough-42") }
        assertTrue("password sign-in: $signedIn", signedIn is SupabaseSessionClient.Result.Ok)
    }

    @Test
    fun aBugReportWithAScreenshotShowsItsTaskNumber() {
        val token = signIn("bug-reporter")
        show {
            ReportBugScreen(
                authToken = token,
                topBarActions = topBar(),
                sourceScreen = "home",
                locale = "en",
                kind = ReportKind.BUG,
                lastScreenJpeg = jpeg("screen"),
                debugMode = true,
                userEmail = "bug-reporter@t.invalid",
                refreshAuthToken = { token },
                onBack = {},
            )
        }
        waitFor { "Include last screen" in it }
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        setText(fields[0], "The Save button does nothing")
        setText(nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.last(), "bug-reporter@t.invalid")
        click("Send")
        val shown = waitFor { texts -> texts.any { it.startsWith("Bug #") } }
        val taskNo = shown.first { it.startsWith("Bug #") }.removePrefix("Bug #").toInt()
        val report = bugReports().first { (it["task_no"] as Number).toInt() == taskNo }
        assertEquals("The Save button does nothing", report["description"])
        assertEquals(1, (report["screenshots"] as Number).toInt())
    }

    @Test
    fun theUpdateCheckReportsAvailableThenCurrentFromMobileBuilds() {
        val releases = mobileBuilds()
        val sha = "ab".repeat(32)
        fun release(code: Int) = mapOf(
            "version" to "0.6.${code - 26}", "android_version_code" to code, "platform" to "android",
            "download_url" to "https://releases.updates.example/spotka-$code.apk",
            "package_name" to "com.peldanor.spotka", "artifact_sha256" to sha, "title" to "Spotka",
        )
        val generation = mutableStateOf(1L)
        val state = mutableStateOf<AppUpdateUiState>(AppUpdateUiState.Checking)
        val copy = mutableStateOf(emptyMap<String, String>())

        releases += release(422)
        runBlocking { checkAndroidAppUpdate(1L, MobileBuildsClient(), generation, state, copy) }
        val available = state.value
        assertTrue("$available", available is AppUpdateUiState.Available && available.release.versionCode == 422)

        releases.clear()
        releases += release(421)
        generation.value = 2L
        runBlocking { checkAndroidAppUpdate(2L, MobileBuildsClient(), generation, state, copy) }
        assertTrue("${state.value}", state.value is AppUpdateUiState.Current)
    }

    // ---- screens under test ----

    @Composable
    private fun ProfileUnderTest(token: String) {
        val context = RuntimeEnvironment.getApplication()
        ProfileScreen(
            authToken = token,
            refreshAuthToken = { token },
            topBarActions = topBar(),
            copyStrings = emptyMap(),
            prefs = context.getSharedPreferences("profile-test", 0),
            profileSyncClient = remember { ProfileSyncClient() },
            profile = ProfileFormState(),
            userPhoto = remember { mutableStateOf("") },
            hasCompletedInterview = true,
            profileCompleteness = null,
            profileStrengthPct = null,
            profileShouldExtend = false,
            profileCompletionUserPrompt = null,
            profileCompletionSegments = emptyList(),
            acquisition = null,
            locationFocusRequest = remember { mutableIntStateOf(0) },
            personalDetailsFocusRequest = remember { mutableIntStateOf(0) },
            deleteAccountFocusRequest = remember { mutableIntStateOf(0) },
            savedScroll = remember { mutableStateOf(0) },
            restoreScroll = remember { mutableStateOf(0) },
            reloadToken = 0,
            onSaved = {},
            onExtendInterview = {},
            onAddCustomInterest = { it },
            onOpenMedia = {},
            onOpenLibrary = {},
            onOpenSettings = {},
            onAccountDeleted = {},
            onBack = {},
        )
    }

    @Composable
    private fun SettingsUnderTest(token: String, email: String, onSetPassword: suspend (String) -> String?) {
        val context = RuntimeEnvironment.getApplication()
        SettingsScreen(
            authToken = token,
            refreshAuthToken = { token },
            topBarActions = topBar(email),
            copyStrings = emptyMap(),
            prefs = context.getSharedPreferences("settings-test", 0),
            userEmail = email,
            isStaff = false,
            devices = emptyList(),
            selectedDevice = null,
            onDeviceSelected = {},
            audioSettings = AudioSettings(),
            onAudioSettingsChanged = {},
            serverUrl = "",
            onServerUrlChanged = {},
            debugMode = remember { mutableStateOf(false) },
            remoteDiagnosticsEnabled = remember { mutableStateOf(false) },
            showInterviewPrompt = remember { mutableStateOf(true) },
            interviewLanguage = Language("en", "English"),
            onInterviewLanguageChanged = {},
            onSetPassword = onSetPassword,
            onRedoInterview = {},
            onOpenDeleteAccount = {},
            onBack = {},
        )
    }

    private fun topBar(email: String = "member@t.invalid") = SponicaTopBarActions(
        userName = "Member",
        userEmail = email,
        language = Language("en", "English"),
        copyStrings = emptyMap(),
        onLanguageChanged = {},
        onProfileClick = {},
        onSettingsClick = {},
        onLogout = {},
    )

    // ---- backend ----

    private fun signIn(alias: String): String {
        val result = runBlocking { SupabaseSessionClient().signInWithTestAlias(alias) }
        return (result as? SupabaseSessionClient.Result.Ok)?.session?.accessToken ?: error("sign-in failed: $result")
    }

    private fun email(token: String): String {
        val payload = String(java.util.Base64.getUrlDecoder().decode(token.split('.')[1]))
        return gson.fromJson(payload, Map::class.java)["email"] as String
    }

    private fun call(fn: String, token: String, body: Map<String, Any?>): Map<*, *> {
        val request = Request.Builder()
            .url("${BuildConfig.SUPABASE_URL}/functions/v1/$fn")
            .header("Authorization", "Bearer $token")
            .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(request).execute().use { resp ->
            val text = resp.body!!.string()
            check(resp.isSuccessful) { "$fn: ${resp.code} $text" }
            gson.fromJson(text, Map::class.java)
        }
    }

    private fun profileField(token: String, key: String): Any? =
        (call("profile-get", token, emptyMap())["profile"] as Map<*, *>)[key]

    private fun photos(token: String): List<Map<*, *>> =
        (call("profile-photos", token, mapOf("action" to "list"))["photos"] as List<*>).map { it as Map<*, *> }

    /** The stand-in's mobile_builds rows (its table is private to it). */
    @Suppress("UNCHECKED_CAST")
    private fun mobileBuilds(): MutableList<Map<String, Any?>> {
        val rest = checkNotNull(backend) { "the update test needs its own backend" }.rest
        val tables = rest.javaClass.getDeclaredField("tables").also { it.isAccessible = true }.get(rest)
            as MutableMap<String, MutableList<Map<String, Any?>>>
        return tables.getValue("mobile_builds")
    }

    /** The bug reports the stand-in received. */
    @Suppress("UNCHECKED_CAST")
    private fun bugReports(): List<Map<String, Any?>> {
        val misc = checkNotNull(backend) { "the report test needs its own backend" }.misc
        return (misc.javaClass.getDeclaredField("bugReports").also { it.isAccessible = true }.get(misc) as List<Map<String, Any?>>).toList()
    }

    /** A small real JPEG whose colour comes from [seed]. */
    private fun jpeg(seed: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val rgb = seed.hashCode() and 0xFFFFFF
        for (x in 0 until 96) for (y in 0 until 96) image.setRGB(x, y, if ((x / 12 + y / 12) % 2 == 0) rgb else 0x336699)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Taps "Add photo" and answers the system picker with a JPEG file. */
    private fun pickPhoto(activity: ComponentActivity, seed: String) {
        click("Add photo")
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "the photo picker was not opened" }
        val file = File(activity.cacheDir, "$seed.jpg").apply { writeBytes(jpeg(seed)) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle(300)
    }

    // ---- window driver ----

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controllers += controller
        controller.get().setContent { content() }
        settle(500)
        return controller.get()
    }

    private fun settle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(minOf(left, 100L)))
            Thread.sleep(20)
            left -= 100
        }
        looper.idle()
    }

    private fun waitFor(condition: (List<String>) -> Boolean): List<String> {
        repeat(150) {
            val texts = texts()
            if (condition(texts)) return texts
            settle(100)
        }
        error("condition not met; screen shows ${texts()}")
    }

    private fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    private fun tags(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    private fun labelled(label: String): List<SemanticsNode> = nodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
    }

    private fun tap(node: SemanticsNode, what: String) {
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$what' is not clickable" }.invoke()
        settle(300)
    }

    /** Taps the closest clickable node around the node showing [label]. */
    private fun click(label: String) =
        tap(labelled(label).firstOrNull() ?: error("no '$label' on screen: ${texts()}"), label)

    private fun clickNth(label: String, index: Int) =
        tap(labelled(label).getOrNull(index) ?: error("no '$label' #$index on screen: ${texts()}"), label)

    private fun clickTag(tag: String) =
        tap(nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: error("no [$tag] on screen"), tag)

    private fun typeInto(tag: String, text: String) {
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: error("no [$tag] on screen (${windows().size} windows): ${tags()} ${texts()}")
        setText(field, text)
    }

    private fun setText(field: SemanticsNode, text: String) {
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }

    /** Every window of the app (the activity, dialogs, menus) and their semantics nodes. */
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        windows().flatMap { roots(it) }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").also { it.isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    private fun roots(view: View): List<ViewRootForTest> = buildList {
        if (view is ViewRootForTest) add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) addAll(roots(view.getChildAt(i)))
    }
}
