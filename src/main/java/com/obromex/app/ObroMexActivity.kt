/*
 * Hosts the native core inside an SDL activity: it names the native libraries to load, turns saved
 * settings into command-line arguments, and sizes the SDL rendering surface. Settings are loaded
 * before the superclass starts SDL and reloaded on every resume, and applySurfaceResolution with
 * updateSurfaceLayoutParams reapplies the render-resolution choice to the surface whenever
 * settings or the parent layout change. A touch overlay sits above the surface, and the native
 * touch gamepad is attached or detached from the touch mode and from whether a physical gamepad is
 * seen, with a polling runnable retrying attachment after startup. Back presses open a
 * confirmation dialog whose exit path clears input, detaches the gamepad, finishes and kills the
 * process.
 */
package com.obromex.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import com.obromex.app.data.AppSettings
import com.obromex.app.data.RenderResolution
import com.obromex.app.data.ScreenMode
import com.obromex.app.data.TouchControlMode
import com.obromex.app.input.NativeTouchGamepad
import com.obromex.app.input.TouchOverlayView
import com.obromex.app.ui.applyImmersiveFullscreen

import java.io.File

import org.libsdl.app.SDLActivity
import org.libsdl.app.SDLSurface

class ObroMexActivity : SDLActivity() {
    /**
     * SDL's loader loads these names in array order, so SDL3 is loaded before stf_xbla.
     */
    override fun getLibraries(): Array<String> {
        return arrayOf("SDL3", "stf_xbla")
    }

    override fun setOrientationBis(w: Int, h: Int, resizable: Boolean, hint: String?) {
        // Always restrict to the two landscape orientations, whatever hint was requested.
        super.setOrientationBis(w, h, resizable, "LandscapeLeft LandscapeRight")
    }

    /**
     * Called from the superclass's onCreate, which is why settings must already be loaded by then;
     * the 720p buffer size is fixed here so the first surface is created at that size.
     */
    override fun createSDLSurface(context: Context): SDLSurface {
        val surface = object : SDLSurface(context) {
            // Reused across touch events so no matrix is allocated per event.
            private val touchScaleMatrix = Matrix()

            // Rescales touch coordinates from the view size to the surface buffer size
            // when the two differ (e.g. a fixed 720p buffer).
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val actualViewWidth = v.width
                val actualViewHeight = v.height

                // Until both the view and the SDL surface report real sizes, events pass through
                // unscaled because there is no ratio to apply.
                if (actualViewWidth <= 0 || actualViewHeight <= 0 || mWidth <= 1.0f || mHeight <= 1.0f) {
                    return super.onTouch(v, event)
                }

                // Example: a 2400x1080 view over a 1280x720 buffer scales x by 0.533 and y by
                // 0.667, so a touch at (1200, 540) reaches SDL as (640, 360).
                val remapped = actualViewWidth != mWidth.toInt() || actualViewHeight != mHeight.toInt()
                if (!remapped) {
                    return super.onTouch(v, event)
                }

                // A copy is transformed so the caller's event keeps view coordinates; the copy is
                // recycled in finally even if the handler throws.
                val scaledEvent = MotionEvent.obtain(event)
                try {
                    touchScaleMatrix.setScale(mWidth / actualViewWidth, mHeight / actualViewHeight)
                    scaledEvent.transform(touchScaleMatrix)
                    return super.onTouch(v, scaledEvent)
                } finally {
                    scaledEvent.recycle()
                }
            }
        }
        if (settings.renderResolution == RenderResolution.PERF_720P) {
            surface.holder.setFixedSize(RENDER_WIDTH_720P, RENDER_HEIGHT_720P)
        }
        return surface
    }

    override fun getArguments(): Array<String> {
        // getExternalFilesDir can return null when external storage is unavailable, in which case
        // internal storage is used; the mkdirs results are not checked.
        val externalRoot = getExternalFilesDir(null) ?: filesDir
        if (!externalRoot.exists()) {
            externalRoot.mkdirs()
        }

        val userRoot = File(externalRoot, "user")
        if (!userRoot.exists()) {
            userRoot.mkdirs()
        }
        val cacheRoot = AppSettings.getCacheDir(this)
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs()
        }
        val logsDir = File(externalRoot, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        val unpackDir = AppSettings.getUnpackedDir(this).absolutePath

        // Resolve effective rendering parameters
        val guestRes = settings.guestResolution
        // Passed as text to the native side, where 0.5 halves off-screen render targets.
        val offscreenScale = if (settings.offscreenRtHalfRes) "0.5" else "1.0"
        val screenMode = settings.screenMode

        val args = arrayOf(
            "--title.game_root=$unpackDir",
            "--app.root=${externalRoot.absolutePath}",
            "--app.user_root=${userRoot.absolutePath}",
            "--app.cache_root=${cacheRoot.absolutePath}",
            "--ui.video_mode_width=${guestRes.width}",
            "--ui.video_mode_height=${guestRes.height}",
            "--gpu.driver=vulkan",
            "--gpu.anisotropic_override=0",
            // Letterbox unless the fullscreen screen mode is selected.
            "--gpu.xenos.present_letterbox=${screenMode != ScreenMode.FULLSCREEN}",
            "--gpu.xenos.gamma_render_target_as_unorm16=false",
            "--gpu.xenos.readback_memexport=false",
            "--gpu.xenos.occlusion_query_enable=false",
            "--gpu.xenos.clear_memory_page_state=false",
            "--gpu.xenos.execute_unclipped_draw_vs_on_cpu=true",
            "--gpu.vulkan.log_debug_messages=false",
            "--gpu.vulkan.dynamic_rendering=false",
            "--gpu.vulkan.force_1x_msaa=${settings.msaaMode.force1x}",
            "--gpu.vulkan.host_draw_scale=1.0",
            // 0.5 renders off-screen targets at half resolution.
            "--gpu.vulkan.offscreen_rt_scale=${offscreenScale}",
            "--gpu.vulkan.frame_skip=${settings.frameSkip30Fps}",
            // Direct render-target copies are used unless safe texture resolve is enabled.
            "--gpu.vulkan.direct_rt_copy=${!settings.safeTextureResolve}",
            "--stf.screen_mode=${settings.screenMode.key}",
            "--stf.skip_intro_logos=${settings.skipIntroLogos}",
            "--log.level=warn",
        )

        // Repeats the resolved values from the argument list so a launch's configuration can be
        // read from the log.
        Log.i(LOG_TAG, "Launching stf_xbla (guest=${guestRes.width}x${guestRes.height} [${guestRes.key}], surface=${settings.renderResolution.key}, screen_mode=${screenMode.key} [letterbox=${screenMode != ScreenMode.FULLSCREEN}], msaa=${settings.msaaMode.key} [force_1x=${settings.msaaMode.force1x}], offscreen_rt_scale=${offscreenScale}, frame_skip=${settings.frameSkip30Fps}, direct_rt_copy=${!settings.safeTextureResolve}, skip_intro_logos=${settings.skipIntroLogos}, cache=${cacheRoot.absolutePath}, log.level=warn)")
        return args
    }

    /**
     * Settings and STF_GAME_ROOT are set before super.onCreate because the superclass creates the
     * surface and starts SDL, both of which read them; a failing setenv is swallowed by
     * runCatching.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        settings = AppSettings.load(this)
        runCatching {
            Os.setenv("STF_GAME_ROOT", AppSettings.getUnpackedDir(this).absolutePath, true)
        }

        // Set before the window content is built so the layout can extend into short-edge display
        // cutouts.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        super.onCreate(savedInstanceState)
        // When SDL could not load the libraries, none of the overlay, input or back handling below
        // is set up.
        if (mBrokenLibraries) {
            return
        }

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyImmersiveFullscreen(this)
        mLayout?.setBackgroundColor(Color.BLACK)
        // Keeps a multi-touch gesture with the view that got its first pointer instead of
        // splitting pointers between overlay and surface.
        mLayout?.setMotionEventSplittingEnabled(false)
        mLayout?.addOnLayoutChangeListener(layoutSizeListener)
        applySurfaceResolution()

        // Added after the surface, so it draws on top and receives touches first.
        val overlay = TouchOverlayView(this).apply {
            nativeDispatchEnabled = true
            applySettings(settings)
        }
        touchOverlay = overlay
        mLayout?.addView(overlay, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT,
        ))

        inputManager = getSystemService(INPUT_SERVICE) as? InputManager
        inputManager?.registerInputDeviceListener(deviceListener, mainHandler)
        refreshGamepadVisibility()
        // Starts the attach retries; with 24 attempts every 250 ms polling gives up after about
        // six seconds.
        mainHandler.postDelayed(attachPoller, ATTACH_RETRY_INTERVAL_MS)

        // From API 33 back gestures arrive through this callback; older versions reach
        // onBackPressed and dispatchKeyEvent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback = OnBackInvokedCallback {
                showExitConfirmDialog()
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backInvokedCallback!!,
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With broken libraries the default back behaviour applies, since there is no session to
        // confirm leaving.
        if (mBrokenLibraries) {
            super.onBackPressed()
            return
        }
        showExitConfirmDialog()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both the down and up of Back are consumed so neither SDL nor the framework acts on them;
        // the dialog opens only on an up that was not cancelled.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !mBrokenLibraries) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> return true
                KeyEvent.ACTION_UP -> {
                    if (!event.isCanceled) {
                        showExitConfirmDialog()
                    }
                    return true
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Does nothing for a finishing activity or when the dialog is already up, so repeated Back
     * presses never stack dialogs.
     */
    private fun showExitConfirmDialog() {
        if (isFinishing || isDestroyed) {
            return
        }

        if (exitConfirmDialog?.isShowing == true) {
            return
        }

        // Clears touch and native gamepad state so a button held when the dialog opened does not
        // stay pressed in the game.
        touchOverlay?.clearGameplayInput()
        NativeTouchGamepad.safeResetState()

        exitConfirmDialog = AlertDialog.Builder(
            this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert,
        ).setTitle("Return to Launcher?")
            .setMessage("Exit the current session and return to Sonic the Fighters Launcher?")
            .setCancelable(true)
            .setPositiveButton("EXIT") { _, _ ->
                exitToLauncher()
            }
            .setNegativeButton("RESUME") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .also { dialog ->
                dialog.setOnDismissListener {
                    // Drops the reference so the next Back can open a new dialog, and restores
                    // immersive mode, which the dialog can disturb.
                    exitConfirmDialog = null
                    applyImmersiveFullscreen(this)
                }
                // Styling follows show() because AlertDialog creates its buttons only when shown;
                // before that getButton returns null.
                dialog.show()
                dialog.window?.setBackgroundDrawable(
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(0xF5_0B1D4A.toInt(), 0xF5_050E24.toInt()),
                    ).apply {
                        cornerRadius = 24f
                        setStroke(3, 0xFF_3CEBFF.toInt())
                    },
                )
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    0xFF_FF7A85.toInt(),
                )
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                    0xFF_7BEFFF.toInt(),
                )
            }
    }

    /**
     * Input is reset and the gamepad detached before finish, then the whole process is killed,
     * ending native library state along with the activity.
     */
    private fun exitToLauncher() {
        exitConfirmDialog?.dismiss()
        exitConfirmDialog = null
        touchOverlay?.clearGameplayInput()
        NativeTouchGamepad.safeResetState()
        NativeTouchGamepad.safeDetach()
        finish()
        Process.killProcess(Process.myPid())
    }

    override fun onResume() {
        super.onResume()
        if (mBrokenLibraries) {
            return
        }
        applyImmersiveFullscreen(this)
        // Settings are reloaded because they may have been changed while this activity was paused.
        settings = AppSettings.load(this)
        applySurfaceResolution()
        touchOverlay?.reloadLayout()
        touchOverlay?.applySettings(settings)
        refreshGamepadVisibility()
    }

    override fun onPause() {
        // Cleared before pausing so no touch stays held while the activity is in the background.
        touchOverlay?.clearGameplayInput()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveFullscreen(this)
        }
    }

    /**
     * Listeners, callbacks and the pending poller are removed before super.onDestroy so none of
     * them runs against a destroyed activity.
     */
    override fun onDestroy() {
        exitConfirmDialog?.dismiss()
        exitConfirmDialog = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback?.let {
                runCatching {
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
                }
            }
            backInvokedCallback = null
        }
        mLayout?.removeOnLayoutChangeListener(layoutSizeListener)
        mainHandler.removeCallbacks(attachPoller)
        inputManager?.unregisterInputDeviceListener(deviceListener)
        touchOverlay?.clearGameplayInput()
        NativeTouchGamepad.safeResetState()
        NativeTouchGamepad.safeDetach()
        super.onDestroy()
    }

    /**
     * The buffer size changes only when the chosen resolution differs from the last applied one;
     * appliedRenderResolution starts null, so the first call always applies it.
     */
    private fun applySurfaceResolution() {
        val surface = mSurface ?: return
        val desiredResolution = settings.renderResolution
        if (appliedRenderResolution != desiredResolution) {
            appliedRenderResolution = desiredResolution
            if (desiredResolution == RenderResolution.PERF_720P) {
                surface.holder.setFixedSize(RENDER_WIDTH_720P, RENDER_HEIGHT_720P)
            } else {
                surface.holder.setSizeFromLayout()
            }
        }

        // Layout params are recomputed on every call because the screen mode can change without
        // the resolution changing.
        val layout = mLayout ?: return
        updateSurfaceLayoutParams(layout.width, layout.height)
    }

    /**
     * Returns early on zero or negative sizes, which occur before the first layout pass.
     */
    private fun updateSurfaceLayoutParams(parentWidth: Int, parentHeight: Int) {
        val surface = mSurface ?: return
        if (parentWidth <= 0 || parentHeight <= 0) {
            return
        }

        // Fit a 16:9 box inside the parent when a fixed 720p buffer is letterboxed.
        val (targetWidth, targetHeight) = if (
            settings.renderResolution == RenderResolution.PERF_720P &&
            settings.screenMode != ScreenMode.FULLSCREEN
        ) {
            // Example: a 2400x1080 parent gives 1080 * 1280 / 720 = 1920, which fits, so the box
            // is 1920x1080; a 1080x2400 parent gives 4266, which does not fit, so the box is 1080
            // by 607 after integer division.
            val heightDrivenWidth = parentHeight * RENDER_WIDTH_720P / RENDER_HEIGHT_720P
            if (heightDrivenWidth <= parentWidth) {
                heightDrivenWidth to parentHeight
            } else {
                parentWidth to parentWidth * RENDER_HEIGHT_720P / RENDER_WIDTH_720P
            }
        } else {
            RelativeLayout.LayoutParams.MATCH_PARENT to RelativeLayout.LayoutParams.MATCH_PARENT
        }

        val params = surface.layoutParams as? RelativeLayout.LayoutParams
        // Skipping identical params avoids requesting a new layout from inside the layout
        // listener, which would otherwise fire again.
        if (params != null && params.width == targetWidth && params.height == targetHeight) {
            return
        }

        surface.layoutParams = RelativeLayout.LayoutParams(targetWidth, targetHeight).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
    }

    /**
     * Registered on mLayout so the surface box follows every parent size change, such as rotation
     * between the two landscape sides.
     */
    private val layoutSizeListener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        updateSurfaceLayoutParams(view.width, view.height)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var touchOverlay: TouchOverlayView? = null
    /**
     * Holds defaults only until onCreate replaces them with the saved settings.
     */
    private var settings = AppSettings()
    private var inputManager: InputManager? = null
    private var backInvokedCallback: OnBackInvokedCallback? = null
    private var exitConfirmDialog: AlertDialog? = null
    private var appliedRenderResolution: RenderResolution? = null
    /**
     * Counts failed poll attempts and is never reset, so polling runs at most ATTACH_MAX_ATTEMPTS
     * times per activity instance.
     */
    private var attachAttempts = 0

    /**
     * Any added, removed or changed device re-evaluates whether the touch gamepad should stay
     * attached.
     */
    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshGamepadVisibility()
        override fun onInputDeviceRemoved(deviceId: Int) = refreshGamepadVisibility()
        override fun onInputDeviceChanged(deviceId: Int) = refreshGamepadVisibility()
    }

    private val attachPoller = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) {
                return
            }

            // Polling stops once the overlay shows controls and the native gamepad attaches;
            // visibility is then refreshed in case a hardware pad appeared meanwhile.
            if (touchOverlay?.isOverlayShowingControls() == true && NativeTouchGamepad.safeEnsureAttached()) {
                refreshGamepadVisibility()
                return
            }

            attachAttempts++
            if (attachAttempts < ATTACH_MAX_ATTEMPTS) {
                mainHandler.postDelayed(this, ATTACH_RETRY_INTERVAL_MS)
            }
        }
    }

    private fun refreshGamepadVisibility() {
        val overlay = touchOverlay ?: return
        // A pad counts as present if either Android's device list or the native side reports one.
        val hardwareGamepad = detectHardwareGamepad() || NativeTouchGamepad.safeHasHardwareGamepad()
        overlay.setHardwareGamepadConnected(hardwareGamepad, settings.touchMode)

        // HIDDEN always detaches, and AUTO detaches whenever a hardware pad is present; every
        // other case keeps the touch gamepad attached.
        if (settings.touchMode == TouchControlMode.HIDDEN ||
            (settings.touchMode == TouchControlMode.AUTO && hardwareGamepad)) {
            NativeTouchGamepad.safeResetState()
            NativeTouchGamepad.safeDetach()
            return
        }

        NativeTouchGamepad.safeEnsureAttached()
    }

    private fun detectHardwareGamepad(): Boolean {
        val manager = inputManager ?: return false
        for (deviceId in manager.inputDeviceIds) {
            val device = manager.getInputDevice(deviceId) ?: continue
            // Virtual devices are skipped so on-screen or system-generated input is not taken for
            // a physical pad.
            if (device.isVirtual) {
                continue
            }

            val sources = device.sources
            // The infix and binds tighter than ==, so this tests that all gamepad source bits are
            // set; a joystick source also needs at least one motion range.
            val padConnected = sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
            val joystickConnected = sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK &&
                device.motionRanges.isNotEmpty()

            if (padConnected || joystickConnected) {
                return true
            }
        }
        return false
    }

    private companion object {
        const val LOG_TAG = "stf_xbla"
        const val RENDER_WIDTH_720P = 1280
        const val RENDER_HEIGHT_720P = 720
        /**
         * Together with ATTACH_MAX_ATTEMPTS this bounds attach polling to 24 * 250 = 6000 ms.
         */
        const val ATTACH_RETRY_INTERVAL_MS = 250L
        const val ATTACH_MAX_ATTEMPTS = 24
    }
}
