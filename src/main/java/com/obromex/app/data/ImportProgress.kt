package com.obromex.app.data

/**
 * percent is stored separately, not computed from filesProcessed and totalFiles.
 */
data class ImportProgress(
    val message: String,
    val filesProcessed: Int = 0,
    val totalFiles: Int = 0,
    val currentPath: String = "",
    val percent: Int = 0
)
