/*
 * Refreshes a Supabase session so that callers holding the same refresh token share one network
 * call, and saves the rotated tokens only if the stored refresh token is still the one that was
 * spent. The first caller for a token becomes leader, registers a deferred under the mutex, runs
 * doRefresh and completes the deferred, while later callers await it. A successful result is saved
 * through persistRotatedSession, which serializes writes on persistLock. A failed result falls
 * back to whatever session is already stored.
 */
package com.peldanor.sponic.auth

import android.content.Context
import com.peldanor.sponic.SponicaAuthScope
import com.peldanor.sponic.SponicaBackendEnvironment
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-flight refresh + rotation-safe persistence for Supabase refresh-token rotation.
 *
 * Concurrent refreshes presenting the same single-use refresh token share one in-flight call.
 * Rotation persist uses `commit()` only while the stored refresh token still matches the
 * spent token.
 */
object SupabaseSessionRefreshCoordinator {
    /**
     * Error code returned when a successful refresh could not be saved because the stored refresh
     * token had already changed.
     */
    const val ACCOUNT_CHANGED = "session_changed_during_refresh"

    private val mutex = Mutex()
    /**
     * Keyed by the spent refresh token and only touched under mutex; an entry lives only while its
     * leader runs.
     */
    private val inFlight = mutableMapOf<String, CompletableDeferred<SupabaseSessionClient.Result>>()
    /**
     * Plain monitor because persistRotatedSession is not suspending, so writes from any thread run
     * one at a time.
     */
    private val persistLock = Any()

    /**
     * A blank spent token never matches, and a null stored slot never matches. For example, stored
     * "x" with spent "x" gives true, and stored null with spent "x" gives false.
     */
    fun mayPersistRotation(storedRefreshToken: String?, spentRefreshToken: String): Boolean =
        spentRefreshToken.isNotBlank() && storedRefreshToken == spentRefreshToken

    /**
     * Refresh with [refreshToken], or dedupe with the in-flight call using the same
     * spent token.
     */
    suspend fun refresh(
        context: Context,
        refreshToken: String,
        callTimeoutMs: Long? = null,
    ): SupabaseSessionClient.Result {
        val token = refreshToken.takeIf { it.isNotBlank() }
            ?: return SupabaseSessionClient.Result.Error(400, "missing_refresh_token", "refresh token is blank")
        // Lookup and insert happen in one critical section, so two callers with the same token
        // cannot both become leader.
        val (deferred, isLeader) = mutex.withLock {
            inFlight[token]?.let { return@withLock it to false }
            val created = CompletableDeferred<SupabaseSessionClient.Result>()
            inFlight[token] = created
            created to true
        }
        if (!isLeader) return deferred.await()
        return try {
            val appContext = context.applicationContext
            val result = doRefresh(appContext, token, callTimeoutMs)
            deferred.complete(result)
            result
        } catch (t: Throwable) {
            val error = SupabaseSessionClient.Result.Error(-1, "network_error", t.message)
            deferred.complete(error)
            error
        } finally {
            // Clearing the entry lets a later caller with the same token start a fresh refresh
            // instead of reusing this result.
            mutex.withLock { if (inFlight[token] === deferred) inFlight.remove(token) }
        }
    }

    private suspend fun doRefresh(
        appContext: Context,
        refreshToken: String,
        callTimeoutMs: Long?,
    ): SupabaseSessionClient.Result {
        val client = SupabaseSessionClient(callTimeoutMs = callTimeoutMs)
        val result = client.refresh(refreshToken)
        if (result is SupabaseSessionClient.Result.Ok) {
            // The spent token acts as the guard, so a session that rotated meanwhile makes this
            // return false and the new tokens are dropped.
            if (!persistRotatedSession(appContext, result.session, refreshToken)) {
                val changed = SupabaseSessionClient.Result.Error(
                    -1,
                    ACCOUNT_CHANGED,
                    "stored session changed during refresh",
                )
                return recoveredSessionAfterFailedRefresh(appContext, refreshToken) ?: changed
            }
        }
        if (result is SupabaseSessionClient.Result.Ok) return result
        // Runs for server errors and for ACCOUNT_CHANGED alike; a null recovery returns the
        // original error.
        return recoveredSessionAfterFailedRefresh(appContext, refreshToken) ?: result
    }

    /**
     * Persist a refresh-token rotation when the slot still holds [spentRefreshToken],
     * or whenever no guard is supplied.
     */
    fun persistRotatedSession(
        context: Context,
        session: SupabaseSessionClient.Session,
        spentRefreshToken: String? = null,
    ): Boolean = synchronized(persistLock) {
        val prefs = SecurePrefs.open(context)
        if (spentRefreshToken != null) {
            val current = prefs.getString(
                "supabase_refresh_token",
                null,
            )
            if (!mayPersistRotation(current, spentRefreshToken)) return@synchronized false
        }
        val env = SponicaBackendEnvironment.current(context)
        SponicaAuthScope.stampInto(prefs.edit(), env)
            .putString("supabase_access_token", session.accessToken)
            .putString("supabase_refresh_token", session.refreshToken)
            .putLong("supabase_expires_at_millis", session.expiresAtMillis)
            .commit()
        true
    }

    private fun recoveredSessionAfterFailedRefresh(
        context: Context,
        spentRefreshToken: String,
    ): SupabaseSessionClient.Result.Ok? {
        val prefs = SecurePrefs.open(context)
        val access = prefs.getString("supabase_access_token", null)?.takeIf { it.isNotBlank() }
            ?: return null
        val storedRefresh = prefs.getString("supabase_refresh_token", null)?.takeIf { it.isNotBlank() }
        val expiresAt = prefs.getLong("supabase_expires_at_millis", 0L)
        val now = System.currentTimeMillis()
        // A stored token that differs from the spent one means another path already rotated it, so
        // that session is returned whatever its expiry.
        if (storedRefresh != null && storedRefresh != spentRefreshToken) {
            return SupabaseSessionClient.Result.Ok(
                SupabaseSessionClient.Session(
                    accessToken = access,
                    refreshToken = storedRefresh,
                    expiresAtMillis = expiresAt,
                ),
            )
        }
        // expiresAt defaults to 0 when absent, so a missing expiry never passes this check.
        if (expiresAt > now) {
            return SupabaseSessionClient.Result.Ok(
                SupabaseSessionClient.Session(
                    accessToken = access,
                    refreshToken = storedRefresh ?: spentRefreshToken,
                    expiresAtMillis = expiresAt,
                ),
            )
        }
        return null
    }
}
