package com.peldanor.sponic.ui.screens

/** Phases of the fast capture sheet. */
internal enum class FastCapturePhase { Choice, Listening, Confirm, Success }
