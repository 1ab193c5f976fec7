package com.obromex.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Y2K aesthetic palette ─────────────────────────────────────────────
private val NavyDeep = Color(0xFF050E24)
val CyanGlow = Color(0xFF3CEBFF)
val SegaBlueTop = Color(0xFF287AF0)

private val SegaBlueMid = Color(0xFF144CB8)

private val SegaBlueBot = Color(0xFF0A266A)

private val GoldTop = Color(0xFFFFD44F)

private val GoldMid = Color(0xFFFF9B14)

private val GoldBot = Color(0xFFD94F00)

private val SilverTop = Color(0xFFF5F9FF)

private val SilverMid = Color(0xFFBDD0EA)

private val SilverBot = Color(0xFF7B93B8)

private val GoldGradientColors = listOf(GoldTop, GoldMid, GoldBot)

private val SilverGradientColors = listOf(SilverTop, SilverMid, SilverBot)

private val SegaBlueGradientColors = listOf(SegaBlueTop, SegaBlueMid, SegaBlueBot)

/**
 * Colors are 0xAARRGGBB, so the gloss fades from about 61% white (0x9C = 156/255) to about 7%
 * (0x12 = 18/255).
 */
private val GlossHighlightColors = listOf(
    Color(0x9CFFFFFF), Color(0x12FFFFFF)
)

private val HighlightBorderColors = listOf(
    Color.White, CyanGlow, Color(0xFFE0F7FF)
)

private val IdleBorderColors = listOf(
    Color(0xFFF2F7FF), Color(0xFF8FB4E6), Color(0xFFD0E3FC)
)

private val SheenGradientColors = listOf(
    Color.Transparent,
    Color(0x6EFFFFFF),
    Color.Transparent
)

private val ScrimGradientColors = listOf(
    Color(0x6A051028),
    Color(0x9906122E),
    Color(0xD2040D24)
)

private val VignetteGradientColors = listOf(
    Color.Transparent,
    Color(0x55020714),
    Color(0xBD010510)
)

/**
 * The last stop has alpha 00, so the glow fades to fully transparent at its outer edge.
 */
private val LogoGlowColors = listOf(
    Color(0x802AD8FF),
    Color(0x421464E8),
    Color(0x00071840)
)

// ── Constants for settings options panels ─────────────────────────────
val OffscreenRtOptions = listOf(
    false to ("FULL RES (1.0x)" to "Original offscreen RTTs"),
    true to ("HALF RES (FAST)" to "4x faster 2D/offscreen GPU")
)

val FrameSkipOptions = listOf(
    false to ("OFF (60 FPS)" to "Render every frame"),
    true to ("ON (30 FPS)" to "Full speed, RTT-safe skip")
)

/**
 * The true entry comes first here, unlike the two lists above, so the enabled choice is the first
 * one offered.
 */
val SafeTextureResolveOptions = listOf(
    true to ("ON (FIX GLITCHES)" to "Standard CPU-safe texture resolve"),
    false to ("OFF (FAST DIRECT)" to "Direct GPU RT-to-texture copy")
)

val SkipIntroOptions = listOf(
    true to ("ON (FAST BOOT)" to "Skip SEGA / CRI logos"),
    false to ("OFF (ORIGINAL)" to "Show boot splash logos")
)

val ChipShape = RoundedCornerShape(8.dp)

private val TabShape = RoundedCornerShape(8.dp)

// Selected/Unselected style colors for chips
private val ChipSelectedBg = Color(0xFF1966E0)

val ChipUnselectedBg = Color(0x660B1E4A)

private val ChipSelectedText = Color.White

val ChipUnselectedText = Color(0xFFB0C8EA)

private val ChipSelectedSubText = Color(0xFFD6F5FF)

val ChipUnselectedSubText = Color(0xFF85A5CE)

/**
 * Reuses CyanGlow, so the selected chips and the modal border share one accent color.
 */
private val ChipSelectedBorder = CyanGlow

val ChipUnselectedBorder = Color(0x777EA6DA)

/**
 * An alpha of 0.72 leaves about 28% of the content behind the modal showing through.
 */
private val ModalScrimColor = Color.Black.copy(alpha = 0.72f)

private val ModalBorderColors = listOf(Color(0xFFD9EBFF), ChipSelectedBorder, Color(0xFF7FA6D6), Color(0xFFE5F2FF))

private val ModalBgColors = listOf(Color(0xF00C2252), Color(0xF0061230), Color(0xF5040C20))

private val ModalHighlightColors = listOf(Color(0x2EFFFFFF), Color(0x04FFFFFF))
