package com.peldanor.sponic.ui.screens

/** Three-state UI content signal: unknown, confirmed-empty, or has content. */
internal enum class LibraryContentState { Unknown, Empty, Present }
