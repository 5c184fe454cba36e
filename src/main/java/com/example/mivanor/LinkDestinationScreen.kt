package com.example.mivanor

import androidx.compose.runtime.Composable

// 空内容
@Composable
internal fun LinkDestinationScreen() {
}
