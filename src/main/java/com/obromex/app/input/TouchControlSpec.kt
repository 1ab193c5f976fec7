/*
 * Holds one on-screen touch control's centre position, size, opacity, visibility and shape, and
 * converts it to and from a JSONObject. The init block clamps the numeric fields when an instance
 * is constructed. fromJson fills absent keys with defaults and goes through the same constructor,
 * so loaded values are clamped too.
 */
package com.obromex.app.input

import org.json.JSONObject

/** 单个虚拟触屏控件的布局配置（归一化坐标 + 外观）。 */
data class TouchControlSpec(
    val id: String,
    /** 中心 X，0~1 相对 HUD 画布宽度。 */
    var normX: Float,
    /** 中心 Y，0~1 相对 HUD 画布高度。 */
    var normY: Float,
    /** 整体缩放，1 为默认尺寸。 */
    var scale: Float = 1f,
    /** 不透明度 0.15~1。 */
    var opacity: Float = 1f,
    var visible: Boolean = true,
    var shape: String = SHAPE_CIRCLE,
) {
    /**
     * Clamping happens only here at construction, so later assignments to the var fields are not
     * limited; for example, normX 1.2 becomes 0.97 and scale 0.1 becomes 0.5.
     */
    init {
        normX = clamp(normX, 0.03f, 0.97f)
        normY = clamp(normY, 0.04f, 0.96f)
        scale = clamp(scale, 0.5f, 2f)
        opacity = clamp(opacity, 0.15f, 1f)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("normX", normX.toDouble())
        put("normY", normY.toDouble())
        put("scale", scale.toDouble())
        put("opacity", opacity.toDouble())
        put("visible", visible)
        put("shape", shape)
    }

    companion object {
        const val SHAPE_CIRCLE = "circle"
        const val SHAPE_PILL = "pill"
        const val SHAPE_STICK = "stick"

        fun fromJson(obj: JSONObject): TouchControlSpec {
            // getString throws when "id" is absent; every other key falls back to a default, with
            // position defaulting to the canvas centre (0.5, 0.5).
            val id = obj.getString("id")
            return TouchControlSpec(
                id = id,
                normX = obj.optDouble("normX", 0.5).toFloat(),
                normY = obj.optDouble("normY", 0.5).toFloat(),
                scale = obj.optDouble("scale", 1.0).toFloat(),
                opacity = obj.optDouble("opacity", 1.0).toFloat(),
                visible = obj.optBoolean("visible", true),
                shape = obj.optString("shape", SHAPE_CIRCLE),
            )
        }

        /**
         * coerceIn would pass NaN through unchanged, because both comparisons are false, so NaN is
         * mapped to the lower bound explicitly.
         */
        fun clamp(v: Float, min: Float, max: Float): Float =
            if (v.isNaN()) min else v.coerceIn(min, max)
    }
}
