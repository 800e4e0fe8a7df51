/*
 * Kinds are declared in descending score order, from Invite at 90 to FarPlan at 35.
 */
package com.peldanor.sponic.ui.screens

/** Why a slot is on Home, ranked by [score]. */
enum class HomeSlotKind(val score: Int) {
    Invite(90),
    Cohost(78),
    Attend(75),
    Fern(70),
    Plan(60),
    FarPlan(35),
}
