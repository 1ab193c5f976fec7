package com.obromex.app.data

/**
 * MSAA picker. GAME_DEFAULT keeps the game's own MSAA setting, OFF_1X forces
 * a single sample.
 */
enum class MsaaMode(
    val key: String,
    val label: String,
    val subtitle: String,
    val force1x: Boolean
) {
    GAME_DEFAULT("game", "EXPERIMENTAL (2x/4x MSAA)", "May freeze textures or fail on low-end GPUs", false),
    OFF_1X("1x", "1x OFF (FAST)", "Recommended for animated stages", true);

    companion object {
        /**
         * Null or unknown keys return null, unlike RenderResolution, which falls back to a
         * default.
         */
        fun fromKey(key: String?): MsaaMode? = entries.firstOrNull { it.key == key }
    }
}
