package com.peldanor.sponic.ui.screens

/** A person shown as a face in a slot's lead. */
data class HomeSlotPerson(val name: String, val avatarUrl: String?)
