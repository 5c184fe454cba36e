package com.example.mivanor

import androidx.compose.runtime.Composable

/**
 * Uses the launcher icon and delegates its screen entirely to SettingsDestinationScreen.
 */
object Settings : NavDestination {
    override val route = "settings"
    override val label = "设置"
    override val icon = R.mipmap.ic_launcher
    override val screen = @Composable { SettingsDestinationScreen() }
}
