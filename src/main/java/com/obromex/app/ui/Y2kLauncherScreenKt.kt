package com.obromex.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Arcade-style launcher button: it scales on press and focus, runs a sheen animation on the
 * gold variant, clicks on center/enter/A key release and draws its gradients, gloss and frame.
 */
@Composable
private fun Y2kArcadeButton(
    variant: ArcadeButtonVariant,
    textPrimary: String,
    textSecondary: String,
    isPlaceholder: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var isKeyPressed by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }

    // Press takes priority over focus. The 0.5 damping ratio overshoots, so the scale briefly
    // passes its target.
    val currentScale by animateFloatAsState(
        targetValue = if (isPressed || isKeyPressed) 0.955f else if (isFocused) 1.025f else 1.0f,
        animationSpec = spring(dampingRatio = 0.50f, stiffness = 1500f),
        label = "btnScale"
    )

    val sheenProgress = if (variant == ArcadeButtonVariant.PRIMARY_GOLD && !isPlaceholder) {
        val transition = rememberInfiniteTransition(label = "sheen")
        transition.animateFloat(
            initialValue = -0.35f,
            targetValue = 1.45f,
            animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
            label = "sheenProgress"
        )
    } else {
        null
    }
    // This value is read inside drawWithCache. A change to it invalidates the cache and rebuilds
    // the frame brush and stroke width.
    val activeFocus = isFocused || isPressed || isKeyPressed

    Box(
        modifier = modifier
            .graphicsLayer { scaleX = currentScale; scaleY = currentScale }
            .onFocusChanged { isFocused = it.isFocused }
            .focusable(interactionSource = interactionSource)
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.ButtonA) {
                    // Consuming KeyDown as well as KeyUp keeps these keys from reaching clickable
                    // below, so one key press gives a single onClick.
                    if (event.type == KeyEventType.KeyDown) {
                        isKeyPressed = true
                        true
                    } else if (event.type == KeyEventType.KeyUp) {
                        // The click fires on release, which matches pointer behaviour. The KeyDown
                        // is not checked here, so a release always clicks.
                        isKeyPressed = false
                        onClick() // Trigger click here manually
                        true
                    } else false
                } else false
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick // Pointer clicks go through Compose's click handling
            ),
        contentAlignment = Alignment.Center
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .drawWithCache {
                    val insetPx = 4.dp.toPx()
                    // Clamping to at least 1px keeps the sizes and gradient ranges positive when
                    // the layout is smaller than the 8dp total inset.
                    val btnW = (size.width - insetPx * 2).coerceAtLeast(1f)
                    val btnH = (size.height - insetPx * 2).coerceAtLeast(1f)

                    // The corner radius follows the height, for example btnH=60 gives 13.2px. The
                    // gloss uses 70% of that radius because it is inset.
                    val cornerRadiusPx = btnH * 0.22f
                    val cardCornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx)

                    val cardOffset = Offset(insetPx, insetPx)
                    val cardSize = Size(btnW, btnH)

                    val faceGradient = when (variant) {
                        ArcadeButtonVariant.PRIMARY_GOLD -> GoldGradientColors
                        ArcadeButtonVariant.SILVER_UTILITY -> SilverGradientColors
                        ArcadeButtonVariant.SEGA_BLUE -> SegaBlueGradientColors
                    }
                    val faceBrush = Brush.verticalGradient(
                        colors = faceGradient,
                        startY = insetPx,
                        endY = insetPx + btnH
                    )

                    val glossInsetPx = 3.dp.toPx()
                    val glossTopPx = 2.dp.toPx()
                    val glossWidth = (btnW - glossInsetPx * 2).coerceAtLeast(1f)
                    val glossHeight = btnH * 0.50f

                    val glossBrush = Brush.verticalGradient(
                        colors = GlossHighlightColors,
                        startY = insetPx + glossTopPx,
                        endY = insetPx + btnH * 0.52f
                    )
                    val glossOffset = Offset(insetPx + glossInsetPx, insetPx + glossTopPx)
                    val glossSize = Size(glossWidth, glossHeight)
                    val glossCornerRadius = CornerRadius(cornerRadiusPx * 0.70f, cornerRadiusPx * 0.70f)

                    val frameBrush = Brush.verticalGradient(
                        colors = if (activeFocus) HighlightBorderColors else IdleBorderColors,
                        startY = insetPx,
                        endY = insetPx + btnH
                    )

                    val focusGlowColor = if (variant == ArcadeButtonVariant.PRIMARY_GOLD) Color(0xAAFFE46B) else Color(0xAA3CEBFF)
                    val focusGlowStroke = Stroke(width = 4.5f.dp.toPx())
                    val frameStrokeWidth = if (activeFocus) 2.4f.dp.toPx() else 1.8f.dp.toPx()
                    val frameStroke = Stroke(width = frameStrokeWidth)

                    // This is the card position shifted 2.5dp down. Drawn before the face, it
                    // shows only as a lower rim.
                    val shadowOffset = Offset(insetPx, insetPx + 2.5f.dp.toPx())

                    // Draw order sets the stacking: glow, shadow, face, gloss, frame. The glow
                    // stroke is centred on the card edge, so the face hides its inner half and
                    // only about 2.25dp shows outside.
                    onDrawBehind {
                        if (activeFocus) {
                            drawRoundRect(
                                color = focusGlowColor,
                                topLeft = cardOffset,
                                size = cardSize,
                                cornerRadius = cardCornerRadius,
                                style = focusGlowStroke
                            )
                        }

                        drawRoundRect(
                            color = Color(0x70000000),
                            topLeft = shadowOffset,
                            size = cardSize,
                            cornerRadius = cardCornerRadius
                        )

                        drawRoundRect(
                            brush = faceBrush,
                            topLeft = cardOffset,
                            size = cardSize,
                            cornerRadius = cardCornerRadius
                        )

                        drawRoundRect(
                            brush = glossBrush,
                            topLeft = glossOffset,
                            size = glossSize,
                            cornerRadius = glossCornerRadius
                        )

                        drawRoundRect(
                            brush = frameBrush,
                            topLeft = cardOffset,
                            size = cardSize,
                            cornerRadius = cardCornerRadius,
                            style = frameStroke
                        )
                    }
                }
        )

        // Animated moving diagonal light streak (only on the primary gold variant when not a placeholder)
        if (sheenProgress != null) {
            // This one Path is kept across frames and reset before each rebuild, so no new Path is
            // made per animation frame.
            val sheenPath = remember { androidx.compose.ui.graphics.Path() }

            Canvas(modifier = Modifier.fillMaxSize()) {
                val progress = sheenProgress.value

                // The animation runs from -0.35 to 1.45, but the streak is drawn only between
                // -0.25 and 1.25. That leaves it hidden for 0.3 of the 1.8 span, about 433 ms of
                // each 2600 ms cycle, which gives a pause between passes.
                if (progress in -0.25f..1.25f) {
                    val insetPx = 4.dp.toPx()
                    val btnW = (size.width - insetPx * 2).coerceAtLeast(1f)
                    val btnH = (size.height - insetPx * 2).coerceAtLeast(1f)

                    // progress is a fraction of the card width, so 0 puts the streak's leading
                    // edge at the left inset and 1 puts it at the right edge.
                    val sheenX = insetPx + progress * btnW
                    val streakWidth = btnW * 0.18f
                    val streakHeight = btnH * 0.45f

                    sheenPath.reset()
                    sheenPath.moveTo(
                        x = (sheenX - streakWidth).coerceIn(insetPx, insetPx + btnW),
                        y = insetPx
                    )
                    sheenPath.lineTo(
                        x = sheenX.coerceIn(insetPx, insetPx + btnW),
                        y = insetPx
                    )
                    // The bottom edge is shifted left by streakHeight, which slants the
                    // parallelogram. With btnW=200, btnH=60 and progress 0.5, sheenX is inset+100,
                    // the top spans inset+64..inset+100 and the bottom spans inset+37..inset+73.
                    // Every x is clamped to the card, so the shape narrows and can collapse at
                    // either end.
                    sheenPath.lineTo(
                        x = (sheenX - streakHeight).coerceIn(insetPx, insetPx + btnW),
                        y = insetPx + btnH
                    )
                    sheenPath.lineTo(
                        x = (sheenX - streakWidth - streakHeight).coerceIn(insetPx, insetPx + btnW),
                        y = insetPx + btnH
                    )
                    sheenPath.close()

                    // The gradient spans from the bottom-left corner to the top-right leading x,
                    // so SheenGradientColors covers the full slanted width.
                    drawPath(
                        path = sheenPath,
                        brush = Brush.horizontalGradient(
                            colors = SheenGradientColors,
                            startX = sheenX - streakWidth - streakHeight,
                            endX = sheenX
                        )
                    )
                }
            }
        }

        val textColor = if (variant == ArcadeButtonVariant.SILVER_UTILITY) Color(0xFF0A1B42) else Color(0xFFFFFFFF)
        val subtextColor = if (variant == ArcadeButtonVariant.SILVER_UTILITY) Color(0xFF173D8C) else Color(0xFFE6F4FF)

        val primaryFontSize = when (variant) {
            ArcadeButtonVariant.PRIMARY_GOLD -> 21.sp
            ArcadeButtonVariant.SILVER_UTILITY -> 14.sp
            ArcadeButtonVariant.SEGA_BLUE -> 16.sp
        }

        // SpaceBetween pins the primary label to the left and the secondary label to the right
        // within the 18dp padding.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = textPrimary,
                maxLines = 1,
                style = TextStyle(
                    color = textColor,
                    fontSize = primaryFontSize,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.6.sp,
                    shadow = Shadow(
                        color = if (variant == ArcadeButtonVariant.SILVER_UTILITY) Color(0x80FFFFFF) else Color(0xB8000000),
                        offset = Offset(0f, 2f),
                        blurRadius = if (variant == ArcadeButtonVariant.SILVER_UTILITY) 2f else 5f
                    )
                )
            )
            Text(
                text = textSecondary,
                maxLines = 1,
                style = TextStyle(
                    color = subtextColor,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp
                )
            )
        }
    }
}
