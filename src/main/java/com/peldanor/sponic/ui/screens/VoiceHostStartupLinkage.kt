/*
 * Holds a message together with its code as one immutable value.
 */
package com.peldanor.sponic.ui.screens

private data class VoiceHostStartupLinkage(
  val message: String,
  val code: String,
)
