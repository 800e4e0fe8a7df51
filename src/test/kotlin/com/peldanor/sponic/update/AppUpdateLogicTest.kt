/*
 * Checks the release-vetting helpers of AppUpdateLogic: which download URLs are accepted, which
 * digests count as SHA-256 hex, and which release row is picked. Each test builds its inputs
 * inline with no shared state.
 */
package com.peldanor.sponic.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateLogicTest {
    /**
     * 63 lowercase 'a' plus an uppercase 'F' make 64 characters, so mixed-case hex must be
     * accepted.
     */
    private val sha = "a".repeat(63) + "F"

    /**
     * The default URL and digest pass both checks, so a row fails only through an overridden
     * argument.
     */
    private fun row(code: Int, url: String = "https://releases.updates.example/app-$code.apk", digest: String = sha) =
        AppUpdateLogic.ReleaseCandidate("1.$code", code, url, "com.peldanor.sponic", digest, null, " Android ")

    @Test
    fun onlyHttpsApkUrlsOnTheTrustedReleaseHostAreDownloaded() {
        // An uppercase host and extension are still accepted, so neither comparison is
        // case-sensitive.
        assertTrue(AppUpdateLogic.isSafeApkDownloadUrl("https://RELEASES.updates.example/builds/App.APK"))
        assertFalse(AppUpdateLogic.isSafeApkDownloadUrl("http://releases.updates.example/app.apk"))
        assertFalse(AppUpdateLogic.isSafeApkDownloadUrl("https://evil.example/app.apk"))
        assertFalse(AppUpdateLogic.isSafeApkDownloadUrl("https://user@releases.updates.example/app.apk"))
        assertFalse(AppUpdateLogic.isSafeApkDownloadUrl("https://releases.updates.example/app.zip"))
        assertFalse(AppUpdateLogic.isSafeApkDownloadUrl(null))
    }

    @Test
    fun theArtifactDigestMustBeSixtyFourHexDigits() {
        assertTrue(AppUpdateLogic.isValidSha256(sha))
        assertFalse(AppUpdateLogic.isValidSha256(sha.dropLast(1)))
        // Length stays 64 but 'g' is not hex.
        assertFalse(AppUpdateLogic.isValidSha256(sha.dropLast(1) + "g"))
        assertFalse(AppUpdateLogic.isValidSha256(null))
    }

    @Test
    fun theLatestReleaseIsPickedOnlyAmongRowsThatPassBothChecks() {
        val rows = listOf(
            row(5),
            row(9, url = "https://evil.example/app-9.apk"),
            row(8, digest = "not-a-digest"),
            row(7),
        )
        // Row 9 fails the host check and row 8 the digest check, leaving 7 as the highest over 5.
        assertEquals(7, AppUpdateLogic.selectLatestRelease(rows, "com.peldanor.sponic")?.versionCode)
        assertEquals(AppUpdateLogic.CompareResult.NEWER, AppUpdateLogic.compareVersionCodes(6, 7))
    }
}
