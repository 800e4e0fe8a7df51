/*
 * The host's part of running the app under Robolectric, shared by the launch command and the
 * navigation tests: it starts the replacement backend on the port BuildConfig.SUPABASE_URL names
 * (or uses one already listening there), signs a test account in against it and stores the session
 * the way a previous run of the app would have, builds launch intents (a VIEW link or push extras),
 * lets the main looper and the app's background calls settle, and reads what the window shows: the
 * text of the Compose semantics tree, and a PNG drawn from the window (native graphics mode).
 */
package com.peldanor.sponic.testing

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.State
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import com.peldanor.sponic.BuildConfig
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.auth.SupabaseSessionRefreshCoordinator
import io.livekit.android.room.Room
import java.io.File
import java.net.BindException
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

object AppHost {
    /** The port of BuildConfig.SUPABASE_URL (54321 unless the build names another). */
    val backendPort: Int = Uri.parse(BuildConfig.SUPABASE_URL).port

    /**
     * Starts the replacement backend on the port of BuildConfig.SUPABASE_URL. When another run already
     * listens there, null is returned and that server is used: it is the same code with its own data.
     */
    fun startBackend(): BackendServer? =
        try {
            BackendServer(backendPort).start()
        } catch (e: BindException) {
            println("[app-host] 127.0.0.1:$backendPort is in use; using the backend already listening there")
            null
        }

    /**
     * Signs [alias] in through the backend's test login (the app's own SupabaseSessionClient) and
     * stores the session, e-mail and name in the app's secure prefs, as a signed-in earlier run
     * leaves them. Returns the stored e-mail.
     */
    fun storeSession(context: Context, alias: String, name: String = "Test Member"): String {
        FakeAndroidKeyStore.install()
        val result = runBlocking { SupabaseSessionClient().signInWithTestAlias(alias) }
        val session = (result as? SupabaseSessionClient.Result.Ok)?.session
            ?: error("test sign-in of '$alias' failed: $result")
        SupabaseSessionRefreshCoordinator.persistRotatedSession(context, session)
        val email = session.userEmail ?: "$alias@stg.invalid"
        SecurePrefs.open(context).edit()
            .putString("user_email", email)
            .putString("user_name", name)
            .commit()
        return email
    }

    /** A launcher intent, or a VIEW of [url], with string [extras] (push fields such as sg_target). */
    fun launchIntent(context: Context, url: String? = null, extras: Map<String, String> = emptyMap()): Intent =
        Intent(context, MainActivity::class.java).apply {
            if (url != null) {
                action = Intent.ACTION_VIEW
                data = Uri.parse(url)
            } else {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            extras.forEach { (k, v) -> putExtra(k, v) }
        }

    /** Parses "k=v,k2=v2" (the launch command's extras) into a map. */
    fun parseExtras(raw: String?): Map<String, String> =
        raw.orEmpty().split(',').mapNotNull { pair ->
            val i = pair.indexOf('=')
            if (i <= 0) null else pair.substring(0, i).trim() to pair.substring(i + 1).trim()
        }.toMap()

    /**
     * Runs the main looper for [millis] of app time in small steps, pausing the test thread a
     * little between steps so calls on IO threads can answer and post their results back.
     */
    fun settle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            looper.idleFor(Duration.ofMillis(step))
            Thread.sleep(20)
            left -= step
        }
        looper.idle()
    }

    /**
     * Points Compose's process-wide main dispatcher at this test's Choreographer and clears what
     * it had scheduled. Robolectric gives each test a fresh Choreographer and drops the main
     * queue at the end of a test, while AndroidUiDispatcher.Main keeps the first test's
     * Choreographer and its "already scheduled" flags; without this, no frame or effect runs in a
     * later test of the same JVM (robolectric/robolectric#9043).
     */
    fun resetComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        fun set(target: Any, name: String, value: Any) {
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        }
        set(dispatcher, "choreographer", choreographer)
        set(dispatcher.frameClock, "choreographer", choreographer)
        set(dispatcher, "scheduledTrampolineDispatch", false)
        set(dispatcher, "scheduledFrameDispatch", false)
    }

    /** Every text and content description in the window's Compose trees, in drawing order. */
    fun screenText(activity: MainActivity): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            node.children.forEach(::walk)
        }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out.filter { it.isNotBlank() }
    }

    /** The Compose roots in [view]'s tree. */
    fun composeRoots(view: View): List<ViewRootForTest> = buildList {
        if (view is ViewRootForTest) add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) addAll(composeRoots(view.getChildAt(i)))
    }

    /** Every window the app has open and attached: activities, dialogs, sheets and popups. */
    fun openWindows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").also { it.isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    /** [node] and every node below it, depth first. */
    fun subtree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::subtree)

    /** Signs [alias] in through the backend's test login and returns the session's access token. */
    fun accessToken(alias: String): String {
        val result = runBlocking { SupabaseSessionClient().signInWithTestAlias(alias) }
        return (result as? SupabaseSessionClient.Result.Ok)?.session?.accessToken ?: error("sign-in failed: $result")
    }

    /** POSTs [body] to the edge function [fn] as [token]'s member; a refused call fails the test. */
    fun callFunction(fn: String, token: String, body: Map<String, Any?>): Map<*, *> {
        val request = functionRequest(fn, token).post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { resp ->
            val text = resp.body!!.string()
            check(resp.isSuccessful) { "$fn ${body["action"] ?: ""}: ${resp.code} $text" }
            gson.fromJson(text, Map::class.java)
        }
    }

    /** GETs the edge function [path] (with its query) as [token]'s member. */
    fun getFunction(path: String, token: String): Map<*, *> =
        http.newCall(functionRequest(path, token).build()).execute().use { resp -> gson.fromJson(resp.body!!.string(), Map::class.java) }

    private fun functionRequest(path: String, token: String): Request.Builder =
        Request.Builder()
            .url("${BuildConfig.SUPABASE_URL}/functions/v1/$path")
            .header("Authorization", "Bearer $token")
            .header("apikey", BuildConfig.SUPABASE_ANON_KEY)

    private val http = OkHttpClient()
    private val gson = Gson()

    /** Draws the window into [file] as a PNG (needs @GraphicsMode(NATIVE) to show real pixels). */
    fun savePng(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The LiveKit room a screen of [activity] holds, from the state remembered in its compositions. */
    fun liveRoom(activity: MainActivity): Room? {
        fun field(target: Any, name: String): Any? = generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(target)
        fun scan(groups: Iterable<CompositionGroup>): Room? {
            for (group in groups) {
                for (slot in group.data) {
                    var value = slot
                    if (value?.javaClass?.simpleName == "RememberObserverHolder") value = field(value, "wrapped")
                    if (value?.javaClass?.simpleName == "CompositionContextHolder") value = field(value, "ref")
                    ((value as? State<*>)?.value as? Room)?.let { return it }
                    (value as? CompositionContext)?.let { ctx ->
                        (field(ctx, "composers") as? Set<*>)?.forEach { composer ->
                            scan((field(composer!!, "slotTable") as CompositionData).compositionGroups)?.let { return it }
                        }
                    }
                }
                scan(group.compositionGroups)?.let { return it }
            }
            return null
        }
        fun composeViews(view: View): List<AbstractComposeView> = buildList {
            if (view is AbstractComposeView) add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) addAll(composeViews(view.getChildAt(i)))
        }
        return composeViews(activity.window.decorView).firstNotNullOfOrNull { view ->
            val composition = field(field(view, "composition") ?: return@firstNotNullOfOrNull null, "original")!!
            scan((field(composition, "slotTable") as CompositionData).compositionGroups)
        }
    }
}
