/*
 * Shows a Material 3 alert dialog announcing a new version and its update notes. The confirm
 * button always calls onConfirm, while forceUpdate removes every dismiss path, so the caller must
 * hide the dialog itself after confirming.
 */
package com.example.mivanor.ui.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

/**
 * 版本更新对话框
 */
@Composable
fun UpdateDialog(
    versionName: String,
    updateContent: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    forceUpdate: Boolean = false
) {
    // When forceUpdate is true, back presses and taps outside are ignored, leaving confirm as the
    // only way out.
    AlertDialog(
        onDismissRequest = { if (!forceUpdate) onDismiss() },
        title = { Text("发现新版本：$versionName", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("更新内容：", fontWeight = FontWeight.SemiBold)
                Text(updateContent)
            }
        },
        confirmButton = {
            Button(onClick = onConfirm) { Text("立即更新") }
        },
        dismissButton = {
            if (!forceUpdate) {
                // Left out entirely under forceUpdate, so no dismiss button is drawn at all rather
                // than a disabled one.
                OutlinedButton(onClick = onDismiss) { Text("稍后再说") }
            }
        }
    )
}
