package com.peldanor.sponic.ui.screens

/**
 * Which kind of card an idea lands in.
 */
enum class WhatWeKnowKind { Like, NotForMe, Wish }
