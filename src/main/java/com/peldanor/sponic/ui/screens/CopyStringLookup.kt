/*
 * Wraps a copy-string map as a (path, fallback) function that looks up each string through
 * copyText.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText

internal class CopyStringLookup(private val copyStrings: Map<String, String>) : (String, String) -> String {
    override fun invoke(path: String, fallback: String): String =
        copyText(copyStrings, path, fallback)
}
