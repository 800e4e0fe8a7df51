/*
 * Downloads a release APK, checks it, and hands it to the system installer. downloadApk refuses
 * any URL, or redirect target, that AppUpdateLogic does not trust, streams the body into the app's
 * cache while hashing it, and keeps the file only when its SHA-256 equals the release's. Progress
 * percentages go to the caller's listener as they change. validateApkArchive reads the package
 * name and version code from the downloaded archive itself. install writes the APK into a
 * PackageInstaller session and commits it; the system's confirmation screen is started from the
 * session's status broadcast.
 */
package com.peldanor.sponic.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.ContextCompat
import com.peldanor.sponic.network.SponicHttp
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * APK download, verification and installation for in-app updates.
 */
object AppUpdateInstaller {
    private const val MAX_REDIRECTS = 5
    private const val APK_NAME = "update.apk"

    /** Ok holds the verified file; Error carries a code such as checksum_mismatch or unsafe_url. */
    sealed class DownloadResult {
        data class Ok(val file: File) : DownloadResult()
        data class Error(val code: String, val message: String? = null) : DownloadResult()
    }

    /** Outcome of reading a downloaded archive against the release it should be. */
    enum class ApkValidation { Ok, Unreadable, PackageMismatch, VersionMismatch }

    /**
     * Redirects are followed by hand, so each hop can be vetted before it is requested.
     */
    private val http: OkHttpClient = SponicHttp.base.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Downloads [url] into the cache and verifies it against [expectedSha256]. [onProgress]
     * receives 0..100 whenever the whole percentage changes (only when the size is known).
     * Error codes: unsafe_url, unsafe_redirect, invalid_checksum, checksum_mismatch, http_<status>,
     * network_error.
     */
    suspend fun downloadApk(
        context: Context,
        url: String,
        expectedSha256: String,
        onProgress: suspend (percent: Int) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        if (!AppUpdateLogic.isSafeApkDownloadUrl(url)) return@withContext DownloadResult.Error("unsafe_url")
        if (!AppUpdateLogic.isValidSha256(expectedSha256)) {
            return@withContext DownloadResult.Error("invalid_checksum")
        }
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, APK_NAME)
        val partial = File(dir, "$APK_NAME.part")
        try {
            var current = url.trim()
            // One request per hop: the first plus at most MAX_REDIRECTS redirects.
            repeat(MAX_REDIRECTS + 1) {
                val response = http.newCall(Request.Builder().url(current).get().build()).execute()
                if (response.isRedirect) {
                    val next = response.header("Location")?.let { response.request.url.resolve(it)?.toString() }
                    response.close()
                    if (next == null || !AppUpdateLogic.isSafeApkDownloadUrl(next)) {
                        return@withContext DownloadResult.Error("unsafe_redirect")
                    }
                    current = next
                    return@repeat
                }
                response.use { resp ->
                    if (!resp.isSuccessful) return@withContext DownloadResult.Error("http_${resp.code}")
                    val body = resp.body ?: return@withContext DownloadResult.Error("network_error", "empty body")
                    val total = body.contentLength()
                    val digest = MessageDigest.getInstance("SHA-256")
                    var read = 0L
                    var lastPct = -1
                    body.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                digest.update(buffer, 0, n)
                                read += n
                                if (total > 0) {
                                    val pct = ((read * 100) / total).toInt().coerceIn(0, 100)
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        onProgress(pct)
                                    }
                                }
                            }
                        }
                    }
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    if (actual != expectedSha256.lowercase(Locale.ROOT)) {
                        partial.delete()
                        return@withContext DownloadResult.Error("checksum_mismatch")
                    }
                    target.delete()
                    if (!partial.renameTo(target)) {
                        partial.delete()
                        return@withContext DownloadResult.Error("network_error", "could not store the download")
                    }
                    return@withContext DownloadResult.Ok(target)
                }
            }
            DownloadResult.Error("unsafe_redirect", "too many redirects")
        } catch (e: IOException) {
            partial.delete()
            DownloadResult.Error("network_error", e.message)
        } catch (e: IllegalArgumentException) {
            partial.delete()
            DownloadResult.Error("unsafe_url", e.message)
        }
    }

    /**
     * Reads [file] as an APK and checks that it is [expectedPackageName] at
     * [expectedVersionCode].
     */
    fun validateApkArchive(
        context: Context,
        file: File,
        expectedPackageName: String,
        expectedVersionCode: Int,
    ): ApkValidation {
        val info = runCatching {
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }.getOrNull() ?: return ApkValidation.Unreadable
        if (info.packageName != expectedPackageName) return ApkValidation.PackageMismatch
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        return if (versionCode == expectedVersionCode.toLong()) ApkValidation.Ok else ApkValidation.VersionMismatch
    }

    /** Whether the user has let this app install packages ("install unknown apps"). */
    fun canRequestPackageInstalls(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /**
     * Starts installing [file] through PackageInstaller. Returns false when the session could not
     * be written or committed; the system then asks the user to confirm.
     */
    fun install(context: Context, file: File): Boolean {
        val app = context.applicationContext
        val installer = app.packageManager.packageInstaller
        val action = "${app.packageName}.APP_UPDATE_INSTALL_STATUS"
        var createdSession: Int? = null
        var statusReceiver: InstallStatusReceiver? = null
        return try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            createdSession = sessionId
            installer.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite(APK_NAME, 0, file.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                ContextCompat.registerReceiver(
                    app,
                    InstallStatusReceiver(sessionId).also { statusReceiver = it },
                    IntentFilter(action),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val statusIntent = PendingIntent.getBroadcast(
                    app,
                    sessionId,
                    Intent(action).setPackage(app.packageName),
                    flags,
                )
                session.commit(statusIntent.intentSender)
            }
            true
        } catch (e: Exception) {
            statusReceiver?.let { r -> runCatching { app.unregisterReceiver(r) } }
            createdSession?.let { id -> runCatching { installer.abandonSession(id) } }
            false
        }
    }

    /**
     * Opens the system confirmation when the session asks for user action, and unregisters itself
     * once the session reports a final status.
     */
    private class InstallStatusReceiver(private val sessionId: Int) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { runCatching { context.startActivity(it) } }
                }
                else -> runCatching { context.applicationContext.unregisterReceiver(this) }
            }
        }
    }
}
