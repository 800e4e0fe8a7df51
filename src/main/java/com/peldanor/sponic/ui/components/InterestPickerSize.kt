/*
 * Enumerates the two sizes a picker can take, Full and Card.
 */
package com.peldanor.sponic.ui.components

enum class InterestPickerSize { Full, Card }
