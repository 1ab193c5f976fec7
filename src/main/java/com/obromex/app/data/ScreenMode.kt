/*
 * Three presentation modes, each with a stored key, picker label and subtitle.
 */
package com.obromex.app.data

/**
 * Presentation mode of the game image on the display.
 */
enum class ScreenMode(val key: String, val label: String, val subtitle: String) {
    ORIGINAL("original", "4:3 ORIGINAL", "Original 4:3 + borders"),
    WIDE_16_9("wide16_9", "16:9 FIT", "16:9 widescreen, no stretch"),
    FULLSCREEN("fullscreen", "FULLSCREEN STRETCH", "Fill display edge-to-edge");

    companion object {
        /**
         * Unknown or null keys give null, so callers choose the fallback.
         */
        fun fromKey(key: String?): ScreenMode? = entries.firstOrNull { it.key == key }
    }
}
