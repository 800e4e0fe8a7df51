/*
 * Names the two backends the app can talk to. Each entry carries the key stamped onto auth-written
 * preferences ("auth_backend"), its Supabase base URL and anon key from the build settings, and
 * the short label the backend badge shows. Production uses SUPABASE_URL, staging
 * SUPABASE_STAGING_URL; no host is written here.
 */
package com.peldanor.sponic

/**
 * A backend environment. [key] is the stable identifier persisted in preferences and reported to
 * Sentry, so renaming it orphans every stored stamp and override.
 */
enum class SponicaEnvironment(
    val key: String,
    val supabaseUrl: String,
    val supabaseAnonKey: String,
    val badgeLabel: String,
) {
    PRODUCTION(
        key = "production",
        supabaseUrl = BuildConfig.SUPABASE_URL,
        supabaseAnonKey = BuildConfig.SUPABASE_ANON_KEY,
        badgeLabel = "PRODUCTION",
    ),
    STAGING(
        key = "staging",
        supabaseUrl = BuildConfig.SUPABASE_STAGING_URL,
        supabaseAnonKey = BuildConfig.SUPABASE_ANON_KEY,
        badgeLabel = "STAGING",
    );

    companion object {
        /** The entry whose [key] equals [key] exactly, or null for null or an unknown key. */
        fun fromKey(key: String?): SponicaEnvironment? = entries.firstOrNull { it.key == key }
    }
}
