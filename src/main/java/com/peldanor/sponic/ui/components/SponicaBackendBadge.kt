/*
 * Draws a one-line coloured strip across the screen that names the backend the app is using. The
 * environment is read once, and two gates decide whether anything is drawn: an early exit for
 * STAGING, then `SponicaBackendEnvironment.showsBadgeFor` with the current unreadable flag. Only
 * after both gates pass are the colours and the label text chosen.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldanor.sponic.SponicaBackendEnvironment
import com.peldanor.sponic.SponicaEnvironment

/**
 * Full-width banner naming the active backend environment.
 *
 * Renders nothing when the environment is STAGING and the override store is readable,
 * or when [SponicaBackendEnvironment.showsBadgeFor] says no badge is due. The label adds
 * "SETTING UNREADABLE" when the override store could not be read, and "OVERRIDE" when
 * the environment is not the default one.
 * The env is snapshotted once per composition instance ([remember]).
 */
@Composable
fun SponicaBackendBadge(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // `remember` has no keys, so if the environment changes while this badge stays in composition,
    // the badge keeps showing the old one until it leaves and re-enters composition.
    val env = remember { SponicaBackendEnvironment.current(context) }

    // `overrideStoreUnreadable()` is not remembered here or below, so it is checked again on every
    // recomposition.
    if (env == SponicaEnvironment.STAGING && !SponicaBackendEnvironment.overrideStoreUnreadable()) {
        return
    }

    val isDefault = env == SponicaBackendEnvironment.DEFAULT
    val unreadable = SponicaBackendEnvironment.overrideStoreUnreadable()
    if (!SponicaBackendEnvironment.showsBadgeFor(env, SponicaBackendEnvironment.DEFAULT, unreadable)) return

    // STAGING gets its own background and text colours, and every other environment shares the
    // second pair.
    val bg = Color(if (env == SponicaEnvironment.STAGING) 0xFF1F2937 else 0xFF7F1D1D)
    val fg = if (env == SponicaEnvironment.STAGING) Color(0xFFFBBF24) else Color.White
    // Order matters because unreadable wins. An overridden environment with an unreadable store
    // shows only the "SETTING UNREADABLE" suffix, never both suffixes.
    val label = when {
        unreadable -> "${env.badgeLabel} · SETTING UNREADABLE"
        isDefault -> env.badgeLabel
        else -> "${env.badgeLabel} · OVERRIDE"
    }
    Text(
        text = label,
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .padding(vertical = 3.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
        textAlign = TextAlign.Center,
    )
}
