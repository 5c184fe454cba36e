/*
 * Covers the whole screen with a translucent black box that holds a lazy list of the log lines in
 * the given order, and adds a close button at the top-right corner that calls onDismiss.
 */
package com.example.mivanor.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mivanor.ui.theme.CustomColor

/**
 * Half-transparent layer over the whole screen with the service log, newest line last.
 */
@Composable
fun TransparentLogOverlay(logLines: List<String>, onDismiss: () -> Unit) {
    // The 0xCC alpha is 204 out of 255, about 80% opaque, so the screen behind stays faintly
    // visible.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
    ) {
        // The larger top padding leaves room above the list, where the close button sits.
        LazyColumn(Modifier.padding(16.dp, 48.dp, 16.dp, 16.dp)) {
            items(logLines) { line ->
                Text(text = line, color = CustomColor.primaryTextColor, fontSize = 11.sp)
            }
        }
        // The button is declared after the list, so it is drawn above it and stays clickable even
        // when the log fills the screen.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
            Text(text = "关闭", color = CustomColor.primaryTextColor)
        }
    }
}
