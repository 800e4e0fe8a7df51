/*
 * Holds one address book entry, with convenience flags computed once from the email and phone
 * lists when the object is built.
 */
package com.peldanor.sponic.contacts

/**
 * Snapshot of one device-contact address book entry.
 */
data class DeviceContact(
  val contactId: String,
  val displayName: String,
  val emails: List<String>,
  val phones: List<String>,
  val photoUri: String?,
) {
  val primaryEmail: String? = emails.firstOrNull()
  val primaryPhone: String? = phones.firstOrNull()
  val hasEmail: Boolean = emails.isNotEmpty()
  /**
   * True only when there are phones and no emails at all.
   */
  val hasPhoneOnly: Boolean = emails.isEmpty() && phones.isNotEmpty()
}
