package com.example.mivanor

import androidx.compose.runtime.Composable
import com.example.mivanor.ui.settings.SettingsScreen

/**
 * Shows the same settings screen as SettingsRouteContent, but takes no back stack entry.
 */
@Composable
internal fun SettingsDestinationScreen() {
    // Renders the same SettingsScreen, with no arguments, as SettingsRouteContent.
    SettingsScreen()
}
