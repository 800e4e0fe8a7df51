/*
 * Resolves which backend this process talks to and lets staff switch it from Settings. The choice
 * is an override kept in its own preference file; without one the build's DEFAULT applies.
 * initialize reads the store once at process start, so every later caller sees the same
 * environment until select writes a new one. When the store cannot be read, DEFAULT is used and
 * overrideStoreUnreadable reports it, so the badge can say so. The signed-in session is scoped to
 * the environment separately, by SponicaAuthScope.
 */
package com.peldanor.sponic

import android.content.Context

/**
 * Production/staging switch.
 *
 * [resolved] is what SponicaConfig and Sentry read; [current] is the same value for callers that
 * hold a Context and may run before [initialize].
 */
object SponicaBackendEnvironment {
    private const val PREFS_NAME = "sponica_backend"
    private const val KEY_OVERRIDE = "backend_override"

    /** The environment used when no override is stored. */
    val DEFAULT: SponicaEnvironment = SponicaEnvironment.PRODUCTION

    /**
     * Whether this build lets the environment be switched at run time; Sentry tags such builds
     * "internal".
     */
    val switchingAllowed: Boolean = true

    @Volatile
    private var resolvedEnvironment: SponicaEnvironment? = null

    @Volatile
    private var storeUnreadable: Boolean = false

    /**
     * Reads the override store and fixes the environment for this process. Runs from
     * SponicApplication.onCreate before anything reads [resolved]; calling it again re-reads the
     * store.
     */
    fun initialize(context: Context) {
        val stored = runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_OVERRIDE, null)
        }
        // A value that cannot be read, or names no known environment, counts as unreadable and
        // falls back to DEFAULT; a missing value is simply no override.
        val key = stored.getOrNull()
        val override = SponicaEnvironment.fromKey(key)
        storeUnreadable = stored.isFailure || (key != null && override == null)
        resolvedEnvironment = if (switchingAllowed) override ?: DEFAULT else DEFAULT
    }

    /** The environment of this process, reading the store through [context] on first use. */
    fun current(context: Context): SponicaEnvironment =
        resolvedEnvironment ?: synchronized(this) {
            resolvedEnvironment ?: run {
                initialize(context)
                resolvedEnvironment ?: DEFAULT
            }
        }

    /** The environment fixed by [initialize], or [DEFAULT] before it ran. */
    fun resolved(): SponicaEnvironment = resolvedEnvironment ?: DEFAULT

    /** True when [initialize] found an override it could not read. */
    fun overrideStoreUnreadable(): Boolean = storeUnreadable

    /**
     * Stores [target] as the override (or removes it when [target] is [DEFAULT]) and makes it the
     * process environment. Returns false, changing nothing, when switching is not allowed or the
     * write fails. Clients built afterwards use the new URL; the stored session is cleared by
     * SponicaAuthScope.enforce on the next launch, because its stamp names the old environment.
     */
    fun select(context: Context, target: SponicaEnvironment): Boolean {
        if (!switchingAllowed) return false
        val editor = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
        if (target == DEFAULT) editor.remove(KEY_OVERRIDE) else editor.putString(KEY_OVERRIDE, target.key)
        if (!editor.commit()) return false
        resolvedEnvironment = target
        storeUnreadable = false
        return true
    }

    /**
     * Whether the backend badge is due: always when the store is unreadable, otherwise only for
     * an environment other than [default].
     */
    fun showsBadgeFor(
        environment: SponicaEnvironment,
        default: SponicaEnvironment,
        unreadable: Boolean,
    ): Boolean = unreadable || environment != default

    /**
     * The picker needs a build that can switch; it is offered to staff, and to anyone already on
     * a non-default environment so they can get back.
     */
    fun canPresentPicker(
        switchingAllowed: Boolean,
        current: SponicaEnvironment,
        isStaff: Boolean,
    ): Boolean = switchingAllowed && (isStaff || current != DEFAULT)
}
