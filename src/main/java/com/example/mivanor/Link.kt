package com.example.mivanor

import androidx.compose.runtime.Composable

/**
 * Singleton destination whose screen delegates entirely to LinkDestinationScreen and holds no
 * state of its own.
 */
object Link : NavDestination {
    override val route = "link"
    override val label = "链接"
    override val icon = R.mipmap.ic_link
    override val screen = @Composable { LinkDestinationScreen() }
}
