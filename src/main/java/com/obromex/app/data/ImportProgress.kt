package com.obromex.app.data

/**
 * percent is stored separately, not computed from copiedFiles and totalFiles.
 */
data class ImportProgress(
    val phase: String,
    val copiedFiles: Int = 0,
    val totalFiles: Int = 0,
    val currentFile: String = "",
    val percent: Int = 0
)
