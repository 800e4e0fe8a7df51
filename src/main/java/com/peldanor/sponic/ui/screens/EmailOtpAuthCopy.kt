/*
 * Fixed copy for the email one-time-code sign-in screen that follows the UI language directly
 * rather than the server copy map, so the sign-in body reads right before any copy is loaded.
 */
package com.peldanor.sponic.ui.screens

/** Sign-in body text per UI language code; English for any code without its own text. */
object EmailOtpAuthCopy {
    /** The line under the sign-in title that says what the app does and how sign-in works. */
    fun showcaseBody(languageCode: String): String = when (languageCode) {
        "pl" -> "Fern, Twój host AI, pozna Cię w krótkiej rozmowie i znajdzie plany z ludźmi, którzy do Ciebie pasują. Zaloguj się kodem z e-maila."
        "uk" -> "Fern, ваш AI-хост, познайомиться з вами в короткій розмові та знайде плани з людьми, які вам підходять. Увійдіть за кодом з e-mail."
        "ru" -> "Fern, ваш AI-хост, познакомится с вами в коротком разговоре и найдёт планы с подходящими людьми. Войдите по коду из e-mail."
        else -> "Fern, your AI host, gets to know you in a short chat and finds plans with people who fit you. Sign in with a code from your email."
    }
}
