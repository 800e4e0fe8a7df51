/*
 * Sealed outcome of an email auth step, so a when-expression can cover Error, OfferSetPassword and
 * Ok exhaustively.
 */
package com.peldanor.sponic.ui.screens

sealed class EmailAuthResult {

    /**
     * Every flag defaults to false, so a bare Error carries only its message.
     */
    data class Error(
        val message: String,
        val isWrongPassword: Boolean = false,
        val isOtpExpired: Boolean = false,
        val isRateLimited: Boolean = false,
        val passwordAlreadySaved: Boolean = false,
    ) : EmailAuthResult()

    data object OfferSetPassword : EmailAuthResult()

    data object Ok : EmailAuthResult()
}
