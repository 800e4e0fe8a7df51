/*
 * Holds per-session contact state in one process-wide object: the matches map, the device contact
 * list and the "not now" flag. Each field is volatile, so a value written on one thread is visible
 * on others. Null means nothing is loaded yet, which is different from an empty result.
 */
package com.peldanor.sponic.contacts

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * In-memory cache of invite-contact matches and device contacts, plus the
 * offerNotNow flag, for one authenticated session.
 */
internal object ContactsMatchSession {
  @Volatile private var matchByHash: Map<String, SpotkaInvitationsClient.ContactMatch>? = null
  @Volatile private var deviceContacts: List<DeviceContact>? = null
  @Volatile var offerNotNowThisSession: Boolean = false

  fun cachedMatches(): Map<String, SpotkaInvitationsClient.ContactMatch>? = matchByHash

  fun setMatches(matches: Map<String, SpotkaInvitationsClient.ContactMatch>) {
    matchByHash = matches
  }

  fun cachedDeviceContacts(): List<DeviceContact>? = deviceContacts

  fun setDeviceContacts(contacts: List<DeviceContact>) {
    deviceContacts = contacts
  }

  fun clearMatchCache() {
    matchByHash = null
    deviceContacts = null
  }

  /**
   * Sign-out clears both caches and also resets the prompt flag, which clearMatchCache leaves
   * alone.
   */
  fun resetForSignOut() {
    clearMatchCache()
    offerNotNowThisSession = false
  }
}

/**
 * Buckets a match count so raw counts are not reported.
 * Buckets: "0", "1-3", "4+".
 */
fun contactsMatchCountBucket(count: Int): String {
  // Zero and negative counts both map to "0"; for example 2 gives "1-3" and 4 gives "4+".
  if (count <= 0) return "0"
  if (count <= 3) return "1-3"
  return "4+"
}
