/*
 * Vets remote release rows and compares version codes. selectLatestRelease keeps only rows that
 * pass isSafeApkDownloadUrl and isValidSha256, then picks the highest version code.
 * compareVersionCodes classifies a code against the local one.
 */
package com.peldanor.sponic.update

import java.net.URI
import java.util.Locale

object AppUpdateLogic {
    enum class CompareResult { NEWER, CURRENT, LOCAL_AHEAD, UNCOMPARABLE }

    private val trustedReleaseHosts = setOf("releases.updates.example")

    data class ReleaseCandidate(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val packageName: String,
        val artifactSha256: String,
        val title: String?,
        val platform: String?,
    )

    fun compareVersionCodes(localVersionCode: Int, remoteVersionCode: Int): CompareResult = when {
        // Zero or negative on either side is UNCOMPARABLE, so local 0 against remote 5 is not
        // NEWER.
        localVersionCode <= 0 || remoteVersionCode <= 0 -> CompareResult.UNCOMPARABLE
        remoteVersionCode > localVersionCode -> CompareResult.NEWER
        remoteVersionCode == localVersionCode -> CompareResult.CURRENT
        else -> CompareResult.LOCAL_AHEAD
    }

    fun isValidSha256(value: String?): Boolean = value?.matches(Regex("^[A-Fa-f0-9]{64}$")) == true

    /**
     * 408, 429 and any 5xx count as transient, so 503 gives true and 404 gives false.
     */
    fun isTransientHttpStatus(code: Int): Boolean = code == 408 || code == 429 || code in 500..599

    fun isSafeApkDownloadUrl(url: String?): Boolean {
        // Null becomes an empty string, and a parse failure returns false. Otherwise the URL needs
        // https, a listed lowercased host, no user info and a path ending in .apk, in any case.
        val uri = runCatching { URI(url?.trim().orEmpty()) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase(Locale.ROOT) in trustedReleaseHosts &&
            uri.userInfo == null &&
            uri.path?.lowercase(Locale.ROOT)?.endsWith(".apk") == true
    }

    fun selectLatestRelease(rows: List<ReleaseCandidate>, applicationId: String): ReleaseCandidate? =
        rows
            .asSequence()
            // Only Android rows for this application with a positive version code,
            // a trusted APK URL and a valid SHA-256 qualify.
            .filter {
                // Platform ignores case and surrounding spaces. Ties keep the first row, and no
                // match gives null.
                it.platform?.trim()?.lowercase(Locale.ROOT) == "android" &&
                    it.packageName == applicationId &&
                    it.versionCode > 0 &&
                    isSafeApkDownloadUrl(it.downloadUrl) &&
                    isValidSha256(it.artifactSha256)
            }
            .maxByOrNull { it.versionCode }
}
