/*
 * Draws one horizontal dashed line in a full-width Canvas one dp tall, passing the dash and gap
 * lengths to a dash path effect.
 */
package com.example.mivanor.ui.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

/**
 * A horizontal dashed line across the full width; lengths and width are in pixels.
 */
@Composable
fun DashedLine(
    color: Color,
    strokeWidth: Float,
    dashLength: Float,
    gapLength: Float
) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        // The line runs along the canvas's vertical middle. The intervals array alternates on and
        // off, so with dashLength 10 and gapLength 5 the pattern repeats every 15 pixels.
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = strokeWidth,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, gapLength))
        )
    }
}
