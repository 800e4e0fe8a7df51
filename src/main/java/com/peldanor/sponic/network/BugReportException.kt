/*
 * The failure a bug-report submission carries when the server answered with an error: the HTTP
 * status (401 lets the caller refresh the token and retry once) and the server's message. Network
 * failures stay IOExceptions, so callers can tell the two apart.
 */
package com.peldanor.sponic.network

/** A bug-report call rejected by the server with [statusCode]. */
class BugReportException(
    val statusCode: Int,
    message: String?,
) : Exception(message)
