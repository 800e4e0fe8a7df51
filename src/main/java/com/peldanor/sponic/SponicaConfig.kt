/*
 * The Supabase URL and anon key every client defaults to. Both follow the backend environment
 * resolved at process start (SponicaBackendEnvironment), whose URLs come from BuildConfig, so they
 * are read on each access rather than fixed when this object loads.
 */
package com.peldanor.sponic

/** Backend address and public key for the resolved environment. */
object SponicaConfig {
    /** Base URL, without a trailing slash, e.g. `<url>/functions/v1/...`. */
    val SUPABASE_URL: String
        get() = SponicaBackendEnvironment.resolved().supabaseUrl.trimEnd('/')

    /** Public anon key sent as `apikey` (and as the bearer for calls without a user). */
    val SUPABASE_ANON_KEY: String
        get() = SponicaBackendEnvironment.resolved().supabaseAnonKey
}
