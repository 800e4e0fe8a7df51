package com.peldanor.sponic.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.peldanor.sponic.model.ProfileKeys

/**
 * The app's encrypted preference file `sponic_secure`, an AndroidX
 * `EncryptedSharedPreferences` file protected by a master key.
 *
 * First access performs a one-time migration from the plaintext `sponic` file
 * (see [migrateLegacyPrefs]).
 */
object SecurePrefs {
    private const val SECURE_PREFS_NAME = "sponic_secure"
    private const val LEGACY_PREFS_NAME = "sponic"
    private const val MIGRATION_KEY = "secure_prefs_migrated_v1"

    fun open(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val prefs = EncryptedSharedPreferences.create(
            appContext,
            SECURE_PREFS_NAME,
            masterKey,
            // Keys are encrypted deterministically (SIV) so lookups work; values use GCM.
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        migrateLegacyPrefs(appContext, prefs)
        return prefs
    }

    /**
     * One-time copy of every legacy entry into the encrypted store, dispatched on its runtime
     * type. After the copy is applied and [MIGRATION_KEY] is set, [ProfileKeys.AUTH_KEYS] are
     * removed from the legacy file.
     */
    private fun migrateLegacyPrefs(context: Context, secure: SharedPreferences) {
        if (secure.getBoolean(MIGRATION_KEY, false)) return
        val legacy = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        val edit = secure.edit()
        legacy.all.forEach { (key, value) ->
            when (value) {
                is String -> edit.putString(key, value)
                is Set<*> -> edit.putStringSet(key, value.filterIsInstance<String>().toSet())
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Float -> edit.putFloat(key, value)
                is Boolean -> edit.putBoolean(key, value)
            }
        }
        edit.putBoolean(MIGRATION_KEY, true).apply()
        val strip = legacy.edit()
        ProfileKeys.AUTH_KEYS.forEach { strip.remove(it) }
        strip.apply()
    }
}
