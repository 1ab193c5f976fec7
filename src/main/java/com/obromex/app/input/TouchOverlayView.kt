/*
 * Draws the touch layout and turns touches on it into virtual gamepad state. Each finger that goes
 * down is hit-tested with controlAt: a stick claims stickPointerId if it is free, and a button
 * records its pointer id against the control id in heldButtons. updateButtons derives the wanted
 * gamepad buttons from heldButtons and compares them with buttonsDown, so only changes are sent.
 * moveStick and sendStick turn the stick finger's offset into two axes and a hat. Nothing reaches
 * NativeTouchGamepad unless nativeDispatchEnabled is true, and clearGameplayInput drops all held
 * state.
 */
package com.obromex.app.input

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.obromex.app.data.AppSettings
import com.obromex.app.data.TouchControlMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The game's touch controls: draws the saved layout with ControlIconRenderer and turns the
 * fingers on it into NativeTouchGamepad buttons, axes and hat. Every pointer is tracked by id.
 */
class TouchOverlayView(context: Context) : View(context) {
    /** Input reaches NativeTouchGamepad only while this is true; the layout editor leaves it off. */
    var nativeDispatchEnabled = false

    /**
     * Loaded once at construction and replaced whole by reloadLayout. The setter is private, but
     * the list is mutable, so callers such as the layout editor replace entries in place and must
     * call invalidate themselves.
     */
    var controls: MutableList<TouchControlSpec> = TouchLayoutManager.load(context)
        private set

    private val renderer = ControlIconRenderer(context)
    private var globalOpacity = AppSettings.DEFAULT_OPACITY
    private var globalScale = AppSettings.DEFAULT_SCALE
    private var touchMode = TouchControlMode.AUTO
    private var hardwareGamepadConnected = false

    /** Pointer id to the id of the button control it holds. */
    private val heldButtons = HashMap<Int, String>()
    /**
     * Gamepad button codes currently reported as pressed. updateButtons compares them with the
     * wanted set so each press and release is sent once, and clearGameplayInput uses them to
     * release what is down.
     */
    private val buttonsDown = HashSet<Int>()
    /**
     * Id of the single pointer driving the stick, or NO_POINTER. A second finger landing on the
     * stick is ignored while this is set.
     */
    private var stickPointerId = NO_POINTER
    /**
     * Nub offset from the stick centre in pixels, already clamped to stickRadius; onDraw draws it
     * and moveStick writes it.
     */
    private var nubOffsetX = 0f
    private var nubOffsetY = 0f

    fun applySettings(settings: AppSettings) {
        globalOpacity = settings.globalOpacity
        globalScale = settings.globalScale
        touchMode = settings.touchMode
        // Hiding the controls releases anything held, because onTouchEvent stops handling touches
        // once the controls are hidden and could not release them later.
        if (!isOverlayShowingControls()) clearGameplayInput()
        invalidate()
    }

    fun reloadLayout() {
        clearGameplayInput()
        // Held input is cleared before the swap because heldButtons refers to controls by id from
        // the old list.
        controls = TouchLayoutManager.load(context)
        invalidate()
    }

    fun setHardwareGamepadConnected(connected: Boolean, mode: TouchControlMode) {
        hardwareGamepadConnected = connected
        touchMode = mode
        if (!isOverlayShowingControls()) clearGameplayInput()
        invalidate()
    }

    /** HIDDEN never shows, ALWAYS_ON always does, AUTO shows unless a hardware pad is connected. */
    fun isOverlayShowingControls(): Boolean = when (touchMode) {
        TouchControlMode.HIDDEN -> false
        TouchControlMode.ALWAYS_ON -> true
        TouchControlMode.AUTO -> !hardwareGamepadConnected
    }

    /** Lets go of everything held: buttons up, axes at 0, hat centred. */
    fun clearGameplayInput() {
        heldButtons.clear()
        stickPointerId = NO_POINTER
        nubOffsetX = 0f
        nubOffsetY = 0f
        // With dispatch off, only local state is reset. buttonsDown is cleared either way, so
        // nothing counts as pressed afterwards.
        if (nativeDispatchEnabled) {
            buttonsDown.forEach { NativeTouchGamepad.safeSetButton(it, false) }
            NativeTouchGamepad.safeSetAxis(NativeTouchGamepad.AXIS_LEFTX, 0)
            NativeTouchGamepad.safeSetAxis(NativeTouchGamepad.AXIS_LEFTY, 0)
            NativeTouchGamepad.safeSetHat(NativeTouchGamepad.HAT_CENTERED)
        }
        buttonsDown.clear()
        invalidate()
    }

    /** The visible control under (x, y), in view pixels, or null. */
    fun controlAt(x: Float, y: Float): TouchControlSpec? = controls.lastOrNull { spec ->
        if (!spec.visible) return@lastOrNull false
        // Hit tests measure in pixels from the control's centre. Sticks use a circle of
        // stickRadius, pills an axis-aligned box of halfWidth by halfHeight, and other shapes a
        // circle of halfHeight. lastOrNull lets the last matching control win, which is also the
        // one onDraw paints on top.
        val dx = x - spec.normX * width
        val dy = y - spec.normY * height
        when (spec.shape) {
            TouchControlSpec.SHAPE_STICK -> hypot(dx, dy) <= stickRadius(spec)
            TouchControlSpec.SHAPE_PILL -> abs(dx) <= halfWidth(spec) && abs(dy) <= halfHeight(spec)
            else -> hypot(dx, dy) <= halfHeight(spec)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isOverlayShowingControls()) return
        // The set of control ids held by any finger; a control held by two fingers is still drawn
        // pressed only once.
        val held = heldButtons.values.toSet()
        controls.filter { it.visible }.forEach { spec ->
            val cx = spec.normX * width
            val cy = spec.normY * height
            val alpha = spec.opacity * globalOpacity
            if (spec.shape == TouchControlSpec.SHAPE_STICK) {
                val active = stickPointerId != NO_POINTER
                renderer.drawThumbstick(canvas, cx, cy, stickRadius(spec), nubOffsetX, nubOffsetY, active, alpha)
            } else {
                renderer.drawButton(canvas, spec, cx, cy, halfWidth(spec), halfHeight(spec), spec.id in held, alpha)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the controls are not showing, touches pass through to the surface below.
        if (!isOverlayShowingControls()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // actionIndex selects the pointer that just went down; the other pointers in the
                // event are left as they are.
                val index = event.actionIndex
                val pointerId = event.getPointerId(index)
                val spec = controlAt(event.getX(index), event.getY(index))
                // A finger on empty space is ignored, and so is a finger on a stick that another
                // pointer already owns.
                if (spec?.shape == TouchControlSpec.SHAPE_STICK) {
                    if (stickPointerId == NO_POINTER) {
                        stickPointerId = pointerId
                        moveStick(spec, event.getX(index), event.getY(index))
                    }
                } else if (spec != null) {
                    heldButtons[pointerId] = spec.id
                    updateButtons()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // On MOVE, only the stick finger is followed. findPointerIndex gives -1 when that
                // pointer is absent, including when stickPointerId is NO_POINTER. A button finger
                // that slides keeps the control it first touched.
                val index = event.findPointerIndex(stickPointerId)
                val stick = controls.firstOrNull { it.shape == TouchControlSpec.SHAPE_STICK }
                if (index >= 0 && stick != null) moveStick(stick, event.getX(index), event.getY(index))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val pointerId = event.getPointerId(event.actionIndex)
                // This also runs on ACTION_UP, which carries the last pointer's id. Releasing the
                // stick sends zero on both axes and a centred hat.
                if (pointerId == stickPointerId) {
                    stickPointerId = NO_POINTER
                    nubOffsetX = 0f
                    nubOffsetY = 0f
                    sendStick(0f, 0f)
                }
                // remove does nothing for the stick finger or a finger that missed every control.
                // updateButtons then releases only the buttons that no remaining finger still
                // wants.
                heldButtons.remove(pointerId)
                updateButtons()
            }
            MotionEvent.ACTION_CANCEL -> clearGameplayInput()
        }
        invalidate()
        return true
    }

    /** The nub follows the finger within the base radius. */
    private fun moveStick(stick: TouchControlSpec, x: Float, y: Float) {
        val radius = stickRadius(stick)
        var dx = x - stick.normX * width
        var dy = y - stick.normY * height
        val distance = hypot(dx, dy)
        // For example, with radius 50 and a finger 100 px right of centre, the distance is 100, so
        // dx scales to 50 and sendStick receives (1, 0). At distance 0 the branch is skipped, so
        // there is no division by zero here.
        if (distance > radius) {
            dx *= radius / distance
            dy *= radius / distance
        }
        nubOffsetX = dx
        nubOffsetY = dy
        sendStick(dx / radius, dy / radius)
    }

    /** Sends a deflection of -1..1 per axis as the left stick and as the 8-way hat. */
    private fun sendStick(nx: Float, ny: Float) {
        if (!nativeDispatchEnabled) return
        NativeTouchGamepad.safeSetAxis(NativeTouchGamepad.AXIS_LEFTX, toAxis(nx))
        NativeTouchGamepad.safeSetAxis(NativeTouchGamepad.AXIS_LEFTY, toAxis(ny))
        NativeTouchGamepad.safeSetHat(toHat(nx, ny))
    }

    /** Presses what the held controls ask for and releases what no finger holds any more. */
    private fun updateButtons() {
        // flatMap lets a combined control add several buttons, and toSet counts a button once even
        // if two fingers want it. For example, fingers on ID_BTN_P and ID_BTN_PK want SOUTH and
        // EAST; lifting the ID_BTN_P finger still leaves both wanted, so nothing is released.
        val wanted = heldButtons.values.flatMap { buttonsFor(it) }.toSet()
        if (nativeDispatchEnabled) {
            (buttonsDown - wanted).forEach { NativeTouchGamepad.safeSetButton(it, false) }
            (wanted - buttonsDown).forEach { NativeTouchGamepad.safeSetButton(it, true) }
        }
        buttonsDown.clear()
        buttonsDown.addAll(wanted)
    }

    /**
     * Base size in pixels: the smaller view side times the control's scale and the global scale.
     * For example, a 1920x1080 view with both scales at 1 gives 1080, so a stick radius of 183.6,
     * a round button half-size of 91.8, and a pill of 118.8 by 59.4 half-extents.
     */
    private fun unit(spec: TouchControlSpec): Float = min(width, height) * spec.scale * globalScale

    private fun stickRadius(spec: TouchControlSpec): Float = unit(spec) * 0.17f

    private fun halfWidth(spec: TouchControlSpec): Float =
        unit(spec) * if (spec.shape == TouchControlSpec.SHAPE_PILL) 0.11f else 0.085f

    private fun halfHeight(spec: TouchControlSpec): Float =
        unit(spec) * if (spec.shape == TouchControlSpec.SHAPE_PILL) 0.055f else 0.085f

    private companion object {
        const val NO_POINTER = -1
        /**
         * Minimum deflection, as a fraction of the stick radius, before the hat leaves centre. For
         * example, (0.2, 0.2) has length 0.28 and stays centred.
         */
        const val HAT_DEADZONE = 0.3f

        /**
         * Maps a control id to gamepad buttons: combined ids press several buttons at once, and
         * any unknown id presses nothing.
         */
        fun buttonsFor(controlId: String): List<Int> = when (controlId) {
            TouchLayoutManager.ID_BTN_P -> listOf(NativeTouchGamepad.BUTTON_SOUTH)
            TouchLayoutManager.ID_BTN_K -> listOf(NativeTouchGamepad.BUTTON_EAST)
            TouchLayoutManager.ID_BTN_B -> listOf(NativeTouchGamepad.BUTTON_WEST)
            TouchLayoutManager.ID_BTN_PK -> listOf(NativeTouchGamepad.BUTTON_SOUTH, NativeTouchGamepad.BUTTON_EAST)
            TouchLayoutManager.ID_BTN_PB -> listOf(NativeTouchGamepad.BUTTON_SOUTH, NativeTouchGamepad.BUTTON_WEST)
            TouchLayoutManager.ID_BTN_KB -> listOf(NativeTouchGamepad.BUTTON_EAST, NativeTouchGamepad.BUTTON_WEST)
            TouchLayoutManager.ID_BTN_PKB -> listOf(
                NativeTouchGamepad.BUTTON_SOUTH,
                NativeTouchGamepad.BUTTON_EAST,
                NativeTouchGamepad.BUTTON_WEST,
            )
            TouchLayoutManager.ID_BTN_BACK -> listOf(NativeTouchGamepad.BUTTON_BACK)
            TouchLayoutManager.ID_BTN_START -> listOf(NativeTouchGamepad.BUTTON_START)
            else -> emptyList()
        }

        /** -1..1 to the whole Short range: -1 gives -32768 and 1 gives 32767. */
        fun toAxis(n: Float): Short =
            (n.coerceIn(-1f, 1f) * if (n < 0f) 32768f else 32767f).roundToInt().toShort()

        /** Eight 45-degree sectors, y pointing down; inside the dead zone the hat is centred. */
        fun toHat(nx: Float, ny: Float): Int {
            if (hypot(nx, ny) < HAT_DEADZONE) return NativeTouchGamepad.HAT_CENTERED
            // atan2 in radians divided by 45 degrees and rounded gives -4..4, and adding 8 before
            // mod 8 maps that to sectors 0..7, counted clockwise from right because y points down.
            // For example, (0.7, -0.7) gives -1, which becomes 7, UP or RIGHT; (-1, 0) gives 4,
            // LEFT.
            val sector = ((atan2(ny, nx) / (PI / 4)).roundToInt() + 8) % 8
            return when (sector) {
                0 -> NativeTouchGamepad.HAT_RIGHT
                1 -> NativeTouchGamepad.HAT_RIGHT or NativeTouchGamepad.HAT_DOWN
                2 -> NativeTouchGamepad.HAT_DOWN
                3 -> NativeTouchGamepad.HAT_DOWN or NativeTouchGamepad.HAT_LEFT
                4 -> NativeTouchGamepad.HAT_LEFT
                5 -> NativeTouchGamepad.HAT_LEFT or NativeTouchGamepad.HAT_UP
                6 -> NativeTouchGamepad.HAT_UP
                else -> NativeTouchGamepad.HAT_UP or NativeTouchGamepad.HAT_RIGHT
            }
        }
    }
}
