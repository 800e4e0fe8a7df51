/*
 * Caches a profile photo in SharedPreferences along with the normalized account key that owns it,
 * so the photo is returned only to that account. read and write both fall back to the "user_email"
 * entry when no owner marker is stored. photoAfterLogin decides which photo survives a sign-in.
 */
package com.peldanor.sponic.model

import android.content.SharedPreferences

/**
 * Account-scoped avatar cache: a stored photo is only returned for the account that owns it.
 */
object AccountAvatarStore {
    const val USER_PHOTO_ACCOUNT = "user_photo_account"

    fun normalizeAccountKey(email: String?): String = email.orEmpty().trim().lowercase()

    fun photoForAccount(photoUrl: String?, ownerEmail: String?, currentEmail: String?): String? {
        val photo = photoUrl?.takeIf { it.isNotBlank() } ?: return null
        val current = normalizeAccountKey(currentEmail)
        // An empty current key returns null even when the owner key is also empty, so two blank
        // emails never count as a match.
        if (current.isEmpty()) return null
        val owner = normalizeAccountKey(ownerEmail)
        return if (owner.isNotEmpty() && owner == current) photo else null
    }

    /**
     * Picks the photo after login: the login photo wins; the previous photo is kept only
     * when it belongs to the same account.
     */
    fun photoAfterLogin(
        loginPhotoUrl: String?,
        previousOwnerEmail: String?,
        previousPhotoUrl: String?,
        newEmail: String?,
    ): String? {
        val loginPhoto = loginPhotoUrl?.takeIf { it.isNotBlank() }
        val newKey = normalizeAccountKey(newEmail)
        if (newKey.isEmpty()) return loginPhoto

        val previousOwner = normalizeAccountKey(previousOwnerEmail)
        // Switching accounts drops the previous photo. An empty previous owner falls through to
        // the final step but still cannot supply the photo, because that step requires a non-empty
        // matching owner.
        if (previousOwner.isNotEmpty() && previousOwner != newKey) {
            return loginPhoto
        }

        return loginPhoto
            ?: previousPhotoUrl?.takeIf {
                it.isNotBlank() && previousOwner.isNotEmpty() && previousOwner == newKey
            }
    }

    fun read(prefs: SharedPreferences, currentEmail: String?): String? =
        photoForAccount(
            prefs.getString("user_photo", null),
            prefs.getString(USER_PHOTO_ACCOUNT, null) ?: prefs.getString("user_email", null),
            currentEmail,
        )

    fun write(prefs: SharedPreferences, email: String?, photoUrl: String?) {
        val key = normalizeAccountKey(email)
        val photo = photoUrl?.takeIf { it.isNotBlank() }
        prefs.edit().apply {
            if (photo == null) {
                // A null or blank photo clears the cache only when the stored owner matches the
                // given account, so one account cannot wipe another's photo.
                val owner = normalizeAccountKey(prefs.getString(USER_PHOTO_ACCOUNT, null) ?: prefs.getString("user_email", null))
                // Returning inside the inline apply block exits write before the trailing apply()
                // runs, so the editor is discarded and nothing changes.
                if (key.isEmpty() || owner != key) return
                remove("user_photo")
                remove(USER_PHOTO_ACCOUNT)
            } else {
                if (key.isEmpty()) return
                putString("user_photo", photo)
                putString(USER_PHOTO_ACCOUNT, key)
            }
        }.apply()
    }

    /** Clears the cached photo and its account marker. */
    fun clear(prefs: SharedPreferences) {
        prefs.edit().remove("user_photo").remove(USER_PHOTO_ACCOUNT).apply()
    }
}
