package com.example.mivanor

import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable

// 空的Tab指示器内容
@Composable
internal fun EmptyTabIndicator(tabPositions: List<TabPosition>) {
}
