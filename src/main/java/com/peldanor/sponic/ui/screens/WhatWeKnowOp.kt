package com.peldanor.sponic.ui.screens

/** The edit ops that can be applied to a row. */
enum class WhatWeKnowOp { Remove, Flip }
