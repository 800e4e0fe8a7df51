/*
 * Progress shows only while in flight and the trimmed query is non-empty, so "  " gives false.
 */
package com.peldanor.sponic.ui.screens

object VectorSearchUi {

  fun showProgress(inFlight: Boolean, query: String): Boolean =
    inFlight && query.trim().isNotEmpty()
}
