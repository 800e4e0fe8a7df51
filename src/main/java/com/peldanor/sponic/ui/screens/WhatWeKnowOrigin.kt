package com.peldanor.sponic.ui.screens

/** Where a row came from: something the member said, or a guess. */
enum class WhatWeKnowOrigin { Said, Guessed }
