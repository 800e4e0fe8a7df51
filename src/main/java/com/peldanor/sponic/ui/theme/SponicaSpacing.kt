/*
 * Holds a fixed dp spacing scale where StepN is N × 4 dp. It also defines named layout aliases
 * that repeat those values for specific roles.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale (4pt base).
 * Use these values directly in Modifier padding/arrangement:
 *   Modifier.padding(SponicaSpacing.Step4)   // 16.dp
 */
object SponicaSpacing {
    val Step1: Dp = 4.dp
    val Step2: Dp = 8.dp
    val Step3: Dp = 12.dp
    val Step4: Dp = 16.dp
    /**
     * Step5 and Step7 are left out. Step6 is 6 × 4 = 24 dp.
     */
    val Step6: Dp = 24.dp
    val Step8: Dp = 32.dp

    // Convenience aliases for common layout patterns
    val ScreenPadding: Dp = 16.dp          // outer page padding
    /**
     * The aliases are literal values, not references to the steps, so changing Step4 leaves them
     * unchanged.
     */
    val PanelPadding: Dp = 16.dp           // padding inside panels
    val SectionGap: Dp = 16.dp             // between logical sections
    val StackGap: Dp = 8.dp                // gap between stacked items
    val ControlGap: Dp = 8.dp              // gap between controls
    val DenseGap: Dp = 4.dp                // tight gap
    val ListRowVPad: Dp = 12.dp            // vertical padding inside list rows
    val ListRowHPad: Dp = 16.dp            // horizontal padding inside list rows
    val GridGap: Dp = 12.dp                // default gap between grid cells
    /**
     * 56 dp is 14 × 4 and has no matching step.
     */
    val TopBarHeight: Dp = 56.dp           // top bar height

    /**
     * Lower-case names read by the component and screen code. Each one repeats the value above;
     * step7 is the 7 × 4 = 28 dp step that the capitalised scale leaves out. On the JVM, getStep1
     * and getstep1 would be the same getter, so these getters carry a "Lower" name.
     */
    @get:JvmName("step1Lower") val step1: Dp = Step1
    @get:JvmName("step2Lower") val step2: Dp = Step2
    @get:JvmName("step3Lower") val step3: Dp = Step3
    @get:JvmName("step4Lower") val step4: Dp = Step4
    @get:JvmName("step6Lower") val step6: Dp = Step6
    @get:JvmName("step7Lower") val step7: Dp = 28.dp
    @get:JvmName("step8Lower") val step8: Dp = Step8
    @get:JvmName("screenPaddingLower") val screenPadding: Dp = ScreenPadding
    @get:JvmName("panelPaddingLower") val panelPadding: Dp = PanelPadding
    @get:JvmName("sectionGapLower") val sectionGap: Dp = SectionGap
    @get:JvmName("stackGapLower") val stackGap: Dp = StackGap
    @get:JvmName("controlGapLower") val controlGap: Dp = ControlGap
    @get:JvmName("denseGapLower") val denseGap: Dp = DenseGap
    @get:JvmName("gridGapLower") val gridGap: Dp = GridGap
}
