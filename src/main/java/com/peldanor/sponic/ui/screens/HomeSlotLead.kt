/*
 * Sealed choices for a home slot row's lead; Icon, Face and Faces all carry a glyph and differ in
 * the people shown.
 */
package com.peldanor.sponic.ui.screens

sealed interface HomeSlotLead {
    data class Icon(val glyph: HomeSlotGlyph) : HomeSlotLead
    data class Face(val person: HomeSlotPerson, val glyph: HomeSlotGlyph) : HomeSlotLead
    data class Faces(val people: List<HomeSlotPerson>, val glyph: HomeSlotGlyph) : HomeSlotLead
    data class PlanThumb(val imageUrl: String?) : HomeSlotLead
    data object Fern : HomeSlotLead
}
