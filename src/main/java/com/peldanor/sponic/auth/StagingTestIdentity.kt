/*
 * Maps a four-letter staging shorthand to a fixed test login, so staging testers can type only the
 * short code and everything else returns null.
 */
package com.peldanor.sponic.auth

/**
 * Tik Staging aplinkoje trumpinį `tXXXX` arba `sXXXX` paverčia testinės paskyros
 * prisijungimo duomenimis. Grąžina `null`, kai aplinka ne Staging arba įvestis
 * neatitinka trumpinio formos, kad kvietėjas galėtų tęsti įprastu validacijos keliu.
 */
object StagingTestIdentity {
    data class Credentials(val email: String, val password: String)

    private val SHORTHAND = Regex("^[ts][a-z]{4}$")
    const val DOMAIN = "stg.invalid"
    const val PASSWORD = "<staging-test-password>"

    fun resolve(input: String, isStaging: Boolean): Credentials? {
        if (!isStaging) return null
        val id = input.trim().lowercase()
        if (!SHORTHAND.matches(id)) return null
        return Credentials("$id@$DOMAIN", PASSWORD)
    }
}
