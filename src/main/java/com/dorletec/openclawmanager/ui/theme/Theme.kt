/*
 * Wraps content in Material 3 with the library's stock dark or light colour scheme, picked from
 * the system setting.
 */
package com.dorletec.openclawmanager.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** 应用主题：跟随系统深浅色。 */
@Composable
fun OpenClawManagerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
