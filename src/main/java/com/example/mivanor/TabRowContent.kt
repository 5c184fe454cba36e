/*
 * Draws a fixed-height tab row with one icon-and-label tab per entry in allDestinations, reading
 * the current index and route from the activity. The highlight is driven by selectedRoute, since
 * the indicator slot is empty and selectedTabIndex has nothing visible to position. Each tab's
 * content is a ripple-free clickable column that calls TabClickAction for its index and
 * destination, while the Tab itself is given the shared TabSelectAction.
 */
package com.example.mivanor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.mivanor.ui.theme.CustomColor

/**
 * Implementing a composable function type lets an instance be passed directly as a content lambda.
 */
class TabRowContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Suppress("DEPRECATION")
    @Composable
    override fun invoke() {
        TabRow(
            selectedTabIndex = activity.selectedTabIndex,
            modifier = Modifier.height(70.dp),
            containerColor = CustomColor.secondaryBgColorEnd,
            contentColor = CustomColor.primaryTextColor,
            indicator = {},
            divider = {
                HorizontalDivider()
            }) {

            // The remember calls inside this loop are keyed by their position, so tabs keep their
            // interaction sources only while allDestinations keeps its order and size.
            allDestinations.forEachIndexed { index, destination ->
                val isSelected = activity.selectedRoute == destination.route
                val interactionSource = remember { MutableInteractionSource() }
                // The icon depends only on position: index 0 always gets the link icon and every
                // other index the console icon, whatever is selected; selection changes only the
                // tint.
                val iconRes = if (index == 0) R.mipmap.ic_nav_link_selected else R.mipmap.ic_console_unselect
                Tab(
                    selected = isSelected,
                    onClick = TabSelectAction,
                    interactionSource = interactionSource,
                    content = {
                        // The column handles clicks itself, without a ripple
                        val clickInteractionSource = remember { MutableInteractionSource() }
                        Column(
                            modifier = Modifier.clickable(
                                interactionSource = clickInteractionSource,
                                indication = null,
                                onClick = TabClickAction(activity, index, destination)
                            ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // A selected tab tints its icon with primaryTextColor, every other tab
                            // with secondaryTextColor.
                            Icon(
                                painter = painterResource(iconRes),
                                contentDescription = destination.label,
                                modifier = Modifier.size(21.dp),
                                tint = if (activity.selectedRoute == destination.route)
                                    CustomColor.primaryTextColor
                                else
                                    CustomColor.secondaryTextColor
                            )
                            // The label follows the same colour rule as the icon, so both change
                            // together when the route changes.
                            Text(
                                text = destination.label,
                                modifier = Modifier.padding(1.dp),
                                color = if (activity.selectedRoute == destination.route)
                                    CustomColor.primaryTextColor
                                else
                                    CustomColor.secondaryTextColor,
                                fontSize = 10.sp
                            )
                        }
                    }
                )
            }
        }
    }
}
