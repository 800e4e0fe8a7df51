/*
 * One logistics question, keyed by attributeId, with its question text, copy key and options.
 */
package com.peldanor.sponic.ui.screens

internal data class PayoffLogisticsQuestion(
    val attributeId: String,
    val multi: Boolean,
    val question: String,
    val questionCopyKey: String,
    val options: List<PayoffLogisticsChoice>,
)
