package com.peldanor.sponic.ui.screens

/** A row's thumbnail for a city idea, identified by [key]. */
data class HomeIdeaPreview(val key: String, val imageUrl: String)
