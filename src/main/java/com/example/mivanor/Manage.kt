package com.example.mivanor

import androidx.compose.runtime.Composable

/**
 * Singleton destination whose screen delegates entirely to ManageDestinationScreen and holds no
 * state of its own.
 */
object Manage : NavDestination {
    override val route = "manage"
    override val label = "组网管理"
    override val icon = R.mipmap.ic_manage
    override val screen = @Composable { ManageDestinationScreen() }
}
