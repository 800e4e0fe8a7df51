/*
 * Checks, under Robolectric, that choosing a backend environment survives a fresh initialize, that
 * SponicaConfig follows the choice, and that SponicaAuthScope clears a stored session stamped for
 * a different environment. The signIn helper writes the current environment's stamp in the same
 * edit as the token, so a later enforce can compare that stamp with whatever environment is
 * current by then. The second test writes an override value that names no environment straight
 * into storage. It expects initialize to fall back to DEFAULT and flag the store as unreadable,
 * and that flag makes showsBadgeFor return true.
 */
package com.peldanor.sponic

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SponicaBackendEnvironmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Stamp and token go through one editor and one commit, so they are written together; commit
     * is synchronous, so the reads that follow see both.
     */
    private fun signIn(prefs: android.content.SharedPreferences, token: String) {
        SponicaAuthScope.stampInto(prefs.edit(), SponicaBackendEnvironment.current(context))
            .putString("supabase_access_token", token)
            .commit()
    }

    @Test
    fun switchingBackendKeepsTheSignedInSessionScopedToItsEnvironment() {
        // A preferences file used only by this test holds the session under check.
        val prefs = context.getSharedPreferences("auth_under_test", Context.MODE_PRIVATE)
        SponicaBackendEnvironment.initialize(context)
        assertEquals(SponicaBackendEnvironment.DEFAULT, SponicaBackendEnvironment.current(context))

        // Signed in on the default backend: the next launch keeps the session.
        signIn(prefs, "prod-token")
        // enforce returns false here: the stamp matches the current environment, so nothing is
        // cleared and the token stays.
        assertFalse(SponicaAuthScope.enforce(prefs, SponicaBackendEnvironment.current(context)))
        assertEquals("prod-token", prefs.getString("supabase_access_token", null))

        // Staff switch to staging; the choice survives a restart and the config follows it.
        assertTrue(SponicaBackendEnvironment.select(context, SponicaEnvironment.STAGING))
        // Calling initialize again re-reads the stored choice, after which resolved and the config
        // URL are expected to be STAGING's.
        SponicaBackendEnvironment.initialize(context)
        assertEquals(SponicaEnvironment.STAGING, SponicaBackendEnvironment.resolved())
        assertEquals(SponicaEnvironment.STAGING.supabaseUrl, SponicaConfig.SUPABASE_URL)

        // The production session is not carried over to staging.
        assertTrue(SponicaAuthScope.enforce(prefs, SponicaBackendEnvironment.current(context)))
        assertNull(prefs.getString("supabase_access_token", null))
        assertEquals("staging", prefs.getString("auth_backend", null))

        // A staging session is in turn dropped when switching back.
        signIn(prefs, "staging-token")
        // The same clear-and-restamp is expected in the other direction, ending with the
        // production stamp.
        assertTrue(SponicaBackendEnvironment.select(context, SponicaEnvironment.PRODUCTION))
        SponicaBackendEnvironment.initialize(context)
        assertTrue(SponicaAuthScope.enforce(prefs, SponicaBackendEnvironment.current(context)))
        assertNull(prefs.getString("supabase_access_token", null))
        assertEquals("production", prefs.getString("auth_backend", null))
    }

    @Test
    fun anUnreadableOverrideFallsBackToTheDefaultAndShowsTheBadge() {
        // Bypasses select and writes a value that names no environment into the override store.
        context.getSharedPreferences("sponica_backend", Context.MODE_PRIVATE)
            .edit().putString("backend_override", "no-such-backend").commit()
        SponicaBackendEnvironment.initialize(context)
        assertEquals(SponicaBackendEnvironment.DEFAULT, SponicaBackendEnvironment.resolved())
        // The unreadable flag is separate from resolved(): the fallback equals DEFAULT, yet
        // showsBadgeFor is expected to return true because of the flag.
        assertTrue(SponicaBackendEnvironment.overrideStoreUnreadable())
        assertTrue(
            SponicaBackendEnvironment.showsBadgeFor(
                SponicaBackendEnvironment.resolved(),
                SponicaBackendEnvironment.DEFAULT,
                SponicaBackendEnvironment.overrideStoreUnreadable(),
            ),
        )
    }
}
