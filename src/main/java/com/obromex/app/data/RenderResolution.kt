package com.obromex.app.data

/**
 * Surface-side render resolution picker.
 *
 *   PERF_720P        -- 1280x720 surface (default, also used for unknown keys).
 *   NATIVE           -- Full display resolution.
 */
enum class RenderResolution(val key: String, val label: String, val subtitle: String) {
    PERF_720P("720p", "720p SURFACE", "1280×720 (Default)"),
    NATIVE("native", "NATIVE SURFACE", "Full display resolution");

    companion object {
        /**
         * Null or unrecognized keys fall back to PERF_720P, so this never returns null.
         */
        fun fromKey(key: String?): RenderResolution = entries.firstOrNull { it.key == key } ?: PERF_720P
    }
}
