/*
 * Checks data rules under Robolectric: settings loading and migration, touch layout merging, enum
 * key fallbacks and the launcher modal key handler. Each settings case writes raw JSON to the
 * settings file in the app's files directory, calls AppSettings.load, and compares the result with
 * defaultForDevice() with a few fields changed. All cases share the application's files directory,
 * so each one overwrites the file it reads before loading.
 */
package com.obromex.app

import android.app.Application
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.obromex.app.data.AppSettings
import com.obromex.app.data.GuestResolution
import com.obromex.app.data.ImportProgress
import com.obromex.app.data.MsaaMode
import com.obromex.app.data.RenderResolution
import com.obromex.app.data.ScreenMode
import com.obromex.app.data.TouchControlMode
import com.obromex.app.input.TouchLayoutManager
import com.obromex.app.ui.LauncherModal
import com.obromex.app.ui.LauncherModalKeyHandler
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settingsFile get() = File(app.filesDir, "stf_settings.json")
    /**
     * A getter, so the defaults are fetched fresh on every access rather than cached.
     */
    private val defaults get() = AppSettings.defaultForDevice()

    private fun load(json: String): AppSettings {
        settingsFile.writeText(json)
        return AppSettings.load(app)
    }

    @Test
    fun oldSettingsMigrateKeepingTouchAndIntroChoices() {
        // Runs once with no settingsVersion key and once with version 2; both are expected to give
        // the same result.
        for (version in listOf("", "\"settingsVersion\": 2,")) {
            val loaded = load("""{ $version "touchMode": "hide", "globalOpacity": 0.5, "globalScale": 1.2,
                "skipIntroLogos": false, "guestResolution": "1080p", "msaaMode": "1x", "frameSkip30Fps": true }""")
            // Only touchMode, opacity, scale and skipIntroLogos are expected to survive migration.
            // The old guestResolution, msaaMode and frameSkip30Fps values fall back to the
            // defaults.
            assertEquals(defaults.copy(touchMode = TouchControlMode.HIDDEN, globalOpacity = 0.5f, globalScale = 1.2f, skipIntroLogos = false), loaded)
            // The migrated file is written back at the current version.
            assertEquals(3, JSONObject(settingsFile.readText()).getInt("settingsVersion"))
        }
    }

    @Test
    fun currentSettingsAreClampedAndFallBack() {
        // Out-of-range numbers are clamped: opacity 1.7 becomes 1.0 and scale 0.1 becomes
        // MIN_SCALE. Unknown keys such as screenMode Fullscreen and msaaMode 16x fall back to the
        // defaults, and renderResolution 8k lands on PERF_720P.
        val clamped = load("""{ "settingsVersion": 3, "globalOpacity": 1.7, "globalScale": 0.1, "screenMode": "Fullscreen",
            "renderResolution": "8k", "msaaMode": "16x", "safeTextureResolve": true }""")
        assertEquals(1.0f, clamped.globalOpacity)
        assertEquals(AppSettings.MIN_SCALE, clamped.globalScale)
        assertEquals(defaults.screenMode, clamped.screenMode)
        assertEquals(RenderResolution.PERF_720P, clamped.renderResolution)
        assertEquals(defaults.msaaMode, clamped.msaaMode)
        assertTrue(clamped.safeTextureResolve)

        // A non-numeric opacity string gives DEFAULT_OPACITY rather than NaN.
        assertEquals(AppSettings.DEFAULT_OPACITY, load("""{ "settingsVersion": 3, "globalOpacity": "NaN" }""").globalOpacity)
        // The legacy scale key maps to a guest resolution; the new key wins when both are present.
        assertEquals(GuestResolution.RES_480P, load("""{ "settingsVersion": 3, "internalRenderScale": "0.6667" }""").guestResolution)
        assertEquals(GuestResolution.RES_1080P, load("""{ "settingsVersion": 3, "internalRenderScale": "1.0", "guestResolution": "1080p" }""").guestResolution)
        // Unparseable JSON yields the defaults, and the next check expects the bad file to stay on
        // disk unchanged rather than be overwritten.
        assertEquals(defaults, load("{ not json"))
        assertTrue(settingsFile.readText().startsWith("{ not"))
    }

    @Test
    fun touchLayoutMergesSavedControlsById() {
        val file = File(app.filesDir, "touch_layout.json")
        // The btn_p entry has an out-of-range normX and opacity, and btn_extra has an id the
        // defaults do not contain.
        file.writeText("""[ { "id": "btn_p", "normX": 1.5, "normY": 0.2, "opacity": 0 }, { "id": "btn_extra", "normX": 0.5 } ]""")
        val layout = TouchLayoutManager.load(app)
        // The expected order is the default order, with unknown saved ids appended after it.
        assertEquals(TouchLayoutManager.createDefaults().map { it.id } + "btn_extra", layout.map { it.id })
        val p = layout.first { it.id == TouchLayoutManager.ID_BTN_P }
        // normX 1.5 is expected to clamp to 0.97 and opacity 0 to rise to 0.15, while normY 0.2 is
        // kept.
        assertEquals(0.97f to 0.2f, p.normX to p.normY)
        assertEquals(0.15f, p.opacity)

        // An entry without an id is dropped, which leaves exactly the defaults.
        file.writeText("""[ { "normX": 0.5 } ]""")
        assertEquals(TouchLayoutManager.createDefaults(), TouchLayoutManager.load(app))
    }

    @Test
    fun fromKeyFallbacks() {
        // Some fromKey functions fall back to a value and others return null. GuestResolution also
        // accepts scale strings, mapping 1.0 to RES_720P and 0.5 to RES_480P, and rejects 720P.
        assertEquals(TouchControlMode.AUTO, TouchControlMode.fromKey("bogus"))
        assertEquals(RenderResolution.PERF_720P, RenderResolution.fromKey(null))
        assertNull(MsaaMode.fromKey("bogus"))
        assertNull(ScreenMode.fromKey("Fullscreen"))
        assertNull(GuestResolution.fromKey("720P"))
        assertEquals(GuestResolution.RES_720P, GuestResolution.fromKey("1.0"))
        assertEquals(GuestResolution.RES_480P, GuestResolution.fromKey("0.5"))
    }

    @Test
    fun keyHandlerCancelsImportsAndClosesModals() {
        val calls = mutableListOf<String>()
        // Builds a fresh handler for each call, with callbacks that log to calls, so the final
        // assertion checks the order and count of every callback across all cases.
        fun handle(modal: LauncherModal, code: Int, action: Int = AndroidKeyEvent.ACTION_DOWN) =
            LauncherModalKeyHandler(modal, { calls += "cancel" }, { calls += "dismiss" })
                .onKeyEvent(KeyEvent(AndroidKeyEvent(action, code)))

        // Back during an import is consumed and calls cancel, and B in settings is consumed and
        // calls dismiss. A key-up, or any key with no modal open, is not consumed and calls
        // nothing.
        assertTrue(handle(LauncherModal.Importing(ImportProgress("Copying")), AndroidKeyEvent.KEYCODE_BACK))
        assertTrue(handle(LauncherModal.Settings, AndroidKeyEvent.KEYCODE_BUTTON_B))
        assertFalse(handle(LauncherModal.Settings, AndroidKeyEvent.KEYCODE_BACK, AndroidKeyEvent.ACTION_UP))
        assertFalse(handle(LauncherModal.None, AndroidKeyEvent.KEYCODE_BACK))
        assertEquals(listOf("cancel", "dismiss"), calls)
    }
}
