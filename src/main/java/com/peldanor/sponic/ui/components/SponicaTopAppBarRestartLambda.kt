/*
 * Bundles a top app bar's arguments into a callback that takes a `Composer` and an `Int`, so the
 * bar can be run again later with the same inputs.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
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

/**
 * Runs SponicaTopAppBar again with the captured arguments on the given composer. The Compose
 * compiler passes composable lambdas as functions of a composer and a flags Int, which is why the
 * navigation icon and the trailing actions arrive as Function2 and Function3 and are cast back to
 * their composable types here. subtitle is the bar's title test tag. The changed and defaults
 * masks describe the original call; the call below computes its own, so they are not reused.
 */
@Suppress("UNCHECKED_CAST")
internal fun sponicaTopAppBarRestart(
    title: String,
    actions: SponicaTopBarActions,
    modifier: Modifier,
    navigationIcon: Function2<*, *, *>,
    subtitle: String,
    trailing: Function3<*, *, *, *>,
    changed: Int,
    defaults: Int,
    composer: Composer,
    flags: Int,
): Any? {
    val bar: @Composable () -> Unit = {
        SponicaTopAppBar(
            title = title,
            topBarActions = actions,
            modifier = modifier,
            navigationIcon = navigationIcon as @Composable () -> Unit,
            titleTestTag = subtitle,
            extraActions = trailing as @Composable RowScope.() -> Unit,
        )
    }
    (bar as (Composer, Int) -> Unit).invoke(composer, flags)
    return Unit
}
