/*
 * Provides a full-screen editor for the touch layout, built on a TouchOverlayView whose native
 * dispatch is left at its default, so touches only move controls. onCreate loads the settings with
 * touchMode forced to ALWAYS_ON and installs a touch listener that replaces the overlay's own
 * touch handling. It also lays out SAVE and RESET at the bottom of the screen. dragControl keeps
 * the grabbed control's index in dragIndex between events and writes new positions straight into
 * the overlay's controls list, which SAVE then persists as it stands.
 */
package com.obromex.app

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.obromex.app.data.AppSettings
import com.obromex.app.data.TouchControlMode
import com.obromex.app.input.TouchLayoutManager
import com.obromex.app.input.TouchOverlayView
import com.obromex.app.ui.applyImmersiveFullscreen

/**
 * Touch layout editor: shows the game's touchOverlay, without sending input, at the user's opacity
 * and scale. Dragging a control moves it; SAVE writes the layout and closes, RESET puts back the
 * defaults, and Back closes without saving.
 */
class LayoutEditorActivity : Activity() {
    private lateinit var touchOverlay: TouchOverlayView
    /**
     * Index into touchOverlay.controls of the control being dragged, or -1 while nothing is
     * grabbed; it is set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var dragIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The editor shows the controls whatever the touch mode.
        val settings = AppSettings.load(this).copy(touchMode = TouchControlMode.ALWAYS_ON)
        touchOverlay = TouchOverlayView(this).apply { applySettings(settings) }
        // The listener always returns true, so the overlay's own onTouchEvent never runs here and
        // no gamepad input is produced. The view's width and height are read on each event, so
        // positions follow the current size.
        touchOverlay.setOnTouchListener { view, event -> dragControl(view.width, view.height, event) }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(context).apply {
                text = "SAVE"
                setOnClickListener {
                    // Saves the in-memory list that dragControl has been editing in place; no
                    // separate copy of the layout is kept.
                    TouchLayoutManager.save(this@LayoutEditorActivity, touchOverlay.controls)
                    finish()
                }
            })
            addView(Button(context).apply {
                text = "RESET"
                setOnClickListener {
                    // resetDefaults changes the stored layout, and reloadLayout then rebuilds the
                    // overlay's list from storage, so the reset shows at once.
                    TouchLayoutManager.resetDefaults(this@LayoutEditorActivity)
                    touchOverlay.reloadLayout()
                }
            })
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            // The overlay is added first and fills the frame, so the button row added after it is
            // drawn on top and receives touches in its own area.
            addView(touchOverlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(buttons, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ))
        })
        applyImmersiveFullscreen(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersiveFullscreen(this)
    }

    /** The control under the first finger follows it; copy() re-applies TouchControlSpec's clamps. */
    private fun dragControl(width: Int, height: Int, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // controlAt returns null on empty space, and indexOf(null) then gives -1, so no
                // drag starts. Where controls overlap, the one later in the list is grabbed.
                dragIndex = touchOverlay.controls.indexOf(touchOverlay.controlAt(event.x, event.y))
            }
            // The size check guards the division below. For example, a finger at (960, 270) in a
            // 1920x1080 view gives normX 0.5 and normY 0.25. The control's centre jumps to the
            // finger rather than keeping the offset from the first grab.
            MotionEvent.ACTION_MOVE -> if (dragIndex >= 0 && width > 0 && height > 0) {
                val spec = touchOverlay.controls[dragIndex]
                touchOverlay.controls[dragIndex] = spec.copy(normX = event.x / width, normY = event.y / height)
                touchOverlay.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragIndex = -1
        }
        return true
    }
}
