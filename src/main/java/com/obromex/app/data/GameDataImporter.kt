/*
 * Copies an unpacked game folder chosen through the Storage Access Framework into the app's own
 * unpacked-data directory. importFromTreeUri locates the folder holding default.xex through
 * resolveSourceRoot, builds a flat list of files with collectFiles, and then copies each file into
 * a staging directory next to the destination. Progress updates go to the caller's callback on the
 * main dispatcher. After the copied default.xex passes a check, the old install is moved aside,
 * the staged tree is renamed into place, and the backup is deleted. Any failure or cancellation
 * deletes the staging directory and returns an ImportResult instead of throwing.
 */
package com.obromex.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object GameDataImporter {
    /**
     * The shared copy buffer and both buffered streams use this size.
     */
    private const val BUFFER_BYTES = 64 * 1024

    suspend fun importFromTreeUri(
        context: Context,
        treeUri: Uri,
        onProgress: suspend (ImportProgress) -> Unit
    ): ImportResult = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val resolver = appContext.contentResolver
        // Declared outside the try so that both catch blocks can delete a partly filled staging
        // tree.
        var stagingDirectory: File? = null

        try {
            // A failure to persist the grant is ignored, and the import goes on with whatever
            // access the picker granted.
            runCatching {
                resolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            // The callback is always invoked on the main dispatcher, while the scanning and
            // copying stay on IO.
            withContext(Dispatchers.Main) {
                onProgress(
                    ImportProgress(
                        message = "Scanning selected directory..."
                    )
                )
            }

            val root = DocumentFile.fromTreeUri(appContext, treeUri)
            if (root == null || !root.isDirectory) {
                return@withContext ImportResult.Error("Selected URI is not a readable directory.")
            }

            // The default.xex may live at the root of the selected folder
            // OR inside an `_unpacked/` subfolder.
            val sourceRoot = resolveSourceRoot(root)
                ?: return@withContext ImportResult.Error(
                    "Could not find 'default.xex' in the selected folder (or inside an '_unpacked' subfolder). " +
                        "Please select the unpacked game folder containing default.xex."
                )

            val files = mutableListOf<SafCopyEntry>()
            collectFiles(
                dir = sourceRoot,
                prefix = "",
                out = files
            )
            // Scanning a large tree can be slow, so cancellation is checked again before any files
            // are written.
            currentCoroutineContext().ensureActive()

            if (files.isEmpty()) {
                return@withContext ImportResult.Error("No files found inside the selected directory.")
            }

            val destination = AppSettings.getUnpackedDir(appContext)
            val unpackedParent = destination.parentFile
            if (unpackedParent != null && !unpackedParent.exists() && !unpackedParent.mkdirs()) {
                return@withContext ImportResult.Error(
                    "Unable to create storage directory: $unpackedParent"
                )
            }

            // Stage into a sibling directory first so a partial/failed import never
            // corrupts an existing, working install on the device.
            stagingDirectory = File(unpackedParent, "_unpacked_staging").also { staging ->
                staging.deleteRecursively()
                // Any leftover staging tree is deleted first, so mkdirs should create a fresh
                // directory, and false means it could not.
                if (!staging.mkdirs()) {
                    return@withContext ImportResult.Error("Unable to create temporary staging directory.")
                }
            }

            // Negative sizes count as zero, so files of unknown length add nothing to the byte
            // total.
            val totalBytes = files.sumOf { it.size.coerceAtLeast(0L) }
            val totalFiles = files.size
            var filesProcessed = 0
            var copiedBytes = 0L
            val buffer = ByteArray(BUFFER_BYTES)

            withContext(Dispatchers.Main) {
                onProgress(
                    ImportProgress(
                        message = "Copying $totalFiles game files...",
                        totalFiles = totalFiles
                    )
                )
            }

            for (entry in files) {
                // A CancellationException from any of these checks is turned into
                // ImportResult.Cancelled by the catch at the bottom.
                currentCoroutineContext().ensureActive()

                // relativePath uses '/' separators built by collectFiles, so nested entries
                // recreate their subfolders under staging.
                val targetFile = File(stagingDirectory, entry.relativePath)
                val targetParent = targetFile.parentFile
                if (targetParent != null && !targetParent.exists() && !targetParent.mkdirs()) {
                    throw IOException("Failed to create folder: $targetParent")
                }

                val input = resolver.openInputStream(entry.source.uri)
                    ?: throw IOException("Cannot open input stream for ${entry.relativePath}")

                // Passing false to FileOutputStream truncates any existing file, and use closes
                // both streams even when the copy loop throws.
                BufferedInputStream(input, buffer.size).use { bufferedInput ->
                    BufferedOutputStream(FileOutputStream(targetFile, false), buffer.size).use { output ->
                        while (true) {
                            // Checked on each chunk so that cancelling stops promptly in the
                            // middle of a large file.
                            currentCoroutineContext().ensureActive()
                            val read = bufferedInput.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            copiedBytes += read
                        }
                        output.flush()
                    }
                }

                filesProcessed += 1
                // Byte-based when sizes are known: 50 of 200 bytes gives 25. Otherwise it is
                // file-based: 3 of 4 files gives 75.
                val percent = when {
                    totalBytes > 0L -> ((copiedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                    else -> ((filesProcessed * 100) / totalFiles.coerceAtLeast(1)).coerceIn(0, 100)
                }

                val snapshot = ImportProgress(
                    message = "Importing ($filesProcessed / $totalFiles files • $percent%)",
                    filesProcessed = filesProcessed,
                    totalFiles = totalFiles,
                    currentPath = entry.relativePath,
                    percent = percent
                )
                withContext(Dispatchers.Main) {
                    onProgress(snapshot)
                }
            }

            // collectFiles renamed a top-level default.xex of any case to this exact name, so a
            // case-sensitive lookup works here.
            val importedXex = File(stagingDirectory, "default.xex")
            if (!importedXex.isFile || importedXex.length() <= 0L) {
                stagingDirectory.deleteRecursively()
                return@withContext ImportResult.Error(
                    "Validation failed: imported folder is missing a valid default.xex."
                )
            }

            withContext(Dispatchers.Main) {
                onProgress(
                    ImportProgress(
                        message = "Finalizing game data...",
                        filesProcessed = filesProcessed,
                        totalFiles = totalFiles,
                        percent = 100
                    )
                )
            }

            // Any stale backup from an earlier run is removed so the rename below can use this
            // name.
            val backupDirectory = File(unpackedParent, "_unpacked_prev")
            backupDirectory.deleteRecursively()

            // Swap the new staged tree into place. If the move fails, the previous
            // unpacked directory is restored from the backup when possible.
            if (destination.exists() && !destination.renameTo(backupDirectory)) {
                // The old directory could not be moved aside, so delete it.
                destination.deleteRecursively()
            }
            // If this fails, the old tree is restored from the backup only when nothing now
            // occupies the destination.
            val installed = stagingDirectory.renameTo(destination)
            if (!installed) {
                if (backupDirectory.exists() && !destination.exists()) {
                    backupDirectory.renameTo(destination)
                }
                throw IOException("Failed to move staged data to $destination")
            }
            // The backup is only deleted once the new tree is in place.
            backupDirectory.deleteRecursively()

            ImportResult.Success(
                copiedFiles = filesProcessed,
                targetDir = destination
            )
        } catch (cancelled: CancellationException) {
            stagingDirectory?.deleteRecursively()
            ImportResult.Cancelled
        } catch (ex: Exception) {
            stagingDirectory?.deleteRecursively()
            ImportResult.Error("Import failed: ${ex.message ?: "unknown error"}")
        }
    }

    /**
     * Picks the correct folder to copy from. Accepts either the directory that already
     * directly contains `default.xex`, or a containing folder that holds an `_unpacked`
     * subfolder with `default.xex`.
     */
    fun resolveSourceRoot(root: DocumentFile): DocumentFile? {
        // Returns the selected folder itself when it holds default.xex, and otherwise its
        // '_unpacked' child, which must also be a directory holding default.xex.
        if (findChildIgnoreCase(root, "default.xex") != null) return root
        val unpacked = findChildIgnoreCase(root, "_unpacked")
        if (unpacked != null && unpacked.isDirectory &&
            findChildIgnoreCase(unpacked, "default.xex") != null
        ) {
            return unpacked
        }
        return null
    }

    /**
     * Tries an exact-name lookup first and falls back to a case-insensitive scan of all children,
     * returning the first match.
     */
    private fun findChildIgnoreCase(dir: DocumentFile, expectedName: String): DocumentFile? {
        dir.findFile(expectedName)?.let { return it }
        return dir.listFiles().firstOrNull { it.name?.equals(expectedName, ignoreCase = true) == true }
    }

    suspend fun collectFiles(
        dir: DocumentFile,
        prefix: String,
        out: MutableList<SafCopyEntry>
    ) {
        // Walks the tree depth-first and appends only files to out; directories become part of the
        // path prefix instead.
        dir.listFiles().forEach { child ->
            currentCoroutineContext().ensureActive()
            // Children with a null or empty name are skipped because they cannot form a path.
            val rawName = child.name ?: return@forEach
            if (rawName.isEmpty()) return@forEach

            // Always store a top-level XEX as "default.xex" so the later lookup is reliable
            // even when the folder uses a different-case variant (e.g. "Default.XEX").
            val name = if (prefix.isEmpty() && rawName.equals("default.xex", ignoreCase = true)) {
                "default.xex"
            } else {
                rawName
            }
            // For example, prefix "media" and name "intro.bin" give "media/intro.bin", and
            // top-level entries have no leading slash.
            val relativePath = if (prefix.isEmpty()) name else "$prefix/$name"
            if (child.isDirectory) {
                collectFiles(child, relativePath, out)
            } else if (child.isFile) {
                // The size is read here and later drives the byte-based percentage.
                out += SafCopyEntry(source = child, relativePath = relativePath, size = child.length())
            }
        }
    }
}
