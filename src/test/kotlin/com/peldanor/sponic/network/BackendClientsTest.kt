/*
 * One plain data flow through each of the app's own backend clients against the replacement
 * backend (stubs/backend), started in-process on a free port: e-mail code sign-in and token
 * rotation (SupabaseSessionClient), a state read and a create in spotka-invitations
 * (SpotkaInvitationsClient), a profile save read back (ProfileSyncClient), and the 401
 * invalid_token answer that the screens take as an auth failure. Replies the replacement backend
 * never sends are served once from a bare local socket (serveOnce).
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.auth.SupabaseSessionClient
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    /**
     * Both are replaced for each test: startBackend creates a new server and a client aimed at its
     * base URL, and stopBackend stops the server.
     */
    private lateinit var backend: BackendServer
    private lateinit var auth: SupabaseSessionClient

    @Before
    fun startBackend() {
        // Port 0 lets the system pick a free port, and baseUrl carries whichever port was chosen.
        backend = BackendServer(0).start()
        // A ten-second call timeout bounds each request to the local server.
        auth = SupabaseSessionClient(supabaseUrl = backend.baseUrl, callTimeoutMs = 10_000)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Signs [email] in by the mailed one-time code, as the sign-in screen does. */
    private fun signIn(email: String): SupabaseSessionClient.Session = runBlocking {
        val sent = auth.sendEmailOtp(email, uiLanguage = "EN")
        assertEquals(SupabaseSessionClient.ActionResult.Ok, sent)
        // The code comes from the server's record of the last one mailed to this address, so no
        // real mail is needed.
        val code = backend.lastOtp(email) ?: error("no code was mailed to $email")
        // Any result other than Ok ends the test with that result in the message.
        val verified = auth.verifyEmailOtp(email, code)
        (verified as? SupabaseSessionClient.Result.Ok)?.session ?: error("verify failed: $verified")
    }

    /** Answers one request on a fresh local port with a 200 carrying [json]; returns its base URL. */
    private fun serveOnce(json: String): String {
        // Loopback only, port 0 for a free port, and a backlog of 1 for the single expected
        // client.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            // use closes the listener after this one connection, so each serveOnce answers exactly
            // one request.
            server.use {
                it.accept().use { socket ->
                    val input = socket.getInputStream().bufferedReader()
                    var length = 0
                    var line = input.readLine().orEmpty()
                    // Reads header lines up to the blank line, noting Content-Length
                    // case-insensitively so the body can be consumed next.
                    while (line.isNotEmpty()) {
                        if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toInt()
                        line = input.readLine().orEmpty()
                    }
                    // Consumes the request body by its declared length before the reply is
                    // written.
                    repeat(length) { input.read() }
                    // Content-Length is taken from the encoded bytes, not the character count.
                    val body = json.toByteArray()
                    socket.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body,
                    )
                }
            }
        }
        // The listener is bound in its constructor, so connections made before the thread reaches
        // accept wait in the backlog.
        return "http://127.0.0.1:${server.localPort}"
    }

    @Test
    fun emailCodeSignInThenRefreshRotatesTheTokens() = runBlocking {
        // Mixed-case address; the session's email is expected in lower case.
        val session = signIn("Rota@Example.com")
        assertEquals("rota@example.com", session.userEmail)

        // Refreshing with the first session's token is expected to return a new access token and a
        // new refresh token.
        val refreshed = auth.refresh(session.refreshToken)
        val rotated = (refreshed as? SupabaseSessionClient.Result.Ok)?.session ?: error("refresh failed: $refreshed")
        assertNotEquals(session.accessToken, rotated.accessToken)
        assertNotEquals(session.refreshToken, rotated.refreshToken)
        assertEquals("rota@example.com", rotated.userEmail)

        // The spent refresh token is refused; the rotated access token is accepted.
        val reused = auth.refresh(session.refreshToken)
        // Any Error counts as refusal; its status and code are not checked.
        assertTrue("old refresh token still accepted: $reused", reused is SupabaseSessionClient.Result.Error)
        // fetchUser shows the rotated access token works and still belongs to the same user.
        val user = auth.fetchUser(rotated.accessToken)
        assertEquals("rota@example.com", (user as? SupabaseSessionClient.UserResult.Ok)?.user?.email)
    }

    @Test
    fun createdInvitationComesBackInTheNextStateRead() = runBlocking {
        val token = signIn("host@example.com").accessToken
        val invitations = SpotkaInvitationsClient(supabaseUrl = backend.baseUrl)

        val before = invitations.state(token)
        // Ids taken before the create, so the new invitation can be shown to be new.
        val beforeIds = (before as? SpotkaInvitationsClient.Result.Ok)?.data?.my_invitations?.map { it.id }
            ?: error("state read failed: $before")

        // The message has surrounding spaces; the stored description is expected to be trimmed.
        val created = invitations.createInvitation(token, message = "  Board games on Friday at 19:00  ")
        val invitation = (created as? SpotkaInvitationsClient.Result.Ok)?.data?.createdInvitation()
            ?: error("create_invitation failed: $created")
        assertTrue(invitation.id !in beforeIds)

        val after = invitations.state(token)
        val mine = (after as? SpotkaInvitationsClient.Result.Ok)?.data?.my_invitations ?: error("state read failed: $after")
        // singleOrNull also fails the test if the id is listed more than once.
        val listed = mine.singleOrNull { it.id == invitation.id } ?: error("created invitation missing from state: $mine")
        assertEquals("Board games on Friday at 19:00", listed.description)
    }

    @Test
    fun savedProfileFieldIsReturnedByTheNextGet() = runBlocking {
        val token = signIn("member@example.com").accessToken
        val profiles = ProfileSyncClient(supabaseUrl = backend.baseUrl)

        // debug_mode is sent as a Boolean alongside a string field, and both come back with their
        // types.
        val saved = profiles.saveProfile(token, mapOf("job_title" to "Cartographer", "debug_mode" to true))
        assertEquals(true, (saved as? ProfileSyncClient.Result.Ok)?.data?.saved)

        val got = profiles.getProfile(token)
        val profile = (got as? ProfileSyncClient.Result.Ok)?.data?.profile ?: error("profile-get failed: $got")
        assertEquals("Cartographer", profile.job_title)
        assertEquals(true, profile.debug_mode)
        // Once saved, job_title is expected among present_fields.
        assertTrue("job_title" in profile.present_fields)
    }

    @Test
    fun badBearerGetsTheAuthFailureTheClientsRecognise() = runBlocking {
        // A token the server cannot read gets 401 with invalid_token from the profile endpoint.
        val profile = ProfileSyncClient(supabaseUrl = backend.baseUrl).getProfile("not-a-token")
        val error = profile as? ProfileSyncClient.Result.Error ?: error("bad bearer accepted: $profile")
        assertEquals(401, error.statusCode)
        assertEquals("invalid_token", error.errorCode)

        val state = SpotkaInvitationsClient(supabaseUrl = backend.baseUrl).state("not-a-token")
        // Only the status is checked for the invitations client.
        assertEquals(401, (state as? SpotkaInvitationsClient.Result.Error)?.statusCode)
    }

    @Test
    fun profileReplyForAMemberWithoutAProfileYetIsOk() = runBlocking {
        // The reply is an array of one object carrying only has_profile and missing, yet
        // fetchProfile is expected to return Ok.
        val url = serveOnce("""[{"has_profile":false,"missing":["name","interests"]}]""")
        val result = HostMvpProfileClient(supabaseUrl = url).fetchProfile("token")
        val response = (result as? HostMvpProfileClient.Result.Ok)?.response ?: error("profile fetch failed: $result")
        assertEquals(false, response.has_profile)
    }

    @Test
    fun interviewWithoutTranscriptOrReviewReadsAsEmptyLists() = runBlocking {
        // The interview has no transcript, excluded_turn_ids or edited_turns; the client is
        // expected to fill them with empty collections instead of failing.
        val url = serveOnce("""{"interviews":[{"id":"iv-1","kind":"onboarding","label":"Intro chat"}]}""")
        val result = DinnerProfileGetClient(supabaseUrl = url).fetchProfile("token", uiLanguage = "en")
        val interview = (result as? DinnerProfileGetClient.Result.Ok)?.response?.interviews?.single() ?: error("fetch failed: $result")
        assertEquals(emptyList<Any>(), interview.transcript)
        assertEquals(emptyList<Any>(), interview.excluded_turn_ids)
        assertEquals(emptyMap<String, String>(), interview.edited_turns)
    }
}
