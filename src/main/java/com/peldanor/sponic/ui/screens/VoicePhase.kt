/*
 * Lists six voice phases; their declaration order fixes each constant's ordinal.
 */
package com.peldanor.sponic.ui.screens

private enum class VoicePhase { Idle, Connecting, Speaking, Listening, Saving, Stalled }
