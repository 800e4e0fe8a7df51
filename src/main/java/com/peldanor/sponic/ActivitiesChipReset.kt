/*
 * Hides the Activities chip and zeroes its poll key, so pollActivitiesChip returns at once.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState

fun resetActivitiesChip(
    showActivitiesChip: MutableState<Boolean>,
    activitiesChipPollKey: MutableState<Int>,
) {
    showActivitiesChip.value = false
    activitiesChipPollKey.value = 0
}
