package com.example.mivanor

import androidx.compose.runtime.Composable
import com.example.mivanor.ui.settings.SettingsScreen

/**
 * Shows the same settings screen as Content, but takes no back stack entry.
 */
@Composable
internal fun MainActivityLambda_3() {
    SettingsScreen()
}
