/*
 * Bundles a top app bar's arguments into a callback that takes a `Composer` and an `Int`, so the
 * bar can be run again later with the same inputs.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Callback holding captured top app bar arguments; on invocation it forwards them,
 * together with the composer and flags, to [sponicaTopAppBarRestart].
 */
class SponicaTopAppBarRestartLambda(
    val title: String,
    val actions: SponicaTopBarActions,
    val modifier: Modifier,
    val navigationIcon: Function2<*, *, *>,
    val subtitle: String,
    val trailing: Function3<*, *, *, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * The captured fields are passed first, in declaration order, followed by the composer and
     * flags given at call time. Whatever `sponicaTopAppBarRestart` returns is handed back
     * unchanged.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return sponicaTopAppBarRestart(
            title,
            actions,
            modifier,
            navigationIcon,
            subtitle,
            trailing,
            changed,
            defaults,
            composer,
            flags,
        )
    }
}
