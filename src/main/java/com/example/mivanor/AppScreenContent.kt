/*
 * Draws the app's main screen: a full-screen box with a vertical gradient background that hosts
 * the navigation graph. Navigation is driven by the activity's navController and starts at the
 * Link route.
 */
package com.example.mivanor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.navigation.compose.NavHost

import com.example.mivanor.ui.theme.CustomColor

class AppScreenContent(private val activity: MainActivity) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The gradient is on the outer box, so it also fills the inset area described by
        // innerPadding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            CustomColor.bgColorStart,
                            CustomColor.bgColorEnd
                        )
                    )
                )
        ) {
            // Padding goes on the NavHost, not the box, so screens stay clear of the insets while
            // the background does not. NavHostContent builds the graph from the activity.
            NavHost(
                navController = activity.navController,
                startDestination = Link.route,
                modifier = Modifier.padding(innerPadding),
                builder = NavHostContent(activity)
            )
        }
    }
}
