/*
 * Pure helpers with no shared state: one classifies test-login addresses by pattern, the other
 * reads a string claim from a JWT payload.
 */
@file:JvmName("SupabaseSessionClientKt")

package com.peldanor.sponic.auth

import android.util.Base64
import org.json.JSONObject

/**
 * Patikrina, ar [value] yra supaprastinto slaptažodžio prisijungimo el. paštas:
 * `vardas@spotka.invalid`, o Staging aplinkoje `vardas@stg.invalid`. Adresai, prasidedantys
 * `onboarding-test`, ir Staging trumpinių forma `tXXXX@stg.invalid` atmetami.
 * Tarpai kraštuose bei raidžių dydis ignoruojami.
 *
 * @param isStaging `true`, kai naudojamas Staging Supabase adresas.
 */
fun isSimpleTestLoginEmail(value: String, isStaging: Boolean): Boolean {
    val email = value.trim().lowercase()
    // `onboarding-test*` paskyros į šį režimą nepatenka.
    if (email.startsWith("onboarding-test")) return false
    // Staging trumpinių forma `tXXXX@stg.invalid` čia atmetama.
    val isStagingReservedShorthand = Regex("^t[a-z]{4}@stg\\.invalid$").matches(email)
    if (isStagingReservedShorthand) return false
    val testDomain = if (isStaging) "stg.invalid" else "spotka.invalid"
    // The local part must start with a letter and hold at most 32 lowercase letters, digits or
    // hyphens, and escaping the domain keeps its dot literal.
    return Regex("^[a-z][a-z0-9-]{0,31}@${Regex.escape(testDomain)}$").matches(email)
}

/** Nuskaito [claim] eilutinę reikšmę iš JWT naudingosios dalies; grąžina `null`, jei jos nėra ar tokenas neiškoduojamas. */
internal fun jwtStringClaim(token: String, claim: String): String? {
    return runCatching {
        val parts = token.split('.')
        // This return exits jwtStringClaim directly from the inline lambda, and decode or JSON
        // errors are caught and become null.
        if (parts.size < 2) return null
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        // optString yields an empty string for a missing key, and ifEmpty turns that, or a blank
        // value, into null.
        JSONObject(payload).optString(claim).trim().ifEmpty { null }
    }.getOrNull()
}
