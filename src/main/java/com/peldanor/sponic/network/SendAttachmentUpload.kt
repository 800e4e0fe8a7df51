/*
 * Sends one JPEG as a multipart form to an edge function and maps the reply to a Result. The form
 * always holds the file and app parts, plus recipient fields from the first matching when branch.
 * A non-2xx status yields Error with the body's error field, a parsed body yields Ok, and any
 * thrown exception yields Error with code -1.
 */
package com.peldanor.sponic.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Multipart attachment upload.
 * Builds the multipart form from [jpegBytes], POSTs to
 * /functions/v1/messages-attachment-upload, and parses the response into [UploadResponse].
 *
 * Recipient routing uses priority:
 *   1. conversationId
 *   2. kind == "fern"
 *   3. recipientAppUserId
 *   4. eventSource/eventId (both must be non-blank)
 */
internal suspend fun MessagingClient.sendAttachmentUpload(
    jpegBytes:          ByteArray,
    app:                String,
    conversationId:     String?,
    kind:               String?,
    recipientAppUserId: String?,
    eventSource:        String?,
    eventId:            String?,
    authToken:          String,
): MessagingClient.Result<MessagingClient.UploadResponse> {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            "photo.jpg",
            jpegBytes.toRequestBody("image/jpeg".toMediaType()),
        )
        .addFormDataPart("app", app)
        .also { b ->
            when {
                // This is only a null check, so an empty conversationId still wins here and
                // suppresses every later branch.
                conversationId != null -> b.addFormDataPart("conversation_id", conversationId)
                kind == "fern" -> b.addFormDataPart("to", "fern")
                !recipientAppUserId.isNullOrBlank() ->
                    b.addFormDataPart("recipient_app_user_id", recipientAppUserId)
                // If no branch matches, the form is sent with no recipient field at all, so a lone
                // eventSource or eventId is dropped.
                !eventSource.isNullOrBlank() && !eventId.isNullOrBlank() -> {
                    b.addFormDataPart("event_source", eventSource)
                    b.addFormDataPart("event_id", eventId)
                }
            }
        }
        .build()

    val req = Request.Builder()
        .url("$supabaseUrl/functions/v1/messages-attachment-upload")
        .header("Authorization", "Bearer $authToken")
        .header("apikey", supabaseAnonKey)
        .post(body)
        .build()

    return try {
        client.newCall(req).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Falls back to "unknown" when the body is not JSON or has no error key, such as
                // an HTML gateway page.
                val errCode = try { gson.fromJson(raw, Map::class.java)?.get("error")?.toString() ?: "unknown" }
                              catch (_: Exception) { "unknown" }
                MessagingClient.Result.Error(response.code, errCode, raw)
            } else {
                MessagingClient.Result.Ok(gson.fromJson(raw, MessagingClient.UploadResponse::class.java))
            }
        }
    } catch (e: Exception) {
        // Also catches a JSON parse failure on a 2xx body, so that case is reported as
        // network_error rather than as a server error.
        MessagingClient.Result.Error(-1, "network_error", e.message)
    }
}
