package com.obromex.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Intercepts Back / ButtonB to cancel a running import or
 * dismiss any open launcher modal. Returns true when the event
 * was consumed here.
 */
class LauncherModalKeyHandler(
    private val activeModal: LauncherModal,
    private val onCancelImport: () -> Unit,
    private val onDismissModal: () -> Unit
) {
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only KeyDown is handled, so the matching KeyUp returns false. With no modal open, the
        // event passes through.
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.ButtonB) && activeModal != LauncherModal.None) {
            // During an import, Back cancels the import rather than just closing the modal.
            if (activeModal is LauncherModal.Importing) {
                onCancelImport()
            } else {
                onDismissModal()
            }
            return true
        }
        return false
    }

}
