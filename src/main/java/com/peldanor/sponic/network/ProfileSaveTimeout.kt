package com.peldanor.sponic.network

// Overall time budget, in seconds, for saving the profile.
const val PROFILE_SAVE_TIMEOUT_SECONDS = 120L
