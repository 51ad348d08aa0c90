package com.raldeza.rapidrabbitvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * ========================================================================
 * RaldeZaVPNTheme ―
 *
 * - Wraps the app's content in the Material 3 theme.
 */
@Composable
fun RaldeZaVPNTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
