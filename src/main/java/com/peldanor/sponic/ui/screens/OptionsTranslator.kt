package com.peldanor.sponic.ui.screens

/** Translator for option labels. */
fun optionsTranslator(copyStrings: Map<String, String>): (String, String) -> String =
    { key, value -> t(copyStrings, key, value) }
