/*
 * Test tags the toggle chip sets for its collapsed and expanded states.
 */
package com.peldanor.sponic.ui.components

internal object AcquisitionTestTags {
    const val MORE = "acquire.more"
    const val SHOW_FEWER = "acquire.show_fewer"
}
