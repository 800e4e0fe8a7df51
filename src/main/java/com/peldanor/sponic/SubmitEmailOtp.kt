/*
 * Provides a public suspend entry point that sends an email one-time code.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.screens.EmailAuthResult

/**
 * Moves the email argument to the last position for sendEmailOtp and returns its EmailAuthResult
 * unchanged.
 */
suspend fun submitEmailOtp(
    email: String,
    sessionClient: SupabaseSessionClient,
    language: MutableState<com.peldanor.sponic.model.Language>,
    copyStrings: MutableState<Map<String, String>>,
): EmailAuthResult = sendEmailOtp(sessionClient, language, copyStrings, email)
