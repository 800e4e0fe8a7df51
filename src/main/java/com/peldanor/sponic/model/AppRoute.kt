/*
 * Pairs a route key with named string parameters for navigation.
 */
package com.peldanor.sponic.model

/**
 * UI route descriptor: a route key with string parameters.
 */
data class AppRoute(
    val key: String,
    val params: Map<String, String> = emptyMap(),
) {
    fun param(name: String): String? = params[name]
}
