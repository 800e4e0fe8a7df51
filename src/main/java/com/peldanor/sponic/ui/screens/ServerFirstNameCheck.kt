package com.peldanor.sponic.ui.screens

/** What the server said for one account's first-name gate, and when we checked. */
data class ServerFirstNameCheck(
  val account: String,
  val hasFirstName: Boolean,
  val askedAtMillis: Long,
)
