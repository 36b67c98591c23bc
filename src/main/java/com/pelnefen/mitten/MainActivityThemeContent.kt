/*
 * Wraps the activity's content in a Material 3 theme, picking the dark or light Mitten color
 * scheme from the dark flag.
 */
package com.pelnefen.mitten

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

class MainActivityThemeContent(val dark: Boolean, val activity: MainActivity) {
    @Composable
    fun Content() {
        MaterialTheme(
            colorScheme = if (dark) MittenColors.dark else MittenColors.light,
            content = MainActivityContent(activity),
        )
    }
}
