package com.peldanor.sponic.ui.screens

/** Translator for headings. */
fun headingTranslator(copyStrings: Map<String, String>): (String, String) -> String =
    { key, value -> t(copyStrings, key, value) }
