/*
 * Both fields start null, and clear returns them to that state in one call, ending the pending
 * sign-in.
 */
package com.peldanor.sponic

import com.peldanor.sponic.auth.SupabaseSessionClient

/** In-memory state for the pending OTP sign-in: the e-mail and the session. */
class PendingOtpLogin {
    var email: String? = null
    var session: SupabaseSessionClient.Session? = null
    fun clear() { email = null; session = null }
}
