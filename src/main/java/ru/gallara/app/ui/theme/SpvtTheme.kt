/*
 * Applies the default Material 3 theme, unchanged, to the given content.
 */
package ru.gallara.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Тема приложения: стандартная MaterialTheme. */
@Composable
fun SpvtTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
