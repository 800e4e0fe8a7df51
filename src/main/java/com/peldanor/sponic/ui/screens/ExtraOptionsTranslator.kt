package com.peldanor.sponic.ui.screens

/** Translator for extra option labels. */
fun extraOptionsTranslator(copyStrings: Map<String, String>): (String, String) -> String =
    { key, value -> t(copyStrings, key, value) }
