package com.obromex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obromex.app.data.AppSettings
import com.obromex.app.data.UpdateChecker
import com.obromex.app.input.TouchLayoutManager
import com.obromex.app.input.TouchOverlayView
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<Activity>
    private lateinit var current: Activity

    @Before
    fun setUp() {
        FolderDocumentsProvider.register()
        FolderDocumentsProvider.gate = null
    }

    /** Starts the app as Android does: the manifest's MAIN/LAUNCHER activity. */
    private fun launch(): ActivityScenario<Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
        scenario.onActivity { current = it }
        return scenario
    }

    private fun recreate() {
        scenario.recreate()
        compose.waitForIdle()
        scenario.onActivity { current = it }
    }

    private fun activity() = current

    private fun installGameData() = makeGameFolder(AppSettings.getUnpackedDir(app).apply { mkdirs() })

    /** Lets the main looper's clock run, for the app's IO work and posted results, until [condition]. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out")
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun pickFolder(dir: File) {
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri(dir)))
        while (shadow.nextStartedActivity != null) Unit
    }

    private fun openSettingsTab(tab: String) {
        compose.onNodeWithText("SETTINGS").performClick()
        compose.onNodeWithText(tab).performClick()
    }

    /** Scrolls the settings list to the row with [key], then clicks [text] in it. */
    private fun clickRow(key: String, text: String) {
        compose.onNode(hasScrollToKeyAction()).performScrollToKey(key)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun pressKey(keyCode: Int) {
        // Keys reach the screen through the focused node, as they do on a device.
        compose.onNodeWithText("PLAY").requestFocus()
        val activity = activity()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        compose.waitForIdle()
    }

    @Test
    fun startShowsTheFiveButtonsAndTheDataState() {
        launch()
        assertEquals(LauncherActivity::class.java, activity().javaClass)
        listOf("PLAY", "SETTINGS", "MULTIPLAYER", "MODS", "DATA", "INSTALL DATA", "SETUP REQUIRED")
            .forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals("ObroMex", app.getString(R.string.app_name))

        installGameData()
        recreate()
        waitFor { shows("READY TO FIGHT") }
        compose.onNodeWithText("RE-IMPORT _unpacked/").assertExists()
    }

    @Test
    fun importCopiesThePickedFolderAndReportsErrors() {
        val old = installGameData()
        File(old, "stale.txt").writeText("old install")
        launch()
        // The picked folder holds the game in its _unpacked child.
        val picked = temp.newFolder("picked")
        makeGameFolder(File(picked, "_unpacked"), xexName = "Default.XEX")
        compose.onNodeWithText("DATA").performClick()
        pickFolder(picked)
        waitForToast("Imported 2 files cleanly!")
        val unpacked = AppSettings.getUnpackedDir(app)
        assertEquals(4096L, File(unpacked, "default.xex").length())
        assertEquals("stage data", File(unpacked, "media/stage.bin").readText())
        assertFalse(File(unpacked, "stale.txt").exists())
        assertFalse(File(unpacked.parentFile, "_unpacked_staging").exists())

        // A folder without default.xex shows IMPORT ERROR and leaves the install alone.
        val empty = temp.newFolder("nothing")
        File(empty, "readme.txt").writeText("no game here")
        compose.onNodeWithText("DATA").performClick()
        pickFolder(empty)
        waitFor { shows("IMPORT ERROR") }
        compose.onNodeWithText("Could not find 'default.xex'", substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("IMPORT ERROR").assertDoesNotExist()
        assertTrue(File(unpacked, "default.xex").isFile)
    }

    @Test
    fun cancellingAnImportKeepsTheOldInstall() {
        installGameData()
        launch()
        val picked = makeGameFolder(temp.newFolder("picked"))
        File(picked, "default.xex").writeText("new")
        val gate = CountDownLatch(1)
        FolderDocumentsProvider.gate = gate
        compose.onNodeWithText("DATA").performClick()
        pickFolder(picked)
        waitFor { shows("IMPORTING GAME DATA") }
        // Back during an import cancels it.
        pressKey(KeyEvent.KEYCODE_BACK)
        gate.countDown()
        waitForToast("Game data import cancelled.")
        compose.onNodeWithText("IMPORTING GAME DATA").assertDoesNotExist()
        assertEquals(4096L, File(AppSettings.getUnpackedDir(app), "default.xex").length())
    }

    @Test
    fun playStartsTheGameOrAsksForData() {
        launch()
        compose.onNodeWithText("PLAY").performClick()
        waitFor { shows("GAME DATA REQUIRED") }
        compose.onNodeWithText("LATER").performClick()
        compose.onNodeWithText("GAME DATA REQUIRED").assertDoesNotExist()
        assertNull(shadowOf(activity()).nextStartedActivity)

        // SELECT _unpacked FOLDER imports, then starts the game.
        compose.onNodeWithText("PLAY").performClick()
        waitFor { shows("SELECT _unpacked FOLDER") }
        compose.onNodeWithText("SELECT _unpacked FOLDER").performClick()
        pickFolder(makeGameFolder(temp.newFolder("game")))
        waitFor { shadowOf(activity()).peekNextStartedActivity() != null }
        assertEquals(ObroMexActivity::class.java.name, shadowOf(activity()).nextStartedActivity.component!!.className)

        compose.onNodeWithText("PLAY").performClick()
        compose.waitForIdle()
        assertEquals(ObroMexActivity::class.java.name, shadowOf(activity()).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsChoicesAreSavedAndReadBack() {
        launch()
        openSettingsTab("VIDEO")
        listOf(
            "screen_mode" to "FULLSCREEN STRETCH", "guest_resolution" to "1080p ULTRA", "display_surface" to "NATIVE SURFACE",
            "msaa" to "1x OFF (FAST)", "offscreen_rt" to "HALF RES (FAST)", "frame_skip" to "ON (30 FPS)",
            "safe_texture_resolve" to "ON (FIX GLITCHES)",
        ).forEach { (key, text) -> clickRow(key, text) }
        compose.onNodeWithText("CONTROLS").performClick()
        clickRow("touch_mode", "HIDDEN")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.onNodeWithText("TOUCH CONTROLS OPACITY (50%)").assertExists()
        compose.onNodeWithText("GENERAL").performClick()
        clickRow("skip_intro_logos", "OFF (ORIGINAL)")

        val file = File(app.filesDir, "stf_settings.json")
        // A file that is being written may not parse yet: that counts as not saved yet.
        waitFor { file.isFile && runCatching { JSONObject(file.readText()) }.getOrNull()?.optBoolean("skipIntroLogos", true) == false }
        val json = JSONObject(file.readText())
        assertEquals("fullscreen", json.getString("screenMode"))
        assertEquals("1080p", json.getString("guestResolution"))
        assertEquals("native", json.getString("renderResolution"))
        assertEquals("1x", json.getString("msaaMode"))
        assertTrue(json.getBoolean("offscreenRtHalfRes"))
        assertTrue(json.getBoolean("frameSkip30Fps"))
        assertTrue(json.getBoolean("safeTextureResolve"))
        assertEquals("hide", json.getString("touchMode"))
        assertEquals(0.5, json.getDouble("globalOpacity"), 0.001)

        // A fresh launcher reads them back.
        recreate()
        openSettingsTab("CONTROLS")
        compose.onNodeWithText("TOUCH CONTROLS OPACITY (50%)").assertExists()
        val loaded = AppSettings.load(app)
        assertEquals("hide", loaded.touchMode.key)
        assertFalse(loaded.skipIntroLogos)
    }

    @Test
    fun editTouchLayoutMovesAndSavesControls() {
        launch()
        openSettingsTab("CONTROLS")
        clickRow("edit_touch_layout", "EDIT TOUCH LAYOUT")
        val intent = shadowOf(activity()).nextStartedActivity
        assertEquals(LayoutEditorActivity::class.java.name, intent.component!!.className)
        compose.onNodeWithText("CONTROLS").assertDoesNotExist()

        // Drag P from its place to the middle of the screen, then SAVE.
        val editor = Robolectric.buildActivity(LayoutEditorActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val overlay = editorOverlay(editor)
        val p = overlay.controls.first { it.id == TouchLayoutManager.ID_BTN_P }
        val (w, h) = overlay.width.toFloat() to overlay.height.toFloat()
        listOf(MotionEvent.ACTION_DOWN to p.normX, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.5f)
            .forEach { (action, x) -> overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * w, h * 0.675f, 0)) }
        editorButton(editor, "SAVE").performClick()
        assertTrue(editor.isFinishing)
        assertTrue(File(app.filesDir, "touch_layout.json").isFile)
        assertEquals(0.5f, TouchLayoutManager.load(app).first { it.id == TouchLayoutManager.ID_BTN_P }.normX, 0.001f)

        // RESET gives the defaults back; Back after a drag saves nothing.
        val second = Robolectric.buildActivity(LayoutEditorActivity::class.java, intent).setup().get()
        editorButton(second, "RESET").performClick()
        assertEquals(TouchLayoutManager.createDefaults(), TouchLayoutManager.load(app))
        val overlay2 = editorOverlay(second)
        listOf(MotionEvent.ACTION_DOWN to p.normX, MotionEvent.ACTION_MOVE to 0.2f)
            .forEach { (action, x) -> overlay2.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * w, h * 0.675f, 0)) }
        second.onBackPressed()
        assertEquals(TouchLayoutManager.createDefaults(), TouchLayoutManager.load(app))
    }

    private fun editorOverlay(editor: Activity) =
        (editor.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TouchOverlayView

    private fun editorButton(editor: Activity, text: String): Button {
        val row = (editorOverlay(editor).parent as ViewGroup).getChildAt(1) as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == text }
    }

    @Test
    fun resetRestoresDeviceDefaultsAndLayout() {
        AppSettings(globalOpacity = 0.3f, skipIntroLogos = false).save(app)
        TouchLayoutManager.save(app, TouchLayoutManager.createDefaults().onEach { it.normX = 0.5f })
        launch()
        openSettingsTab("GENERAL")
        clickRow("reset_defaults", "RESET TO DEFAULTS")
        waitForToast("Touch layout & settings reset to device defaults.")
        assertEquals(AppSettings.defaultForDevice(), AppSettings.load(app))
        val layout = JSONArray(File(app.filesDir, "touch_layout.json").readText())
        assertEquals(0.735, layout.getJSONObject(1).getDouble("normX"), 0.001)
    }

    @Test
    fun checkForUpdatesOpensTheReleasesPage() {
        launch()
        openSettingsTab("GENERAL")
        clickRow("updates", "CHECK FOR UPDATES")
        val intent = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(UpdateChecker.RELEASES_URL, intent.dataString)

        // With no app to take the link, a toast says so.
        shadowOf(app).checkActivities(true)
        clickRow("updates", "CHECK FOR UPDATES")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No browser found."))
    }

    @Test
    fun multiplayerAndModsModals() {
        launch()
        compose.onNodeWithText("MULTIPLAYER").performClick()
        compose.onNodeWithText("XNet Session Lobby • Architecture Ready").assertExists()
        compose.onAllNodesWithText("LAN_GAME_SESSION_99", useUnmergedTree = true).assertCountEquals(2)
        compose.onNodeWithText("CLOSE").performClick()

        compose.onNodeWithText("MODS").performClick()
        waitFor { shows("No mods installed", substring = true) }
        val mods = AppSettings.getModsDir(app)
        assertTrue(mods.isDirectory)
        compose.onNodeWithText("CLOSE").performClick()

        File(mods, "textures").mkdirs()
        File(mods, "Audio.pak").writeText("x")
        compose.onNodeWithText("MODS").performClick()
        waitFor { shows("Detected 2 entry(s) in mods/:") }
        val names = compose.onAllNodesWithText("• ", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
            .filter { it.startsWith("• ") }
        assertEquals(listOf("• Audio.pak", "• textures/"), names)
    }

    @Test
    fun backAndEscapeCloseTheModalThenPassOn() {
        launch()
        val launcher = activity()
        compose.onNodeWithText("MULTIPLAYER").performClick()
        pressKey(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("XNet Session Lobby • Architecture Ready").assertDoesNotExist()
        compose.onNodeWithText("SETTINGS").performClick()
        pressKey(KeyEvent.KEYCODE_ESCAPE)
        compose.onNodeWithText("VIDEO").assertDoesNotExist()
        assertFalse(launcher.isFinishing)
        // With no modal, Back passes on to the system, which closes the launcher.
        pressKey(KeyEvent.KEYCODE_BACK)
        assertTrue(launcher.isFinishing)
    }
}
