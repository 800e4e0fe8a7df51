/*
 * Builds the web URL for sharing an invitation, sends that invite by SMS with a generic share
 * sheet as fallback, and opens the app's system settings page. spotkaInvitationShareURL prefers a
 * valid public reference under a known origin and otherwise encodes the invitation id with
 * encodePathSegment. The two launch helpers wrap startActivity in runCatching, so a launch failure
 * never reaches the caller.
 */
package com.peldanor.sponic.contacts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

const val SPOTKA_INVITATION_SHARE_URL_BASE = "https://invite-web.example/i/"

/** Web origins accepted for invitation share URLs; the first one is the default. */
val SPOTKA_WEB_ORIGINS: List<String> = listOf("https://invite-web.example", "https://invite-alt.example")

private val SPOTKA_INVITATION_SHARE_UUID_RE =
  Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

private val SPOTKA_INVITATION_SHARE_REF_RE =
  Regex("^(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|[a-z0-9][a-z0-9-]{0,69}-[A-Za-z0-9_-]{4,24})$")

/**
 * Percent-encodes a URL path segment.
 *
 * Unlike java/kotlin `URLEncoder.encode` (which emits `+` for space and
 * `%2A` for `*`), this emits the raw character for unreserved chars and a
 * single `%XX` per UTF-8 byte otherwise.
 */
internal fun encodePathSegment(value: String): String {
  val unreserved = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
  val out = StringBuilder(value.length)
  for (b in value.toByteArray(Charsets.UTF_8)) {
    // Bytes of multi-byte characters are negative here, so their char is meaningless; the b >= 0
    // check below keeps them out of the unreserved lookup.
    val ch = b.toInt().toChar()
    if (b >= 0 && unreserved.indexOf(ch) >= 0) {
      out.append(ch)
    } else {
      // Masking with 0xFF turns a signed byte into 0..255, so "é" becomes "%C3%A9" and a space
      // becomes "%20".
      out.append('%').append("%02X".format(b.toInt() and 0xFF))
    }
  }
  return out.toString()
}

/**
 * Returns a canonical web URL for an invitation share, preserving the
 * public reference (UUID or human ref) from [publicShareUrl] when it is
 * valid. Falls back to `/app/events` when the invitation id is blank.
 */
fun spotkaInvitationShareURL(
  invitationId: String,
  publicShareUrl: String?,
  webOrigin: String = SPOTKA_WEB_ORIGINS.first(),
): String {
  // An origin not in SPOTKA_WEB_ORIGINS is replaced by the default rather than trusted as given.
  val base = if (SPOTKA_WEB_ORIGINS.contains(webOrigin)) webOrigin else SPOTKA_WEB_ORIGINS.first()

  // Null becomes the empty string, which matches no origin prefix and leads straight to the
  // invitationId path.
  val trimmedCanonical = publicShareUrl?.trim().orEmpty()
  for (origin in SPOTKA_WEB_ORIGINS) {
    val expectedPrefix = "$origin/i/"
    if (trimmedCanonical.startsWith(expectedPrefix)) {
      val ref = trimmedCanonical.removePrefix(expectedPrefix)
      // An invalid ref stops the search over all origins, not just this one, and the URL is
      // rebuilt from invitationId.
      if (!SPOTKA_INVITATION_SHARE_REF_RE.matches(ref)) break
      // The result keeps the origin found in publicShareUrl, not webOrigin. Only UUID refs are
      // lowercased; human refs stay exactly as given.
      val canonical = if (SPOTKA_INVITATION_SHARE_UUID_RE.matches(ref)) {
        "$expectedPrefix${ref.lowercase()}"
      } else {
        "$expectedPrefix$ref"
      }
      return canonical
    }
  }

  val segment = invitationId.trim()
  // A blank or whitespace-only id gives the events page, e.g. "  " becomes "<base>/app/events".
  if (segment.isEmpty()) return "$base/app/events"
  return "$base/i/${encodePathSegment(segment)}"
}

/**
 * Builds an `smsto:` intent for the phone number and falls back to an
 * ACTION_SEND chooser if no SMS app handles it. Failures are swallowed.
 */
fun shareInvitationToPhone(
  context: Context,
  phone: String,
  body: String,
  shareSubject: String,
  shareChooserTitle: String,
) {
  // Cuts at the first extension or dial marker and keeps only digits and '+', so "+1 555 0100 x7"
  // becomes "+15550100". If nothing is left, the raw phone string is used.
  val digits = phone.substringBefore('x').substringBefore('X').substringBefore(';')
    .substringBefore(',').substringBefore('#')
    .filter { it in '0'..'9' || it == '+' }
    .ifBlank { phone }
  val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
    data = Uri.parse("smsto:$digits")
    putExtra("sms_body", body)
  }

  // An exception or a missing SMS handler both count as not launched.
  val launched = runCatching {
    if (smsIntent.resolveActivity(context.packageManager) != null) {
      context.startActivity(smsIntent)
      true
    } else false
  }.getOrDefault(false)

  // The chooser carries only the body and subject, with no recipient, so the user has to choose
  // one.
  if (!launched) {
    runCatching {
      val fallback = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, body)
        putExtra(Intent.EXTRA_SUBJECT, shareSubject)
      }
      val chooser = Intent.createChooser(fallback, shareChooserTitle)
      context.startActivity(chooser)
    }
  }
}

/**
 * Opens the system app-settings page where the user can toggle a
 * previously-denied runtime permission.
 */
fun openAppPermissionSettings(context: Context) {
  val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
    data = Uri.fromParts("package", context.packageName, null)
    // NEW_TASK lets a non-Activity context start the settings screen.
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }
  runCatching { context.startActivity(intent) }
}
