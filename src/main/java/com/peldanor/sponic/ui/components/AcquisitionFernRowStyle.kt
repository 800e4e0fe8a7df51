/*
 * Three named row layout styles, carrying no data or behavior.
 */
package com.peldanor.sponic.ui.components

enum class AcquisitionFernRowStyle {
    Buttons,

    Row,

    HomeActions,
}
