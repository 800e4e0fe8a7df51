/*
 * Keeps one unsent report draft per signed-in account and report kind in SharedPreferences. An
 * account key from the user subject or email is hashed into a storage key, and a Draft is packed
 * by serialize into a versioned pipe-separated string and unpacked by parse. The two-identity read
 * also moves a draft found under the email key to the subject key. Empty drafts are never stored,
 * since writing one removes the entry.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import com.peldanor.sponic.network.ReportKind
import java.security.MessageDigest
import java.util.Base64

/**
 * Per-account, per-report-kind draft store backed by SharedPreferences. Keys are scoped
 * by a hash of the signed-in user identity.
 */
internal object ReportDraftStore {
    const val KEY_PREFIX = "sponic_report_draft_v1"
    /**
     * Descriptions are cut to this many characters by both serialize and parse.
     */
    const val MAX_DESCRIPTION = 8000

    // Maximum stored length of the notify e-mail.
    private const val MAX_NOTIFY_EMAIL = 320
    private val EMAIL_SHAPE = Regex("^[^\\s@]+@[^\\s@.]+\\.[^\\s@.]+(?:\\.[^\\s@.]+)*$")

    /** Cap, trim, and shape-check a report email from a draft or server payload. */
    fun sanitizedNotifyEmail(raw: String?): String {
        // Trims before capping, so outer spaces don't count toward the limit; null yields "".
        val trimmed = raw
            ?.trim()
            ?.take(MAX_NOTIFY_EMAIL)
            .orEmpty()
        if (trimmed.isEmpty()) return ""
        return if (isValidNotifyEmail(trimmed)) trimmed else ""
    }

    fun isValidNotifyEmail(value: String): Boolean =
        value.none { it.isWhitespace() } && EMAIL_SHAPE.matches(value)

    data class Draft(
        val description: String = "",
        val noAutofix: Boolean = false,
        val notifyEmail: String = "",
    ) {
        // Whitespace-only text counts as empty, so a draft of "  " with no flag and no email is
        // neither stored nor returned.
        val isNonEmpty: Boolean
            get() = !description.trim().isEmpty() || noAutofix || !notifyEmail.trim().isEmpty()
    }

    /**
     * Draft identity for the current user: the trimmed, lowercased subject, or the
     * trimmed, lowercased email when the subject is blank.
     */
    fun accountKey(userSubject: String?, email: String?): String =
        userSubject?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: email?.trim()?.lowercase().orEmpty()

    /**
     * Candidate account keys, subject first, then email; trimmed and lowercased, with
     * blank and duplicate entries dropped.
     */
    fun accountKeys(userSubject: String?, email: String?): List<String> =
        listOf(userSubject, email)
            .map { it?.trim()?.lowercase().orEmpty() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * With neither value stored this gives "", which storageKey turns into "", so nothing is read
     * or written.
     */
    fun accountKey(prefs: SharedPreferences): String =
        accountKey(
            userSubject = prefs.getString("supabase_user_subject", null),
            email = prefs.getString("user_email", null),
        )

    fun kindKey(kind: ReportKind): String =
        if (kind == ReportKind.FEATURE) "feature" else "bug"

    /**
     * The check is case-sensitive, so "FEATURE" or any other value becomes "bug".
     */
    fun kindKey(kind: String): String =
        if (kind == "feature") "feature" else "bug"

    fun accountScope(accountKey: String): String {
        val key = accountKey.trim().lowercase()
        if (key.isEmpty()) return ""
        // A 12-byte prefix of the SHA-256 digest gives a 24-character hex scope, so the subject or
        // email never appears in the preference name.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    fun storageKey(accountKey: String, kind: String): String {
        val scope = accountScope(accountKey)
        if (scope.isEmpty()) return ""
        return "${KEY_PREFIX}_${scope}_${kindKey(kind)}"
    }

    fun storageKey(accountKey: String, kind: ReportKind): String =
        storageKey(accountKey, kindKey(kind))

    fun parse(raw: String?): Draft? {
        if (raw.isNullOrBlank()) return null
        return try {
            // The layout is version|flag|description|email, and URL-safe Base64 has no '|', so the
            // split is unambiguous: "1|1|aGk|" gives four parts with an empty email.
            val parts = raw.split('|', limit = 4)
            if (parts.size != 4 || parts[0] != "1") return null
            val decoder = Base64.getUrlDecoder()
            val description =
                String(decoder.decode(parts[2]), Charsets.UTF_8).take(MAX_DESCRIPTION)
            val notifyEmail = sanitizedNotifyEmail(
                String(decoder.decode(parts[3]), Charsets.UTF_8).take(MAX_NOTIFY_EMAIL)
            )
            // A well-formed entry holding an empty draft, such as "1|0||", still returns null.
            Draft(
                description = description,
                noAutofix = parts[1] == "1",
                notifyEmail = notifyEmail,
            ).takeIf { it.isNonEmpty }
        } catch (_: Throwable) {
            null
        }
    }

    fun serialize(draft: Draft): String {
        // Draft("hi", true, "") serializes to "1|1|aGk|", and empty text becomes an empty field.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val description = encoder.encodeToString(draft.description.take(MAX_DESCRIPTION).toByteArray(Charsets.UTF_8))
        val notifyEmail = encoder.encodeToString(draft.notifyEmail.take(MAX_NOTIFY_EMAIL).toByteArray(Charsets.UTF_8))
        val noAutofix = if (draft.noAutofix) 1 else 0
        return "1|$noAutofix|$description|$notifyEmail"
    }

    fun read(prefs: SharedPreferences, accountKey: String, kind: ReportKind): Draft? {
        val key = storageKey(accountKey, kind)
        if (key.isEmpty()) return null
        val raw = prefs.getString(key, null) ?: return null
        val parsed = parse(raw)
        // This also removes a well-formed entry that parses to an empty draft.
        if (parsed == null && raw.isNotBlank()) {
            // Unparseable payload: drop it rather than keep an opaque string.
            prefs.edit().remove(key).apply()
        }
        return parsed
    }

    fun read(prefs: SharedPreferences, userSubject: String?, email: String?, kind: ReportKind): Draft? {
        val accountKeys = accountKeys(userSubject, email)
        // Tries the subject key, then the email key, and the first stored draft wins.
        for ((index, accountKey) in accountKeys.withIndex()) {
            val draft = read(prefs, accountKey, kind) ?: continue
            // Only a draft found under the email key is moved, and a draft under the first key is
            // returned untouched.
            if (index > 0 && accountKeys.isNotEmpty()) {
                // Move the draft to the preferred key; the old bucket is cleared only
                // after the new one is written, so the draft is never lost.
                val copied = write(prefs, accountKeys.first(), kind, draft)
                if (copied) {
                    clear(prefs, accountKey, kind)
                }
            }
            return draft
        }
        return null
    }

    fun write(prefs: SharedPreferences, accountKey: String, kind: ReportKind, draft: Draft?): Boolean {
        val key = storageKey(accountKey, kind)
        // A blank account key has no slot, so the write reports false.
        if (key.isEmpty()) return false
        // A null or empty draft deletes the entry and counts as success.
        val clean = draft?.takeIf { it.isNonEmpty } ?: run {
            prefs.edit().remove(key).apply()
            return true
        }
        return try {
            prefs.edit().putString(key, serialize(clean)).apply()
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns true unless the account key is blank.
     */
    fun clear(prefs: SharedPreferences, accountKey: String, kind: ReportKind): Boolean =
        write(prefs, accountKey, kind, null)
}
