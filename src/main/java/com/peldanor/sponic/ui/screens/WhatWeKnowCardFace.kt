package com.peldanor.sponic.ui.screens

/**
 * What one card shows on its own face: its category [chips] and its [value].
 */
data class WhatWeKnowCardFace(
  val chips: List<String>,
  val value: String,
)
