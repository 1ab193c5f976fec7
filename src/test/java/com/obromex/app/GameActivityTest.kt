/*
 * Runs ObroMexActivity under Robolectric with settings saved beforehand, then drives its touch
 * overlay, key handling and lifecycle. @Config routes NativeTouchGamepad calls to
 * ShadowNativeTouchGamepad, and the tests read its recorded buttons, axes, hat and attach state
 * through pad. start or startFromLauncher must run before touch or place, because they set the
 * lateinit controller and overlay. Touches are sent to the overlay's parent, so the check covers
 * whether an event lands on the overlay or reaches the game surface below it.
 */
package com.obromex.app

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obromex.app.data.AppSettings
import com.obromex.app.data.GuestResolution
import com.obromex.app.data.MsaaMode
import com.obromex.app.data.RenderResolution
import com.obromex.app.data.ScreenMode
import com.obromex.app.data.TouchControlMode
import com.obromex.app.input.NativeTouchGamepad
import com.obromex.app.input.TouchLayoutManager
import com.obromex.app.input.TouchOverlayView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNativeTouchGamepad::class])
class GameActivityTest {
    /**
     * An empty compose rule creates no activity of its own; it lets onNodeWithText find the
     * Compose content of the LauncherActivity that ActivityScenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pad = ShadowNativeTouchGamepad
    private lateinit var controller: ActivityController<ObroMexActivity>
    private lateinit var overlay: TouchOverlayView

    @Before
    fun setUp() {
        // Before each test, the unpacked directory is created and passed to makeGameFolder, and
        // ShadowLog is emptied so later log searches see only this test's output.
        makeGameFolder(AppSettings.getUnpackedDir(app).apply { mkdirs() })
        ShadowLog.clear()
    }

    /** PLAY on the launcher, then the activity that it asks for, as Android would start it. */
    private fun startFromLauncher(settings: AppSettings): ObroMexActivity {
        settings.save(app)
        val scenario = ActivityScenario.launch<LauncherActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.onNodeWithText("READY TO FIGHT").performClick()
        var intent: Intent? = null
        // Under Robolectric, startActivity only records the Intent. It is read back here and
        // started by hand, as Android would start it.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return start(intent!!)
    }

    private fun start(intent: Intent = Intent(app, ObroMexActivity::class.java)): ObroMexActivity {
        // setup() takes the activity through create, start, post-create, resume and visible; idle
        // then drains posted work before the view search.
        controller = Robolectric.buildActivity(ObroMexActivity::class.java, intent).setup()
        idle()
        // Takes the first TouchOverlayView in a depth-first walk of the decor view.
        overlay = find(controller.get().window.decorView)!!
        return controller.get()
    }

    private fun startWith(settings: AppSettings) = settings.save(app).let { start() }

    /**
     * Idles the main looper three times, so work posted by earlier posted work also runs.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    private inline fun <reified T : View> find(view: View): T? = views(view).filterIsInstance<T>().firstOrNull()

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Sends one event to the game's layout; [points] are the pointers by id, [index] the acting one. */
    private fun touch(action: Int, vararg points: Pair<Float, Float>, index: Int = 0): Boolean {
        // Pointer ids equal their positions in points, so in a multi-touch event pointer id 1 is
        // the second pair.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        // The index, shifted into the pointer-index bits, picks the acting pointer for
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        val event = MotionEvent.obtain(0, 0, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        return (overlay.parent as ViewGroup).dispatchTouchEvent(event)
    }

    private fun place(id: String): Pair<Float, Float> =
        TouchLayoutManager.load(app).first { it.id == id }.let { it.normX * overlay.width to it.normY * overlay.height }

    private fun pressBack(activity: ObroMexActivity) {
        // Down and then up, as a real Back press arrives.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun launchHandsTheSettingsToTheEngine() {
        val activity = startFromLauncher(AppSettings(
            touchMode = TouchControlMode.HIDDEN, guestResolution = GuestResolution.RES_1080P,
            msaaMode = MsaaMode.OFF_1X, screenMode = ScreenMode.ORIGINAL, offscreenRtHalfRes = true,
            frameSkip30Fps = true, safeTextureResolve = true, skipIntroLogos = false,
        ))
        val unpacked = AppSettings.getUnpackedDir(app).absolutePath
        val root = activity.getExternalFilesDir(null)!!
        listOf("user", "cache", "logs").forEach { assertTrue(File(root, it).isDirectory) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        // Reads the command line from the SDL log entry that starts with "Would start". Each flag
        // must follow a space or ": ", so it cannot match as the tail of a longer flag. The
        // expected flags show RES_1080P as 1920x1080, offscreenRtHalfRes as a scale of 0.5 and
        // safeTextureResolve as direct_rt_copy=false.
        val commandLine = ShadowLog.getLogsForTag("SDL").first { it.msg.startsWith("Would start libstf_xbla.so") }.msg
        listOf(
            "--title.game_root=$unpacked", "--ui.video_mode_width=1920", "--ui.video_mode_height=1080",
            "--gpu.xenos.present_letterbox=true", "--gpu.vulkan.force_1x_msaa=true",
            "--gpu.vulkan.offscreen_rt_scale=0.5", "--gpu.vulkan.frame_skip=true", "--gpu.vulkan.direct_rt_copy=false",
            "--stf.screen_mode=original", "--stf.skip_intro_logos=false",
        ).forEach { assertTrue(it, commandLine.contains(" $it") || commandLine.contains(": $it")) }

        // The 720p surface sits in a 16:9 box, and touches are rescaled to its 1280x720 buffer.
        val surface = find<org.libsdl.app.SDLSurface>(activity.window.decorView)!!
        // The box is 711 by 400, because 400 × 16 / 9 = 711.1 is cut to a whole 711 pixels.
        assertEquals(711 to 400, surface.width to surface.height)
        assertTrue((surface.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.CENTER_IN_PARENT] != 0)
        surface.surfaceChanged(surface.holder, 0, 1280, 720)
        // The overlay is HIDDEN here, so the touch reaches the surface. A touch 533 px into the
        // 711 px width, at y 100 of 400, should reach SDL as about 0.75 and 0.25 of the surface.
        assertTrue(touch(MotionEvent.ACTION_DOWN, surface.left + 533f to 100f))
        val (x, y) = Regex("x=([0-9.]+) y=([0-9.]+)").find(ShadowLog.getLogsForTag("SDL").last().msg)!!.destructured
        assertEquals(533f / 711f, x.toFloat(), 0.002f)
        assertEquals(0.25f, y.toFloat(), 0.002f)
    }

    @Test
    fun touchControlsPressWhileShowingAndPassThroughWhenHidden() {
        startFromLauncher(AppSettings(touchMode = TouchControlMode.ALWAYS_ON))
        assertTrue(overlay.isOverlayShowingControls())
        val p = place(TouchLayoutManager.ID_BTN_P)
        assertTrue(touch(MotionEvent.ACTION_DOWN, p))
        assertTrue(pad.down(NativeTouchGamepad.BUTTON_SOUTH))
        touch(MotionEvent.ACTION_UP, p)
        assertFalse(pad.down(NativeTouchGamepad.BUTTON_SOUTH))

        // Destroys the first activity, so the second start reads the HIDDEN settings afresh.
        controller.pause().stop().destroy()
        startWith(AppSettings(touchMode = TouchControlMode.HIDDEN))
        assertFalse(overlay.isOverlayShowingControls())
        // Calls onTouchEvent directly to check that the overlay itself declines the event; the
        // touch gamepad is then expected not to be attached at all.
        assertFalse(overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.first, p.second, 0)))
        assertFalse(pad.down(NativeTouchGamepad.BUTTON_SOUTH))
        assertFalse(pad.attached)
    }

    @Test
    fun autoHidesWhileAHardwarePadIsConnected() {
        pad.hardwarePad = true
        startWith(AppSettings(touchMode = TouchControlMode.AUTO))
        assertFalse(overlay.isOverlayShowingControls())
        assertFalse(pad.attached)

        // The activity is expected to pick up the changed hardwarePad flag over pause and resume,
        // then show the controls and attach the gamepad.
        pad.hardwarePad = false
        controller.pause().resume()
        assertTrue(overlay.isOverlayShowingControls())
        assertTrue(pad.attached)
    }

    @Test
    fun stickSendsAxesAndHat() {
        startWith(AppSettings(touchMode = TouchControlMode.ALWAYS_ON))
        val (cx, cy) = place(TouchLayoutManager.ID_STICK)
        touch(MotionEvent.ACTION_DOWN, cx to cy)
        // 30 px right and 30 px up, where up is negative y, so LEFTY goes negative and the hat
        // sector is UP or RIGHT.
        touch(MotionEvent.ACTION_MOVE, cx + 30f to cy - 30f)
        assertEquals(NativeTouchGamepad.HAT_UP or NativeTouchGamepad.HAT_RIGHT, pad.hat)
        assertTrue(pad.axes[NativeTouchGamepad.AXIS_LEFTX]!! > 0 && pad.axes[NativeTouchGamepad.AXIS_LEFTY]!! < 0)

        // 300 px is expected to lie beyond the stick radius, so the deflection clamps to -1, which
        // maps to Short.MIN_VALUE.
        touch(MotionEvent.ACTION_MOVE, cx - 300f to cy)
        assertEquals(Short.MIN_VALUE, pad.axes[NativeTouchGamepad.AXIS_LEFTX])
        assertEquals(NativeTouchGamepad.HAT_LEFT, pad.hat)
        touch(MotionEvent.ACTION_MOVE, cx to cy + 300f)
        assertEquals(Short.MAX_VALUE, pad.axes[NativeTouchGamepad.AXIS_LEFTY])
        assertEquals(NativeTouchGamepad.HAT_DOWN, pad.hat)

        // Lifting the stick finger zeroes the axis and centres the hat.
        touch(MotionEvent.ACTION_UP, cx to cy + 300f)
        assertEquals(0.toShort(), pad.axes[NativeTouchGamepad.AXIS_LEFTY])
        assertEquals(NativeTouchGamepad.HAT_CENTERED, pad.hat)
    }

    @Test
    fun fingersMacrosAndReleases() {
        val activity = startWith(AppSettings(touchMode = TouchControlMode.ALWAYS_ON))
        val stick = place(TouchLayoutManager.ID_STICK)
        val p = place(TouchLayoutManager.ID_BTN_P)
        val pkb = place(TouchLayoutManager.ID_BTN_PKB)
        // Two fingers: the stick and P at once, then a third on the P+K+B macro.
        touch(MotionEvent.ACTION_DOWN, stick)
        // POINTER_DOWN with index 1 adds a second finger on ID_BTN_P while pointer 0 stays on the
        // stick.
        touch(MotionEvent.ACTION_POINTER_DOWN, stick, p, index = 1)
        // The MOVE carries both pointers; only pointer 0, the stick finger, moves, to full right
        // deflection.
        touch(MotionEvent.ACTION_MOVE, stick.first + 300f to stick.second, p)
        assertTrue(pad.down(NativeTouchGamepad.BUTTON_SOUTH))
        assertEquals(Short.MAX_VALUE, pad.axes[NativeTouchGamepad.AXIS_LEFTX])
        touch(MotionEvent.ACTION_POINTER_DOWN, stick, p, pkb, index = 2)
        listOf(NativeTouchGamepad.BUTTON_SOUTH, NativeTouchGamepad.BUTTON_EAST, NativeTouchGamepad.BUTTON_WEST)
            .forEach { assertTrue(pad.down(it)) }
        // Lifting P leaves SOUTH down, since the macro still holds it.
        touch(MotionEvent.ACTION_POINTER_UP, stick, p, pkb, index = 1)
        assertTrue(pad.down(NativeTouchGamepad.BUTTON_SOUTH))

        // The exit dialog lets go of everything held.
        pressBack(activity)
        assertFalse(pad.down(NativeTouchGamepad.BUTTON_SOUTH) || pad.down(NativeTouchGamepad.BUTTON_EAST))
        // A missing axis entry counts as 0.
        assertEquals(0.toShort(), pad.axes[NativeTouchGamepad.AXIS_LEFTX] ?: 0)

        // After the dialog closes, a new press is made, and pausing the activity is expected to
        // release it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        touch(MotionEvent.ACTION_DOWN, p)
        controller.pause()
        assertFalse(pad.down(NativeTouchGamepad.BUTTON_SOUTH))
    }

    @Test
    fun backAsksOnceThenResumeOrExit() {
        val activity = startWith(AppSettings())
        pressBack(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Return to Launcher?", shadowOf(dialog).title)
        // A second Back while the dialog is showing must not open another one.
        pressBack(activity)
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())
        // The negative button resumes play: the dialog closes and the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        pressBack(activity)
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(exit.isShowing)
        // The positive button exits: the activity finishes and the touch gamepad is detached.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertFalse(pad.attached)
    }

    @Test
    fun resumeRereadsSettingsAndLayout() {
        startWith(AppSettings(touchMode = TouchControlMode.ALWAYS_ON))
        val surface = find<org.libsdl.app.SDLSurface>(controller.get().window.decorView)!!
        // The default render resolution gives the 711 px box width; after NATIVE is saved, the
        // surface is expected to fill its parent instead.
        assertEquals(711, surface.layoutParams.width)
        controller.pause()
        AppSettings(touchMode = TouchControlMode.HIDDEN, renderResolution = RenderResolution.NATIVE).save(app)
        // Every default control is moved to normY 0.5 and saved while the activity is paused, so
        // resume has to re-read the layout from storage.
        TouchLayoutManager.save(app, TouchLayoutManager.createDefaults().onEach { it.normY = 0.5f })
        controller.resume()
        idle()
        assertFalse(overlay.isOverlayShowingControls())
        assertEquals(0.5f, overlay.controls.first { it.id == TouchLayoutManager.ID_BTN_P }.normY)
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, surface.layoutParams.width)
    }
}
