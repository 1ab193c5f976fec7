package com.obromex.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Holds the colours, brushes and strokes for one glow draw. All are fixed at construction, so a
 * theme colour change shows only once a new instance is built.
 */
internal class Y2kLauncherScreenLambda6(
    private val `$symbolsReady`: Boolean,
    private val `$y2kBorderEdge`: Color,
    private val `$y2kBorder`: Color,
    private val `$y2kThemeAccentMid`: Color,
    private val `$y2kThemeAccentBright`: Color,
    private val `$y2kOuterStroke`: Stroke,
    private val `$y2kInnerLine`: Color,
    private val `$y2kLightRimBrush`: Brush,
    private val `$y2kDarkRimBrush`: Brush,
    private val `$y2kLowerGlowColor`: Color,
    private val `$y2kNutBrush`: Color,
    private val `$y2kNutRim`: Color,
    private val `$y2kBottomBarBrush`: Brush,
    private val `$y2kOuterStroke2`: Stroke
) : (DrawScope) -> Unit {
    /**
     * Arguments reach y2kLauncherScreenDrawGlow in captured order, with the DrawScope last.
     */
    override fun invoke(`$this$drawWithCache`: DrawScope) {
        y2kLauncherScreenDrawGlow(
            `$symbolsReady`,
            `$y2kBorderEdge`,
            `$y2kBorder`,
            `$y2kThemeAccentMid`,
            `$y2kThemeAccentBright`,
            `$y2kOuterStroke`,
            `$y2kInnerLine`,
            `$y2kLightRimBrush`,
            `$y2kDarkRimBrush`,
            `$y2kLowerGlowColor`,
            `$y2kNutBrush`,
            `$y2kNutRim`,
            `$y2kBottomBarBrush`,
            `$y2kOuterStroke2`,
            `$this$drawWithCache`
        )
    }
}
