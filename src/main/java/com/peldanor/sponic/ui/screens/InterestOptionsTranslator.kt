package com.peldanor.sponic.ui.screens

/** Translator for interest option labels. */
fun interestOptionsTranslator(copyStrings: Map<String, String>): (String, String) -> String =
    { key, value -> t(copyStrings, key, value) }
