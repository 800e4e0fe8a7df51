/*
 * Three tiers for a home slot row; only Wait makes HomeSlotRowModel tinted.
 */
package com.peldanor.sponic.ui.screens

enum class HomeSlotTier { Wait, Mine, Info }
