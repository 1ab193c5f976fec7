/*
 * Import outcome: files copied into a directory, cancellation, or an error message.
 */
package com.obromex.app.data

import java.io.File

sealed interface ImportResult {
    data class Success(val copiedFiles: Int, val targetDir: File) : ImportResult
    data object Cancelled : ImportResult
    data class Error(val message: String) : ImportResult
}
