/*
 * Compose modifiers that dismiss the soft keyboard and clear focus, one on a completed tap and one
 * on user-driven scrolling, both calling hideKeyboard. Neither consumes input, so child gestures
 * and scrolling still work normally.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Clears focus and dismisses the soft keyboard when the user taps anywhere
 * in the modified composable without consuming the gesture itself.
 */
fun Modifier.clearFocusOnTap(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController? = null
): Modifier = pointerInput(focusManager, keyboardController) {
    awaitEachGesture {
        // With requireUnconsumed set, a down already consumed by a child, such as a button, starts
        // no dismissal.
        awaitFirstDown(requireUnconsumed = true)
        // A null result means the gesture was cancelled, for example by a drag that consumed the
        // pointer, so only a clean tap hides the keyboard.
        val up = waitForUpOrCancellation()
        if (up != null) {
            hideKeyboard(focusManager, keyboardController)
        }
    }
}

/**
 * Clears focus and dismisses the soft keyboard on any user-initiated scroll
 * inside the modified composable.
 */
fun Modifier.clearFocusOnScroll(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController? = null
): Modifier = nestedScroll(object : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only deltas from direct user input count, and an all-zero delta is ignored.
        if (source == NestedScrollSource.UserInput && (available.x != 0f || available.y != 0f)) {
            hideKeyboard(focusManager, keyboardController)
        }
        // Returning zero leaves the whole delta for the scrollable content.
        return Offset.Zero
    }
})

/** One-shot dismiss of the soft keyboard and the current focus. */
fun hideKeyboard(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController? = null
) {
    // A null controller just skips hiding; focus is still cleared.
    keyboardController?.hide()
    focusManager.clearFocus()
}
