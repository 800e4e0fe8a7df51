/*
 * Maps a server error code to a refusal kind and derives from it the gate flag and whether the
 * session and onboarding state are kept. Every helper goes through classify, so the matching rules
 * live in one place.
 */
package com.peldanor.sponic.model

/**
 * Beta onboarding gate decisions based on the server's error code.
 *
 * Only a beta-gated code may set the gate; an entitlement-unavailable code is never
 * classified as beta-gated.
 */
object BetaGate {
    /** Server's typed entitlement-unavailable refusal (distinct from beta_gated). */
    const val ENTITLEMENT_UNAVAILABLE = "entitlement_unavailable"

    /** Server's beta gate signal. */
    const val GATED = "beta_gated"

    /** How a refusal should be handled. */
    enum class Refusal {
        /** No refusal: normal served response. */
        NONE,

        /** Beta-gate code → gated onboarding. */
        GATED,

        /** Entitlement unavailable; never marks the user beta-gated. */
        UNAVAILABLE,
    }

    /**
     * A null or empty code classifies as NONE.
     */
    fun classify(errorCode: String?): Refusal = when {
        // Matching is a case-insensitive substring check, and the beta-gated check runs first, so
        // a code containing both strings classifies as GATED.
        errorCode.orEmpty().lowercase().contains(GATED) -> Refusal.GATED
        errorCode.orEmpty().lowercase().contains(ENTITLEMENT_UNAVAILABLE) -> Refusal.UNAVAILABLE
        else -> Refusal.NONE
    }

    fun isGated(errorCode: String?): Boolean = classify(errorCode) == Refusal.GATED

    fun isEntitlementUnavailable(errorCode: String?): Boolean =
        classify(errorCode) == Refusal.UNAVAILABLE

    /**
     * New gate value after an onboarding attempt: a served response lifts the gate, a
     * beta-gated code sets it, anything else keeps the current value.
     */
    fun decide(currentlyGated: Boolean, served: Boolean, errorCode: String?): Boolean = when {
        // A served response lifts the gate whatever error code is passed with it.
        served -> false
        // An entitlement-unavailable code reaches the else branch and leaves the gate unchanged.
        // For example, decide(true, false, "entitlement_unavailable") stays true.
        isGated(errorCode) -> true
        else -> currentlyGated
    }

    /**
     * Whether the response is a definitive answer: served, or refused as beta-gated.
     */
    fun isAnswer(served: Boolean, errorCode: String?): Boolean = served || isGated(errorCode)

    /** Whether the error code is a recognised refusal, so the auth session is kept. */
    fun preservesSession(errorCode: String?): Boolean = classify(errorCode) != Refusal.NONE

    /** Whether onboarding state is kept (entitlement unavailable, no reset). */
    fun preservesOnboardingState(errorCode: String?): Boolean =
        classify(errorCode) == Refusal.UNAVAILABLE
}
