package com.obromex.app.data

import androidx.documentfile.provider.DocumentFile

/**
 * One file found by GameDataImporter.collectFiles: its document, its path below the import root
 * and its size.
 */
data class SafCopyEntry(
    val source: DocumentFile,
    val relativePath: String,
    val size: Long
)
