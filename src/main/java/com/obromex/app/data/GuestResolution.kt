package com.obromex.app.data

/**
 * Game-side render resolution picker. The picker exposes three explicit
 * choices: 1080p Ultra, 720p Balanced and 480p Fast. Older stored scale
 * values (1.0/0.6667/0.66/0.5) are still recognized.
 */
enum class GuestResolution(
    val key: String,
    val label: String,
    val subtitle: String,
    val width: Int,
    val height: Int
) {
    RES_480P(
        "480p", "480p FAST",
        "800×480 (1–2 Bands)",
        800, 480
    ),
    RES_720P(
        "720p", "720p BALANCED",
        "1280×720 (1–3 Bands)",
        1280, 720
    ),
    RES_1080P(
        "1080p", "1080p ULTRA",
        "1920×1080 (2–7 Bands)",
        1920, 1080
    );

    companion object {
        /**
         * Null or unknown keys return null. Legacy "1.0" maps to 720p, not 1080p, and both "0.66"
         * and "0.6667" map to 480p.
         */
        fun fromKey(key: String?): GuestResolution? {
            val mapped = when (key) {
                // Recognize legacy stored values from earlier builds.
                "0.5" -> "480p"
                "0.66", "0.6667" -> "480p"
                "1.0" -> "720p"
                else -> key
            }
            // Matching is exact and case-sensitive. Keys that are not legacy values pass through
            // unchanged.
            return entries.firstOrNull { it.key == mapped }
        }
    }
}
