package com.obromex.app.data

import androidx.documentfile.provider.DocumentFile

/**
 * Private to this file, so no other file can construct or read it.
 */
private data class SafCopyEntry(
    val source: DocumentFile,
    val relativePath: String,
    val size: Long
)
