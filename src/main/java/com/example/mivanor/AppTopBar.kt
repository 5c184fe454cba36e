/*
 * Draws the top bar: the title is looked up from the current route, and the two action icons hand
 * control to MainActivity, one by setting its showLog flag and one by calling pageToSetting.
 */
package com.example.mivanor

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

import com.example.mivanor.ui.theme.CustomColor

/**
 * Top bar: the current destination's label, the service log and the way to Settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(currentRoute: String?, activity: MainActivity) {
    // Searches allDestinations with Settings appended, so the Settings route also gets its own
    // title; a null route, or one found in neither list, falls back to Link's label.
    val label = (allDestinations + Settings).find { it.route == currentRoute }?.label ?: Link.label
    TopAppBar(
        title = { Text(text = label, color = CustomColor.primaryTextColor) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = CustomColor.bgColorStart),
        actions = {
            IconButton(onClick = { activity.showLog = true }) {
                // The bar only sets showLog to true; nothing here sets it back to false.
                Icon(
                    painter = painterResource(R.mipmap.ic_nat_check),
                    contentDescription = stringResource(R.string.output_log),
                    modifier = Modifier.size(21.dp),
                    tint = CustomColor.primaryTextColor
                )
            }
            IconButton(onClick = { activity.pageToSetting() }) {
                // Settings.label doubles as the content description, which is how AppStartTest
                // finds and clicks this icon.
                Icon(
                    painter = painterResource(R.mipmap.ic_settings),
                    contentDescription = Settings.label,
                    modifier = Modifier.size(21.dp),
                    tint = CustomColor.primaryTextColor
                )
            }
        }
    )
}
