@file:JvmName("NavDestinationKt")

package com.example.mivanor

/**
 * Fixed, ordered list of destinations. Consumers see them in exactly this order.
 */
val allDestinations = listOf(
    Link,
    Manage,
)
