/*
 * Creates an API key through the client and writes the outcome into Compose state holders. On
 * success it stores the new key, resets the messaging toggle and name draft, then reloads the key
 * list; on refusal or any exception it shows a snackbar instead. The busy and timed-out flags are
 * reset only for the matching attempt number.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaApiKeysClient

internal suspend fun createApiKey(
    apiKeysClient: SpotkaApiKeysClient,
    token: String,
    allowMessaging: Boolean,
    keyLabel: String?,
    startedFor: String?,
    userEmail: String?,
    snackbarHostState: SnackbarHostState,
    attempt: Int,
    apiKeyJustCreated: MutableState<SpotkaApiKeysClient.CreatedKey?>,
    apiKeyAllowMessaging: MutableState<Boolean>,
    apiKeyNameDraft: MutableState<String>,
    apiKeys: MutableState<List<SpotkaApiKeysClient.ApiKey>>,
    apiKeysLoadFailed: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    apiKeyCreateAttempt: MutableState<Int>,
    apiKeysBusy: MutableState<Boolean>,
    apiKeyCreateTimedOut: MutableState<Boolean>
) {
    try {
        when (val result = apiKeysClient.create(token, allowMessaging, keyLabel.orEmpty())) {
            is SpotkaApiKeysClient.CreateResult.Created -> {
                // Drop the result if the signed-in account changed meanwhile.
                if (startedFor != userEmail) return
                // The new key is stored before the list refresh, so it stays set even if the
                // refresh fails.
                apiKeyJustCreated.value = result.key
                apiKeyAllowMessaging.value = false
                apiKeyNameDraft.value = ""
                val refreshed = apiKeysClient.list(token)
                // A null list leaves the previous keys and the load-failed flag untouched.
                if (startedFor != userEmail || refreshed == null) return
                apiKeys.value = refreshed
                apiKeysLoadFailed.value = false
            }
            is SpotkaApiKeysClient.CreateResult.Refused -> {
                if (startedFor != userEmail) return
                // A server message wins; otherwise the copy string for this key is used, with the
                // given English text as fallback.
                snackbarHostState.showSnackbar(result.message ?: copyString(copyStrings, "mobile.settings.api_access.create_failed", "Could not create a key. Try again."))
            }
        }
    } catch (e: Exception) {
        if (startedFor != userEmail) return
        snackbarHostState.showSnackbar(copyString(copyStrings, "mobile.settings.api_access.create_failed", "Could not create a key. Try again."))
    } finally {
        // Only the latest create attempt may clear the busy state.
        if (attempt == apiKeyCreateAttempt.value) {
            apiKeysBusy.value = false
            apiKeyCreateTimedOut.value = false
        }
    }
}
