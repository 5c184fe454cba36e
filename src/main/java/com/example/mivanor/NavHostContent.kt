/*
 * Registers three composable destinations on a navigation graph builder; implementing the builder
 * function type lets an instance stand wherever a NavGraphBuilder lambda is expected.
 */
package com.example.mivanor

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.example.mivanor.ui.link.MainScreen
import com.example.mivanor.ui.manage.ManageScreen
import com.example.mivanor.ui.settings.SettingsScreen

class NavHostContent(private val activity: MainActivity) : (NavGraphBuilder) -> Unit {
    override fun invoke(builder: NavGraphBuilder) {
        // Link and Manage share the single view model held by the activity; Settings receives
        // none.
        builder.composable(Link.route) {
            MainScreen(activity.viewModel)
        }
        builder.composable(Manage.route) {
            ManageScreen(activity.viewModel)
        }
        builder.composable(Settings.route) {
            SettingsScreen()
        }
    }
}
