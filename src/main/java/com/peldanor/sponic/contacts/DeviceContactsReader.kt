/*
 * Builds the list of device contacts from three ContentResolver queries on the IO dispatcher. The
 * first query reads contact names and thumbnail photos. The other two read email rows and phone
 * rows, each grouped by contact id. The name pass decides which ids appear and in what order, so
 * email and phone rows for ids it did not see are dropped. Emails go through
 * EmailHasher.normalize, so they match the form used for hashing.
 */
package com.peldanor.sponic.contacts

import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceContactsReader {

    /**
     * Runs the blocking queries off the caller's thread. A null cursor or a missing column only
     * leaves that map empty; it does not throw.
     */
    suspend fun load(context: Context): List<DeviceContact> = withContext(Dispatchers.IO) {
        val cr = context.contentResolver

        val displayNames = mutableMapOf<String, String>()
        val photoUris    = mutableMapOf<String, String?>()

        cr.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ),
            null, null,
            "${ContactsContract.Contacts.DISPLAY_NAME} COLLATE LOCALIZED ASC",
        )?.use { cursor ->
            val idCol    = cursor.getColumnIndex(ContactsContract.Contacts._ID)
            val nameCol  = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val photoCol = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
            // Without the id or name column no contact can be keyed, so the pass stops early and
            // the final list will be empty.
            if (idCol < 0 || nameCol < 0) return@use
            while (cursor.moveToNext()) {
                val id = cursor.getString(idCol) ?: continue
                // A null name is stored as an empty string, so the blank-name fallback below can
                // replace it.
                displayNames[id] = cursor.getString(nameCol)?.trim() ?: ""
                photoUris[id] = if (photoCol >= 0)
                    cursor.getString(photoCol)?.takeIf { it.isNotBlank() }
                else null
            }
        }

        val emailsByContactId = mutableMapOf<String, MutableList<String>>()
        cr.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
            ),
            null, null, null,
        )?.use { cursor ->
            val cidCol   = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
            val emailCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
            if (cidCol < 0 || emailCol < 0) return@use
            while (cursor.moveToNext()) {
                val id    = cursor.getString(cidCol) ?: continue
                val email = cursor.getString(emailCol) ?: continue
                val norm  = EmailHasher.normalize(email)
                if (norm.isNotEmpty()) {
                    val list = emailsByContactId.getOrPut(id) { mutableListOf() }
                    if (norm !in list) list.add(norm)
                }
            }
        }

        val phonesByContactId = mutableMapOf<String, MutableList<String>>()
        cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null, null, null,
        )?.use { cursor ->
            val cidCol  = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val phoneCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            if (cidCol < 0 || phoneCol < 0) return@use
            while (cursor.moveToNext()) {
                val id    = cursor.getString(cidCol) ?: continue
                // Phones are only trimmed, not reformatted, so "555 1234" and "5551234" stay
                // separate entries.
                val phone = cursor.getString(phoneCol)?.trim()?.takeIf { it.isNotBlank() } ?: continue
                val list = phonesByContactId.getOrPut(id) { mutableListOf() }
                if (phone !in list) list.add(phone)
            }
        }

        // The map keeps insertion order, so results follow the localized name sort of the first
        // query.
        displayNames.mapNotNull { (id, rawName) ->
            // Skip contacts with no usable contact info at all (no email AND no phone).
            val emails = emailsByContactId[id] ?: emptyList()
            val phones = phonesByContactId[id] ?: emptyList()
            if (emails.isEmpty() && phones.isEmpty()) return@mapNotNull null
            val displayName = rawName.ifBlank {
                emails.firstOrNull() ?: phones.firstOrNull() ?: "?"
            }
            DeviceContact(id, displayName, emails, phones, photoUris[id])
        }
    }
}
