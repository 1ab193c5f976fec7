/*
 * Paints the on-screen touch controls onto a Canvas: a thumbstick with a movable nub, and themed
 * buttons. Construction preloads optional per-control drawables from app resources. drawButton
 * draws such a drawable when one exists for the control id, and otherwise builds the button from
 * layered shapes: glow, drop shadow, gradient body, gloss, rim and text labels. Both draw methods
 * turn a 0..1 alpha into 0..255, scale the alpha of each color they use through withAlpha, and
 * return at once when that alpha rounds to zero. The Paint, RectF and Rect fields are shared
 * scratch state that every call rewrites, and each gradient shader is set back to null after its
 * shape is drawn.
 */
package com.obromex.app.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.roundToInt

class ControlIconRenderer(context: Context) {
    /**
     * Colors and labels for one control: top and bottom feed the body gradient, rim is the
     * unpressed outline, glow is the pressed halo, and overrideDrawableName is the drawable
     * resource name looked up in preloadOverrides.
     */
    private data class ButtonTheme(
        val label: String,
        val subLabel: String?,
        val topColor: Int,
        val bottomColor: Int,
        val rimColor: Int,
        val glowColor: Int,
        val overrideDrawableName: String,
    )

    /**
     * Keyed by control id as compared with TouchControlSpec.id; only ids in this map can receive a
     * drawable override, since preloadOverrides iterates this map alone. START and BACK share one
     * palette.
     */
    private val themes = mapOf(
        "btn_p" to ButtonTheme("P", "A", 0xFF2882FF.toInt(), 0xFF0A2E80.toInt(), 0xFFB8E2FF.toInt(), 0xFF3CEBFF.toInt(), "touch_btn_p"),
        "btn_k" to ButtonTheme("K", "B", 0xFF25C86A.toInt(), 0xFF0B5C30.toInt(), 0xFFBDF7D4.toInt(), 0xFF56FF9F.toInt(), "touch_btn_k"),
        "btn_b" to ButtonTheme("B", "X", 0xFFFF4D5A.toInt(), 0xFF8C1420.toInt(), 0xFFFFCBD0.toInt(), 0xFFFF7A85.toInt(), "touch_btn_b"),
        "btn_pk" to ButtonTheme("P+K", null, 0xFF23B8FF.toInt(), 0xFF0D448F.toInt(), 0xFFB4F0FF.toInt(), 0xFF3CEBFF.toInt(), "touch_btn_pk"),
        "btn_pb" to ButtonTheme("P+B", null, 0xFFD24DFF.toInt(), 0xFF6B129E.toInt(), 0xFFF4C4FF.toInt(), 0xFFE575FF.toInt(), "touch_btn_pb"),
        "btn_kb" to ButtonTheme("K+B", null, 0xFF20D8C8.toInt(), 0xFF0A6B6E.toInt(), 0xFFB8FFF6.toInt(), 0xFF56FFE8.toInt(), "touch_btn_kb"),
        "btn_pkb" to ButtonTheme("P+K+B", null, 0xFFFFAF29.toInt(), 0xFFB84300.toInt(), 0xFFFFE5AF.toInt(), 0xFFFFCE54.toInt(), "touch_btn_pkb"),
        "btn_start" to ButtonTheme("START", null, 0xFF244385.toInt(), 0xFF0B183A.toInt(), 0xFFC7DAF7.toInt(), 0xFF5CC8FF.toInt(), "touch_btn_start"),
        "btn_back" to ButtonTheme("BACK", null, 0xFF244385.toInt(), 0xFF0B183A.toInt(), 0xFFC7DAF7.toInt(), 0xFF5CC8FF.toInt(), "touch_btn_back"),
    )

    /**
     * Filled only by preloadOverrides; a control id present here makes drawButton skip its own
     * shape and label drawing.
     */
    private val pngOverrides = mutableMapOf<String, Drawable>()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The shadow layer gives main labels a soft drop shadow offset 2 px down; sub-labels use a
     * separate paint without one.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f, 0f, 2f, 0xB0000000.toInt())
    }
    private val subTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    /**
     * Scratch rectangles reused by every draw call, so their contents are only meaningful within
     * one call.
     */
    private val workRect = RectF()
    private val glossRect = RectF()
    private val drawableBounds = Rect()

    init {
        preloadOverrides(context)
    }

    /**
     * Can be called again to reload; clearing first drops overrides whose resource is no longer
     * found. getIdentifier returns 0 for a missing name, and such controls keep the drawn look.
     */
    fun preloadOverrides(context: Context) {
        pngOverrides.clear()
        val resources = context.resources
        val packageName = context.packageName
        themes.forEach { (controlId, theme) ->
            val drawableId = resources.getIdentifier(theme.overrideDrawableName, "drawable", packageName)
            if (drawableId == 0) {
                return@forEach
            }
            // mutate gives this instance its own state, so the alpha set in drawButton does not
            // carry over to other uses of the same resource.
            val drawable = ContextCompat.getDrawable(context, drawableId)?.mutate() ?: return@forEach
            pngOverrides[controlId] = drawable
        }
    }

    /**
     * nubOffsetX and nubOffsetY are added to the centre as given, with no clamping here, and alpha
     * is expected in 0..1.
     */
    fun drawThumbstick(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        baseRadius: Float,
        nubOffsetX: Float,
        nubOffsetY: Float,
        active: Boolean,
        alpha: Float,
    ) {
        val a = alpha.toAlpha()
        if (a <= 0) {
            return
        }

        // The halo is drawn first and 3% outside the base radius, so the base then covers its
        // inner part.
        if (active) {
            glowPaint.style = Paint.Style.STROKE
            glowPaint.strokeWidth = max(4f, baseRadius * 0.09f)
            glowPaint.color = withAlpha(0xFF3CEBFF.toInt(), (a * 0.55f).roundToInt())
            canvas.drawCircle(cx, cy, baseRadius * 1.03f, glowPaint)
        }

        fillPaint.style = Paint.Style.FILL
        // The gradient centre sits 15% of the radius above the middle, lighting the upper part of
        // the base.
        fillPaint.shader = RadialGradient(
            cx,
            cy - baseRadius * 0.15f,
            baseRadius,
            intArrayOf(
                withAlpha(0xCC112A5C.toInt(), a),
                withAlpha(0xAA07132E.toInt(), a),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, baseRadius, fillPaint)
        fillPaint.shader = null

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = max(2.5f, baseRadius * 0.045f)
        strokePaint.color = withAlpha(if (active) 0xFF7BEFFF.toInt() else 0xFFC5DCFA.toInt(), a)
        canvas.drawCircle(cx, cy, baseRadius, strokePaint)

        // The inner ring and the eight ticks below share this width and translucent color, so the
        // ticks must come after these two settings.
        strokePaint.strokeWidth = max(1.5f, baseRadius * 0.02f)
        strokePaint.color = withAlpha(0x663CEBFF, a)
        canvas.drawCircle(cx, cy, baseRadius * 0.68f, strokePaint)

        // One tick every 45 degrees starting at angle 0, each running from 80% to 92% of the base
        // radius; for baseRadius 100 the first spans x = cx+80 to cx+92 on the horizontal centre
        // line.
        repeat(8) { index ->
            val angle = index * (Math.PI / 4.0)
            val cosA = kotlin.math.cos(angle).toFloat()
            val sinA = kotlin.math.sin(angle).toFloat()
            val x1 = cx + cosA * baseRadius * 0.80f
            val y1 = cy + sinA * baseRadius * 0.80f
            val x2 = cx + cosA * baseRadius * 0.92f
            val y2 = cy + sinA * baseRadius * 0.92f
            canvas.drawLine(x1, y1, x2, y2, strokePaint)
        }

        val nubX = cx + nubOffsetX
        val nubY = cy + nubOffsetY
        // For baseRadius 100 the nub radius is 42.
        val nubRadius = baseRadius * 0.42f

        // While active, a line ties the centre to the nub before the nub is painted, so the nub
        // hides the line's far end.
        if (active) {
            strokePaint.strokeWidth = max(2f, baseRadius * 0.03f)
            strokePaint.color = withAlpha(0xAA3CEBFF.toInt(), a)
            canvas.drawLine(cx, cy, nubX, nubY, strokePaint)
        }

        glowPaint.style = Paint.Style.FILL
        // Clearing the shader matters because glowPaint is shared; a leftover shader would replace
        // the flat shadow color.
        glowPaint.shader = null
        glowPaint.color = withAlpha(0x88000000.toInt(), a)
        // Dark shadow disc shifted down by 12% of the nub radius and drawn 4% wider than the nub.
        canvas.drawCircle(nubX, nubY + nubRadius * 0.12f, nubRadius * 1.04f, glowPaint)

        fillPaint.shader = LinearGradient(
            nubX,
            nubY - nubRadius,
            nubX,
            nubY + nubRadius,
            intArrayOf(
                withAlpha(if (active) 0xFF66D9FF.toInt() else 0xFF3E8CFF.toInt(), a),
                withAlpha(if (active) 0xFF1766D8.toInt() else 0xFF0E327A.toInt(), a),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(nubX, nubY, nubRadius, fillPaint)
        fillPaint.shader = null

        // Gloss oval over the upper part of the nub, from 86% of the radius above its centre to
        // just below it, fading from bright to almost clear.
        glossRect.set(nubX - nubRadius * 0.72f, nubY - nubRadius * 0.86f, nubX + nubRadius * 0.72f, nubY + nubRadius * 0.05f)
        highlightPaint.shader = LinearGradient(
            0f,
            glossRect.top,
            0f,
            glossRect.bottom,
            withAlpha(0x99FFFFFF.toInt(), a),
            withAlpha(0x0DFFFFFF, a),
            Shader.TileMode.CLAMP,
        )
        canvas.drawOval(glossRect, highlightPaint)
        highlightPaint.shader = null

        // The rim goes last so it outlines the nub over the gradient and gloss.
        strokePaint.strokeWidth = max(2f, nubRadius * 0.09f)
        strokePaint.color = withAlpha(0xFFEAF5FF.toInt(), a)
        canvas.drawCircle(nubX, nubY, nubRadius, strokePaint)
    }

    /**
     * halfW and halfH are half the unscaled size; effectiveAlpha is expected in 0..1.
     */
    fun drawButton(
        canvas: Canvas,
        spec: TouchControlSpec,
        cx: Float,
        cy: Float,
        halfW: Float,
        halfH: Float,
        pressed: Boolean,
        effectiveAlpha: Float,
    ) {
        val a = effectiveAlpha.toAlpha()
        if (a <= 0) {
            return
        }

        // A pressed button shrinks to 93% around its centre: halfW 60 becomes 55.8.
        val scale = if (pressed) 0.93f else 1f
        val drawHalfW = halfW * scale
        val drawHalfH = halfH * scale
        workRect.set(cx - drawHalfW, cy - drawHalfH, cx + drawHalfW, cy + drawHalfH)
        val isCircle = spec.shape == TouchControlSpec.SHAPE_CIRCLE
        // Circles use the full half-height as corner radius, giving round ends, or a true circle
        // when halfW equals halfH; other shapes use 56% of it.
        val cornerRadius = if (isCircle) drawHalfH else drawHalfH * 0.56f

        // Ids missing from themes get a generic palette with the upper-cased id as label; their
        // drawable name is never looked up, so these controls are always drawn with shapes.
        val theme = themes[spec.id] ?: ButtonTheme(
            spec.id.uppercase(),
            null,
            0xFF2876E8.toInt(),
            0xFF0B2C78.toInt(),
            0xFFC5DCFA.toInt(),
            0xFF3CEBFF.toInt(),
            "touch_${spec.id}",
        )

        // When a drawable exists it replaces all shape and label drawing; only the pressed halo is
        // added behind it, and the pressed shrink still applies through workRect.
        val overrideDrawable = pngOverrides[spec.id]
        if (overrideDrawable != null) {
            if (pressed) {
                glowPaint.style = Paint.Style.STROKE
                glowPaint.strokeWidth = max(4f, drawHalfH * 0.14f)
                glowPaint.color = withAlpha(theme.glowColor, (a * 0.75f).roundToInt())
                canvas.drawRoundRect(workRect, cornerRadius, cornerRadius, glowPaint)
            }
            // Drawable bounds are integers, so the float rectangle is rounded to whole pixels.
            drawableBounds.set(
                workRect.left.roundToInt(),
                workRect.top.roundToInt(),
                workRect.right.roundToInt(),
                workRect.bottom.roundToInt(),
            )
            overrideDrawable.bounds = drawableBounds
            overrideDrawable.alpha = a
            overrideDrawable.draw(canvas)
            return
        }

        if (pressed) {
            glowPaint.style = Paint.Style.STROKE
            glowPaint.strokeWidth = max(5f, drawHalfH * 0.16f)
            glowPaint.color = withAlpha(theme.glowColor, (a * 0.72f).roundToInt())
            canvas.drawRoundRect(workRect, cornerRadius, cornerRadius, glowPaint)
        }

        // Drop shadow: the body shape painted dark and moved down by at least 2 px; save and
        // restore keep the shift from reaching later layers.
        glowPaint.style = Paint.Style.FILL
        glowPaint.color = withAlpha(0x70000000.toInt(), a)
        canvas.save()
        canvas.translate(0f, max(2f, drawHalfH * 0.08f))
        canvas.drawRoundRect(workRect, cornerRadius, cornerRadius, glowPaint)
        canvas.restore()

        fillPaint.style = Paint.Style.FILL
        fillPaint.shader = LinearGradient(
            0f,
            workRect.top,
            0f,
            workRect.bottom,
            intArrayOf(
                withAlpha(theme.topColor, a),
                withAlpha(theme.bottomColor, a),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(workRect, cornerRadius, cornerRadius, fillPaint)
        fillPaint.shader = null

        // Gloss strip inset 14% of the half-width from each side, from 10% of the half-height
        // below the top to just past the centre line.
        glossRect.set(
            workRect.left + drawHalfW * 0.14f,
            workRect.top + drawHalfH * 0.10f,
            workRect.right - drawHalfW * 0.14f,
            cy + drawHalfH * 0.02f,
        )
        highlightPaint.shader = LinearGradient(
            0f,
            glossRect.top,
            0f,
            glossRect.bottom,
            withAlpha(if (pressed) 0xBBFFFFFF.toInt() else 0x8CFFFFFF.toInt(), a),
            withAlpha(0x0CFFFFFF, a),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(glossRect, cornerRadius * 0.75f, cornerRadius * 0.75f, highlightPaint)
        highlightPaint.shader = null

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = max(2.2f, drawHalfH * 0.075f)
        // Pressed buttons get a white rim instead of the theme rim.
        strokePaint.color = withAlpha(if (pressed) 0xFFFFFFFF.toInt() else theme.rimColor, a)
        canvas.drawRoundRect(workRect, cornerRadius, cornerRadius, strokePaint)

        // A missing or empty sub-label lets circular buttons use larger text and keeps the main
        // label vertically centred.
        val compactLabel = theme.subLabel.isNullOrEmpty()
        val textScale = if (isCircle) {
            if (compactLabel) 0.88f else 0.78f
        } else {
            // Rectangular buttons shrink long labels: START and P+K+B, at five characters, use
            // 0.54, while BACK uses 0.62.
            if (theme.label.length >= 5) 0.54f else 0.62f
        }
        textPaint.textSize = drawHalfH * textScale
        textPaint.color = withAlpha(0xFFFFFFFF.toInt(), a)
        val metrics = textPaint.fontMetrics
        // Ascent is negative, so this baseline puts the middle of the glyph box on cy.
        val textBaseline = cy - (metrics.ascent + metrics.descent) * 0.5f
        // With a sub-label the main label moves up by 12% of the half-height: for a circle with
        // drawHalfH 50 it sits 6 px higher, at text size 39.
        val labelY = if (compactLabel) textBaseline else cy - drawHalfH * 0.12f + (textBaseline - cy)
        canvas.drawText(theme.label, cx, labelY, textPaint)

        if (!theme.subLabel.isNullOrEmpty()) {
            subTextPaint.textSize = drawHalfH * 0.34f
            subTextPaint.color = withAlpha(0xFFDCEFFF.toInt(), (a * 0.88f).roundToInt())
            // The sub-label baseline sits 56% of the half-height below centre, with text at 34% of
            // the half-height and 88% of the button alpha.
            canvas.drawText(theme.subLabel, cx, cy + drawHalfH * 0.56f, subTextPaint)
        }
    }

    /**
     * Maps 0..1 to 0..255 with rounding and clamping: 0.5 gives 128, and 1.3 gives 255.
     */
    private fun Float.toAlpha(): Int = (this * 255f).roundToInt().coerceIn(0, 255)

    // Scales the color's own alpha channel by the given alpha (0..255).
    private fun withAlpha(color: Int, alpha: Int): Int {
        val baseAlpha = (color ushr 24) and 0xFF
        // Integer math truncates: base alpha 204 with alpha 128 gives 26112 / 255 = 102.
        val finalAlpha = baseAlpha * alpha / 255
        return (finalAlpha shl 24) or (color and 0x00FFFFFF)
    }
}
