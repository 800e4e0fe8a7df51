/*
 * Models the hide/why sheet's subject as one of two closed cases.
 */
package com.peldanor.sponic.ui.screens

/**
 * What the hide/"why" sheet is about: an invitation or a city idea.
 */
sealed class HideWhyTarget {
    data class Invite(val invitationId: String) : HideWhyTarget()
    /**
     * Both ids may be null.
     */
    data class Idea(val cityEventId: String?, val activityId: String?) : HideWhyTarget()
}
