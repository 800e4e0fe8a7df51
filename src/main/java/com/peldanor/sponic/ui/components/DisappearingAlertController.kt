/*
 * Routes alerts to caller-supplied display callbacks: a plain message through invoke, so the
 * controller can be passed wherever a (String) -> Unit is expected, or a message with one or two
 * actions.
 */
package com.peldanor.sponic.ui.components

class DisappearingAlertController(
    private val showMessage: (String) -> Unit,
    private val showAction: (String, String, () -> Unit) -> Unit,
    private val showTwoActions: ((String, String, () -> Unit, String, () -> Unit) -> Unit)? = null,
) : (String) -> Unit {

    override fun invoke(message: String) {
        showMessage(message)
    }

    fun show(
        message: String,
        actionLabel: String,
        onAction: () -> Unit,
    ) {
        showAction(message, actionLabel, onAction)
    }

    // Falls back to the single-action alert when no two-action handler is set.
    fun show(
        message: String,
        actionLabel: String,
        onAction: () -> Unit,
        secondaryLabel: String,
        onSecondary: () -> Unit,
    ) {
        // Nothing is shown twice: the elvis runs only when showTwoActions is null, since invoke
        // returns Unit otherwise.
        showTwoActions?.invoke(message, actionLabel, onAction, secondaryLabel, onSecondary)
            ?: showAction(message, actionLabel, onAction)
    }
}
