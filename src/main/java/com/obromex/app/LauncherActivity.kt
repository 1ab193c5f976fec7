/*
 * Runs the launcher screen: Compose state fields hold data readiness, settings and the open modal,
 * and the screen's callbacks change them. Disk work (loading or saving settings, checking game
 * data, listing mods, importing) runs in lifecycleScope coroutines on Dispatchers.IO, and the
 * results are written back to state on the main thread. onCreate and onResume both refresh
 * settings and readiness. Play either starts the game or checks the disk again. A folder picked
 * through the SAF picker starts an import that reports progress, then rechecks readiness and may
 * start the game. Refresh, save and import each keep one Job, so a new call cancels the previous
 * one, and onDestroy cancels all three.
 */
package com.obromex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.obromex.app.data.AppSettings
import com.obromex.app.data.GameDataImporter
import com.obromex.app.data.ImportProgress
import com.obromex.app.data.ImportResult
import com.obromex.app.data.UpdateChecker
import com.obromex.app.input.TouchLayoutManager
import com.obromex.app.ui.LauncherModal
import com.obromex.app.ui.Y2kLauncherScreen
import com.obromex.app.ui.applyImmersiveFullscreen
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LauncherActivity : ComponentActivity() {

    /**
     * These are Compose snapshot state, so assigning them recomposes the screen. dataReady starts
     * false until the first refresh finishes, so an early Play click takes the disk-check path.
     */
    private var dataReady by mutableStateOf(false)
    private var settings by mutableStateOf(AppSettings())
    private var activeModal by mutableStateOf<LauncherModal>(LauncherModal.None)
    private var importJob: Job? = null
    /**
     * Set to true only by the "select folder for play" callback and to false by the plain import
     * callback. It is read after a successful import to decide whether to start the game.
     */
    private var launchAfterImport = false

    /**
     * Only the latest refresh and save jobs are kept; starting a new one cancels the one stored
     * here.
     */
    private var refreshJob: Job? = null
    private var saveJob: Job? = null

    /**
     * Registered in a field initializer, so registration runs during construction, before the
     * activity starts, as the Activity Result API requires. If the user backs out of the picker,
     * the Uri is null and nothing happens; launchAfterImport keeps whatever the button set.
     */
    private val safTreePicker: ActivityResultLauncher<Uri?> = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { treeUri ->
        if (treeUri != null) {
            beginSafImport(treeUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            Y2kLauncherScreen(
                dataReady = dataReady,
                settings = settings,
                activeModal = activeModal,
                onPlayClick = ::handlePlayClick,
                onOpenSettings = { activeModal = LauncherModal.Settings },
                onOpenMultiplayer = { activeModal = LauncherModal.Multiplayer },
                onOpenMods = ::openModsModal,
                onDataImportClick = {
                    launchAfterImport = false
                    safTreePicker.launch(null)
                },
                onSelectGameFolderForPlay = {
                    activeModal = LauncherModal.None
                    launchAfterImport = true
                    safTreePicker.launch(null)
                },
                onCancelImport = {
                    importJob?.cancel()
                },
                onSettingsChanged = { updatedSettings ->
                    settings = updatedSettings
                    saveJob?.cancel()
                    val appCtx = applicationContext
                    saveJob = lifecycleScope.launch(Dispatchers.IO) {
                        // Receives the application context rather than the activity, so the IO job
                        // holds no reference to the activity. Settings state has already changed
                        // before this write.
                        updatedSettings.save(appCtx)
                    }
                },
                onEditControlsLayout = {
                    activeModal = LauncherModal.None
                    startActivity(Intent(this@LauncherActivity, LayoutEditorActivity::class.java))
                },
                onResetSettingsAndLayout = {
                    // Reset and save run on Dispatchers.IO, off the main thread.
                    val appCtx = applicationContext
                    lifecycleScope.launch {
                        // The touch layout is reset before default settings are built and saved.
                        // Settings state changes only after both finish, back on the main thread.
                        val defaults = withContext(Dispatchers.IO) {
                            TouchLayoutManager.resetDefaults(appCtx)
                            AppSettings.defaultForDevice().also { it.save(appCtx) }
                        }
                        settings = defaults
                        Toast.makeText(
                            this@LauncherActivity,
                            "Touch layout & settings reset to device defaults.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
                onOpenReleasesPage = ::openReleasesPage,
                onDismissModal = { activeModal = LauncherModal.None },
            )
        }

        // Immersive mode is reapplied here, in onResume and whenever the window regains focus.
        applyImmersiveFullscreen(this)
        // On first launch onCreate and onResume both call this, and the second call cancels the
        // first through refreshJob.
        refreshStateAsync()
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveFullscreen(this)
        refreshStateAsync()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersiveFullscreen(this)
    }

    override fun onDestroy() {
        importJob?.cancel()
        refreshJob?.cancel()
        saveJob?.cancel()
        super.onDestroy()
    }

    /**
     * Reads settings and checks game data in a single IO block, then assigns both fields together
     * on the main thread.
     */
    private fun refreshStateAsync() {
        refreshJob?.cancel()
        val appCtx = applicationContext
        refreshJob = lifecycleScope.launch {
            val (loadedSettings, hasData) = withContext(Dispatchers.IO) {
                val loadedSettings = AppSettings.load(appCtx)
                loadedSettings to AppSettings.hasValidGameData(appCtx)
            }
            settings = loadedSettings
            dataReady = hasData
        }
    }

    private fun openReleasesPage() {
        if (!UpdateChecker.openReleasesPage(this)) {
            Toast.makeText(
                this,
                "No browser found. Visit https://updates.example/releases",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * The fast path trusts cached dataReady. Otherwise the disk is checked again, because data may
     * have appeared since the last refresh. This check is not stored in a Job, so repeated clicks
     * each run their own check.
     */
    private fun handlePlayClick() {
        if (dataReady) {
            startActivity(Intent(this, ObroMexActivity::class.java))
        } else {
            val appCtx = applicationContext
            lifecycleScope.launch {
                val hasData = withContext(Dispatchers.IO) {
                    AppSettings.hasValidGameData(appCtx)
                }
                dataReady = hasData
                if (hasData) {
                    startActivity(Intent(this@LauncherActivity, ObroMexActivity::class.java))
                } else {
                    activeModal = LauncherModal.DataRequired
                }
            }
        }
    }

    /**
     * Makes sure the mods directory exists, then lists it sorted case-insensitively with
     * Locale.ROOT. For example, "b.zip" and "A" come out as "A", "b.zip". Each entry is paired
     * with whether it is a directory. If listFiles returns null, the list is empty.
     */
    private fun openModsModal() {
        val appCtx = applicationContext
        lifecycleScope.launch {
            val (path, entries) = withContext(Dispatchers.IO) {
                val modsDir = AppSettings.ensureModsDir(appCtx)
                val list = modsDir.listFiles()
                    ?.sortedBy { it.name.lowercase(Locale.ROOT) }
                    ?.map { it.name to it.isDirectory }
                    ?: emptyList()
                modsDir.absolutePath to list
            }
            activeModal = LauncherModal.Mods(path, entries)
        }
    }

    /**
     * Cancels any running import first. The Importing modal appears at once, before the importer
     * reports progress, and each progress callback replaces it.
     */
    private fun beginSafImport(treeUri: Uri) {
        importJob?.cancel()
        activeModal = LauncherModal.Importing(ImportProgress("Preparing SAF import..."))

        importJob = lifecycleScope.launch {
            // A cancelled job gets no result back from the importer's withContext, so its
            // cancellation is read as the Cancelled outcome.
            val result = try {
                GameDataImporter.importFromTreeUri(
                    context = this@LauncherActivity,
                    treeUri = treeUri,
                    onProgress = { progress ->
                        activeModal = LauncherModal.Importing(progress)
                    },
                )
            } catch (cancelled: CancellationException) {
                ImportResult.Cancelled
            }
            // Readiness is recomputed on IO after every outcome, including Error and Cancelled, so
            // the Play button follows what is on disk. The outer NonCancellable keeps its result
            // after a cancel, since a cancelled caller drops what a dispatcher switch returns.
            dataReady = withContext(NonCancellable) {
                withContext(Dispatchers.IO) { AppSettings.hasValidGameData(this@LauncherActivity) }
            }

            // Success closes the modal and shows the copied-file count. The game starts only if
            // the play path asked for it and the fresh disk check passed, so a Success followed by
            // a failed check just closes the modal. Error keeps a modal open with the message.
            // Cancelled closes the modal.
            when (result) {
                is ImportResult.Success -> {
                    activeModal = LauncherModal.None
                    Toast.makeText(
                        this@LauncherActivity,
                        "Imported ${result.copiedFiles} files cleanly!",
                        Toast.LENGTH_SHORT,
                    ).show()
                    if (launchAfterImport && dataReady) {
                        startActivity(Intent(this@LauncherActivity, ObroMexActivity::class.java))
                    }
                }
                is ImportResult.Error -> {
                    activeModal = LauncherModal.ImportError(result.message)
                }
                ImportResult.Cancelled -> {
                    activeModal = LauncherModal.None
                    Toast.makeText(
                        this@LauncherActivity,
                        "Game data import cancelled.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }
}
