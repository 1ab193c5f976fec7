package com.obromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Glass-style modal card composable, which draws a gradient-backed panel with a title, optional
// subtitle, close chip and caller-supplied content.
@Composable
private fun Y2kGlassModalCard(
    title: String,
    subtitle: String,
    showClose: Boolean,
    scrollable: Boolean = true,
    fillHeight: Boolean = false,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The fraction applies to the width already capped by widthIn and is then held at 320dp or
    // more. A 1000dp parent gives 600 × 0.78 = 468dp, and a 360dp parent gives 280.8dp, raised to
    // 320dp.
    val m = Modifier.widthIn(min = 320.dp, max = 600.dp).fillMaxWidth(0.78f)
    // Without fillHeight the card wraps its content's height.
    val modifier = if (fillHeight) m.fillMaxHeight(0.92f) else m
    // Brushes and pixel sizes are built again only when size or density changes, not on every
    // draw.
    val drawnModifier = modifier.drawWithCache {
        val radius = CornerRadius(14.dp.toPx(), 14.dp.toPx())
        val bgBrush = Brush.verticalGradient(ModalBgColors)
        // The gradient runs from 4dp to 52dp, but the highlight box spans only 4dp to 50dp. The
        // transparent end stop therefore falls 2dp below the box.
        val highlightBrush = Brush.verticalGradient(ModalHighlightColors, startY = 4.dp.toPx(), endY = 52.dp.toPx())
        val borderBrush = Brush.linearGradient(ModalBorderColors)
        val borderWidth = 2.dp.toPx()
        val highlightInset = 8.dp.toPx()
        val highlightTop = 4.dp.toPx()
        val highlightHeight = 46.dp.toPx()
        val innerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
        onDrawBehind {
            Y2kGlassModalCardDraw(
                bgBrush,
                radius,
                highlightBrush,
                highlightInset,
                highlightTop,
                highlightHeight,
                innerRadius,
                borderBrush,
                borderWidth,
                this
            )
        }
    }

    val interactionSource = remember { MutableInteractionSource() }
    // The no-op click handler keeps taps inside the card from reaching pointer handlers in layers
    // beneath it.
    val clickableModifier = drawnModifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = true,
        onClickLabel = null,
        role = null,
        onClick = {
            // Consumes taps on the card itself without any visual feedback.
        }
    )

    Box(modifier = clickableModifier) {
        // Padding after verticalScroll sits inside the scrolling content, so it scrolls away with
        // the rows.
        val scrollMod = if (scrollable) Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 14.dp) else Modifier.padding(horizontal = 22.dp, vertical = 14.dp)
        Column(Modifier.then(scrollMod)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title column the leftover width, so the close chip keeps
                // its space. Long titles wrap because no line limit is set.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    // An empty subtitle drops the line entirely rather than leaving a blank gap.
                    if (subtitle.isNotEmpty()) {
                        Text(subtitle, color = Color(0xFF7BE8FF), fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (showClose) {
                    Spacer(Modifier.width(12.dp))
                    Y2kActionChipButton("CLOSE", Color(0xFF1A3A7A), Color(0xFF8DB9F2), onClose)
                }
            }

            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.5.dp).background(Color(0x553CEBFF)))
            Spacer(Modifier.height(12.dp))

            content()
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
//  Pre-allocated ModalCard colors
// ──────────────────────────────────────────────────────────────────────────────
private val ModalBorderColors = listOf(CyanBright, MagentaBright)
private val ModalBgColors = listOf(Color(0xEE070321), Color(0xE6050518))
private val ModalHighlightColors = listOf(Color(0x44FFFFFF), Color(0x11B6FFFF), Color.Transparent)
