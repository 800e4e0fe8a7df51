/*
 * Packs fifty-three values into one object shaped as a two-argument function: top bar actions,
 * shared preferences, a list, thirteen strings, eleven ints, four flags and twenty-two callbacks.
 * A Composer and an Int passed later complete the call to listSectionContent. The
 * companion's create builds an instance from the same arguments. invoke forwards every stored
 * value in declaration order, followed by the two call-time arguments.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * Every field is a read-only val set once, so passing a changed string, flag or int needs a new
 * instance. The preferences object and the callbacks are kept by reference, so reads through them
 * see what they hold when invoke runs.
 */
class ListSectionContent(
    private val actions: SponicaTopBarActions,
    private val text: String,
    private val callback: (Any?) -> Unit,
    private val preferences: SharedPreferences,
    private val index: Int,
    private val text1: String,
    private val index1: Int,
    private val list: List<*>,
    private val callback1: () -> Unit,
    private val text2: String,
    private val text3: String,
    private val callback2: () -> Unit,
    private val text4: String,
    private val callback3: (Any?) -> Unit,
    private val callback4: () -> Unit,
    private val text5: String,
    private val text6: String,
    private val text7: String,
    private val text8: String,
    private val text9: String,
    private val text10: String,
    private val text11: String,
    private val callback5: () -> Unit,
    private val index2: Int,
    private val index3: Int,
    private val callback6: (Any?, Any?) -> Unit,
    private val callback7: (Any?) -> Unit,
    private val callback8: (Any?, Any?, Any?) -> Unit,
    private val callback9: () -> Unit,
    private val callback10: () -> Unit,
    private val callback11: () -> Unit,
    private val flag: Boolean,
    private val callback12: () -> Unit,
    private val flag1: Boolean,
    private val callback13: () -> Unit,
    private val flag2: Boolean,
    private val callback14: () -> Unit,
    private val callback15: (Any?) -> Unit,
    private val callback16: (Any?) -> Unit,
    private val text12: String,
    private val callback17: (Any?, Any?, Any?, Any?) -> Unit,
    private val callback18: (Any?, Any?) -> Unit,
    private val callback19: (Any?, Any?) -> Unit,
    private val callback20: (Any?, Any?) -> Unit,
    private val flag3: Boolean,
    private val callback21: (Any?) -> Unit,
    private val index4: Int,
    private val index5: Int,
    private val index6: Int,
    private val index7: Int,
    private val index8: Int,
    private val index9: Int,
    private val index10: Int,
) : Function2<Any?, Any?, Any?> {
    // Arguments go by position, and many neighbours share a type, such as text5 through text11 or
    // index4 through index10. Swapping two of them still compiles but hands the wrong value on. p1
    // must be a Composer and p2 an Int, the shape in which Compose invokes composable content, and
    // anything else fails the cast.
    override fun invoke(p1: Any?, p2: Any?): Any = listSectionContent(actions, text, callback, preferences, index, text1, index1, list, callback1, text2, text3, callback2, text4, callback3, callback4, text5, text6, text7, text8, text9, text10, text11, callback5, index2, index3, callback6, callback7, callback8, callback9, callback10, callback11, flag, callback12, flag1, callback13, flag2, callback14, callback15, callback16, text12, callback17, callback18, callback19, callback20, flag3, callback21, index4, index5, index6, index7, index8, index9, index10, p1 as Composer, p2 as Int)

    // Lets callers build the wrapper without naming the constructor.
    companion object {
        // JvmStatic also exposes create as a static method to Java callers. It only calls the
        // constructor with the arguments unchanged, so its parameter order must stay identical to
        // the constructor's.
        @JvmStatic
        fun create(actions: SponicaTopBarActions, text: String, callback: (Any?) -> Unit, preferences: SharedPreferences, index: Int, text1: String, index1: Int, list: List<*>, callback1: () -> Unit, text2: String, text3: String, callback2: () -> Unit, text4: String, callback3: (Any?) -> Unit, callback4: () -> Unit, text5: String, text6: String, text7: String, text8: String, text9: String, text10: String, text11: String, callback5: () -> Unit, index2: Int, index3: Int, callback6: (Any?, Any?) -> Unit, callback7: (Any?) -> Unit, callback8: (Any?, Any?, Any?) -> Unit, callback9: () -> Unit, callback10: () -> Unit, callback11: () -> Unit, flag: Boolean, callback12: () -> Unit, flag1: Boolean, callback13: () -> Unit, flag2: Boolean, callback14: () -> Unit, callback15: (Any?) -> Unit, callback16: (Any?) -> Unit, text12: String, callback17: (Any?, Any?, Any?, Any?) -> Unit, callback18: (Any?, Any?) -> Unit, callback19: (Any?, Any?) -> Unit, callback20: (Any?, Any?) -> Unit, flag3: Boolean, callback21: (Any?) -> Unit, index4: Int, index5: Int, index6: Int, index7: Int, index8: Int, index9: Int, index10: Int): ListSectionContent = ListSectionContent(actions, text, callback, preferences, index, text1, index1, list, callback1, text2, text3, callback2, text4, callback3, callback4, text5, text6, text7, text8, text9, text10, text11, callback5, index2, index3, callback6, callback7, callback8, callback9, callback10, callback11, flag, callback12, flag1, callback13, flag2, callback14, callback15, callback16, text12, callback17, callback18, callback19, callback20, flag3, callback21, index4, index5, index6, index7, index8, index9, index10)
    }
}
