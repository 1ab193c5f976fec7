package com.obromex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obromex.app.data.AppSettings
import com.obromex.app.data.GameDataImporter
import com.obromex.app.data.ImportProgress
import com.obromex.app.data.ImportResult
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class GameDataImporterTest {
    @get:Rule val temp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val progress = mutableListOf<ImportProgress>()
    private val unpacked get() = AppSettings.getUnpackedDir(app)

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        FolderDocumentsProvider.register()
        FolderDocumentsProvider.gate = null
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun import(dir: File): ImportResult = runBlocking {
        GameDataImporter.importFromTreeUri(app, FolderDocumentsProvider.treeUri(dir)) { progress += it }
    }

    private fun oldInstall() = makeGameFolder(unpacked.apply { mkdirs() }).also { File(it, "old.txt").writeText("old") }

    @Test
    fun importsTheUnpackedChildAndNormalisesTheXexName() {
        val picked = temp.newFolder("picked")
        makeGameFolder(File(picked, "_unpacked"), xexName = "Default.XEX")
        val result = import(picked) as ImportResult.Success
        assertEquals(2, result.copiedFiles)
        assertEquals(unpacked, result.targetDir)
        assertTrue(AppSettings.hasValidGameData(app))
        assertEquals("stage data", File(unpacked, "media/stage.bin").readText())
        assertEquals(100, progress.last().percent)
        assertTrue(progress.any { it.currentPath == "media/stage.bin" })
    }

    @Test
    fun failuresKeepTheOldInstall() {
        oldInstall()
        val noXex = temp.newFolder("noxex").apply { File(this, "readme.txt").writeText("x") }
        assertTrue((import(noXex) as ImportResult.Error).message.startsWith("Could not find 'default.xex'"))
        assertTrue((import(File(temp.root, "missing")) as ImportResult.Error).message.contains("not a readable directory"))

        // A file that cannot be read fails the copy; staging is dropped and the old tree stays.
        val broken = makeGameFolder(temp.newFolder("broken"))
        File(broken, "media/locked.bin").writeText("x")
        assertTrue((import(broken) as ImportResult.Error).message.startsWith("Import failed:"))
        // An empty default.xex fails validation.
        val empty = temp.newFolder("emptyxex").apply { File(this, "default.xex").createNewFile() }
        assertTrue((import(empty) as ImportResult.Error).message.startsWith("Validation failed"))

        assertTrue(File(unpacked, "old.txt").isFile)
        assertEquals(4096L, File(unpacked, "default.xex").length())
        assertFalse(File(unpacked.parentFile, "_unpacked_staging").exists())
    }

    @Test
    fun cancelLeavesTheOldInstall() = runBlocking {
        oldInstall()
        val picked = makeGameFolder(temp.newFolder("picked"))
        val gate = CountDownLatch(1)
        FolderDocumentsProvider.gate = gate
        val job = async(Dispatchers.Default) {
            GameDataImporter.importFromTreeUri(app, FolderDocumentsProvider.treeUri(picked)) { progress += it }
        }
        repeat(500) { if (progress.none { it.message.startsWith("Copying") }) Thread.sleep(10) }
        assertTrue(progress.any { it.message.startsWith("Copying") })
        job.cancel()
        gate.countDown()
        job.join()
        assertTrue(File(unpacked, "old.txt").isFile)
        assertFalse(File(unpacked.parentFile, "_unpacked_staging").exists())
    }
}
