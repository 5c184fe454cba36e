/*
 * Navigation route content for settings: whichever back stack entry is passed, it shows the same
 * SettingsScreen with no arguments.
 */
package com.example.mivanor

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.mivanor.ui.settings.SettingsScreen

@Composable
internal fun SettingsRouteContent(backStackEntry: NavBackStackEntry) {
    SettingsScreen()
}
