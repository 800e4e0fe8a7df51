package com.peldanor.sponic.model

/** A selectable review option: stored value, i18n key and display label. */
data class ReviewChoice(val value: String, val key: String, val label: String)
