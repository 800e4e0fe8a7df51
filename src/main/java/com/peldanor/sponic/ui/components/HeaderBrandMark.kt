/*
 * Names the two brand marks a header can show.
 */
package com.peldanor.sponic.ui.components

internal enum class HeaderBrandMark { Wordmark, AppIcon }
