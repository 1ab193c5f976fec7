/*
 * Kotlin entry points to a native virtual gamepad: integer ids for buttons, axes and hat
 * directions, external functions implemented in native code, and safe wrappers that call them.
 * Each wrapper catches UnsatisfiedLinkError, so when the native function cannot be linked the
 * setters do nothing and the two queries return false.
 */
package com.obromex.app.input

object NativeTouchGamepad {
    /**
     * Button ids are passed unchanged to nativeSetButton; the numbering jumps from 6 to 11.
     */
    const val BUTTON_SOUTH = 0
    const val BUTTON_EAST = 1
    const val BUTTON_WEST = 2
    const val BUTTON_NORTH = 3
    const val BUTTON_BACK = 4
    const val BUTTON_GUIDE = 5
    const val BUTTON_START = 6
    const val BUTTON_DPAD_UP = 11
    const val BUTTON_DPAD_DOWN = 12
    const val BUTTON_DPAD_LEFT = 13
    const val BUTTON_DPAD_RIGHT = 14

    const val AXIS_LEFTX = 0
    const val AXIS_LEFTY = 1
    const val AXIS_RIGHTX = 2
    const val AXIS_RIGHTY = 3
    const val AXIS_LEFT_TRIGGER = 4
    const val AXIS_RIGHT_TRIGGER = 5

    /**
     * Each direction is a distinct single bit, and centered is zero.
     */
    const val HAT_CENTERED = 0x00
    const val HAT_LEFT = 0x08
    const val HAT_RIGHT = 0x02
    const val HAT_UP = 0x01
    const val HAT_DOWN = 0x04

    /**
     * A false result covers both a native false and the native function being unavailable, so
     * callers cannot tell these apart.
     */
    fun safeEnsureAttached(): Boolean = try {
        nativeEnsureAttached()
    } catch (_: UnsatisfiedLinkError) {
        false
    }

    fun safeDetach() {
        try {
            nativeDetach()
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    /**
     * value is a signed 16-bit Short, which limits axis values to -32768..32767.
     */
    fun safeSetAxis(axis: Int, value: Short) {
        try {
            nativeSetAxis(axis, value)
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    fun safeSetButton(button: Int, down: Boolean) {
        try {
            nativeSetButton(button, down)
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    fun safeSetHat(hat: Int) {
        try {
            nativeSetHat(hat)
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    fun safeResetState() {
        try {
            nativeResetState()
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    fun safeHasHardwareGamepad(): Boolean = try {
        nativeHasHardwareGamepad()
    } catch (_: UnsatisfiedLinkError) {
        false
    }

    /**
     * JvmStatic exposes these as static methods of the object's class, so the native side binds
     * them as static functions; calling one with no native implementation available throws
     * UnsatisfiedLinkError.
     */
    @JvmStatic
    external fun nativeEnsureAttached(): Boolean

    @JvmStatic
    external fun nativeDetach()

    @JvmStatic
    external fun nativeSetAxis(axis: Int, value: Short)

    @JvmStatic
    external fun nativeSetButton(button: Int, down: Boolean)

    @JvmStatic
    external fun nativeSetHat(hat: Int)

    @JvmStatic
    external fun nativeResetState()

    @JvmStatic
    external fun nativeHasHardwareGamepad(): Boolean
}
