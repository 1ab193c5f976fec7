/*
 * Three touch-control choices keyed by stored string; fromKey maps null or unrecognized keys to
 * AUTO.
 */
package com.obromex.app.data

enum class TouchControlMode(val key: String, val label: String) {
    AUTO("auto", "AUTO"),
    ALWAYS_ON("show", "ALWAYS ON"),
    HIDDEN("hide", "HIDDEN");

    companion object {
        fun fromKey(key: String?): TouchControlMode = entries.firstOrNull { it.key == key } ?: AUTO
    }
}
