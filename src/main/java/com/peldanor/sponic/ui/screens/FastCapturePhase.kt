package com.peldanor.sponic.ui.screens

/** Phases of the fast capture sheet. */
private enum class FastCapturePhase { Choice, Listening, Confirm, Success }
