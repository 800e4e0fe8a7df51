/*
 * Defines the JSON shapes for attendance, co-host and invite data, plus a helper that runs an
 * OkHttp request and wraps the reply in a Result. Successful bodies are parsed with Gson into the
 * requested class. Failed bodies are read as a MutationResponse to pull out an error code and
 * message.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request

class SpotkaInvitationsClient(private val baseUrl: String = DEFAULT_BASE_URL) {

    private val gson = Gson()

    // ---------- Response Data Classes ----------

    data class AttendanceParticipant(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val outcome: String = "pending"
    )

    data class AttendanceDue(
        val encounter_id: String = "",
        val invitation_id: String? = null,
        val title: String = "",
        val starts_at: String? = null,
        val participants: List<AttendanceParticipant>? = null
    )

    /**
     * Every field has a default, so JSON keys missing from the reply keep these values instead of
     * failing the parse.
     */
    data class CoHost(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val status: String = "accepted",
        val reliability: Reliability? = null
    )

    data class CoHostInvite(
        val invitation_id: String = "",
        val title: String = "",
        val hero_image_url: String? = null,
        val host_display_name: String? = null
    )

    // ---------- Mutation Response Types ----------

    data class ApiError(
        val code: String? = null,
        val message: String? = null,
        val field_errors: Map<String, String>? = null
    )

    private fun <T> execute(request: Request, klass: Class<T>, http: OkHttpClient): Result<T> {
        return try {
            // use closes the response even when parsing throws.
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                val ok = resp.isSuccessful

                if (ok) {
                    val obj = gson.fromJson(body, klass)
                    Result.Ok(obj)
                } else {
                    // runCatching turns a non-JSON error body into a null err, so the fallback
                    // code applies.
                    val err = runCatching { gson.fromJson(body, MutationResponse::class.java)?.error }.getOrNull()
                    val code = err?.code ?: "encounter_request_failed"
                    // Prefer the server message, then the joined field errors, then the error code.
                    val message = err?.message?.takeIf { it.isNotBlank() }
                        ?: err?.field_errors?.values?.joinToString(" ")?.takeIf { it.isNotBlank() }
                        ?: err?.code
                    // Example: a 422 reply with a blank message and field_errors {title: required}
                    // gives the message "required".
                    Result.Error(resp.code, code, message, err?.field_errors)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an error result.
            throw e
        } catch (e: Exception) {
            // -1 stands for no HTTP status, covering I/O failures and parse exceptions on a
            // successful body.
            Result.Error(-1, "network_error", e.message)
        }
    }

}
