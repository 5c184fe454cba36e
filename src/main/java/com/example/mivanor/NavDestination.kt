/*
 * Describes a screen by route, label, icon and composable; allDestinations lists Link, then
 * Manage.
 */
@file:JvmName("NavDestinationKt")

package com.example.mivanor

import androidx.compose.runtime.Composable

interface NavDestination {
    val route: String
    val label: String
    val icon: Int
    val screen: @Composable () -> Unit
}

val allDestinations = listOf(
    Link,
    Manage,
)
