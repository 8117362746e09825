/*
 * Applies the TV Material theme with one dark color scheme to the given content.
 */
package com.ixtavan.hub.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Only five color roles are set; all others keep darkColorScheme's defaults.
 */
private val IxtaVanColors = darkColorScheme(
    primary = Color(0xFF10B981),
    secondary = Color(0xFF0EA5E9),
    background = Color(0xFF050B14),
    onBackground = Color(0xFFE7EDF6),
    surface = Color(0xFF0B1625),
)

@Composable
fun IxtaVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = IxtaVanColors,
        content = content,
    )
}
