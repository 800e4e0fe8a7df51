package com.peldanor.sponic.ui.screens

/**
 * Why a candidate was selected. Every field may be absent.
 *
 * The free-text fields (`text`, `profileClaimKey`, `profileClaimText`, `candidateProperty`)
 * should be treated as untrusted input.
 */
private data class UiSelectionReason(
  val factor: String?,
  val factorLabel: String?,
  val subtype: String?,
  val subtypeLabel: String?,
  val text: String?,
  val profileClaimKey: String? = null,
  val profileClaimText: String? = null,
  val candidateProperty: String? = null,
  val isExploration: Boolean = false,
  val demotionCount: Int? = null,
)
