package com.obromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Layers paint in call order, so the shadow sits at the bottom and the rim light on top.
 */
private fun DrawScope.drawGlassModalLayers(
    shadow: Brush,
    shadowCornerRadius: CornerRadius,
    topSheenBrush: Brush,
    topSheenInset: Float,
    topSheenTop: Float,
    topSheenHeight: Float,
    topSheenCornerRadius: CornerRadius,
    rimLight: Brush,
    rimStrokeWidth: Float
) {
    drawRoundRect(
        brush = shadow,
        cornerRadius = shadowCornerRadius
    )
    // The sheen spans the full width minus the inset on both sides.
    drawRoundRect(
        brush = topSheenBrush,
        topLeft = Offset(topSheenInset, topSheenTop),
        size = Size((size.width - 2f * topSheenInset).coerceAtLeast(0f), topSheenHeight),
        cornerRadius = topSheenCornerRadius
    )
    // The rim reuses the shadow's corner radius so the outline follows the shadow's edge, and the
    // stroke is centred on the bounds.
    drawRoundRect(
        brush = rimLight,
        cornerRadius = shadowCornerRadius,
        style = Stroke(width = rimStrokeWidth)
    )
}

/**
 * A radius far larger than any chip's half-height gives full pill ends at every size.
 */
private val ChipShape = RoundedCornerShape(999.dp)

@Composable
private fun Y2kActionChipButton(
    label: String,
    fill: Color,
    border: Color,
    onClick: () -> Unit
) {
    // Padding comes last, so fill, border and click area cover the whole chip and only the text is
    // inset.
    Box(
        modifier = Modifier
            .background(fill, ChipShape)
            .border(1.5.dp, border, ChipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // A single line keeps every chip the same height.
        Text(
            text = label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 12.5.sp,
            maxLines = 1
        )
    }
}
