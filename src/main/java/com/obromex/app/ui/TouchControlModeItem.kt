/*
 * Shows one chip per TouchControlMode value in an evenly weighted row under a section header,
 * highlighting the mode stored in AppSettings. A tap hands onSettingsChanged a copy of the
 * settings with only touchMode replaced, so the caller owns saving it and must pass the new
 * settings back for the highlight to move.
 */
package com.obromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obromex.app.data.AppSettings
import com.obromex.app.data.TouchControlMode

class TouchControlModeItem(
    private val settings: AppSettings,
    private val onSettingsChanged: (AppSettings) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSectionHeader("TOUCH CONTROLS MODE")
        Spacer(Modifier.height(5.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // entries follows declaration order, so adding a mode adds a chip and narrows every
            // chip, and the subtitles are left empty.
            TouchControlMode.entries.forEach { mode ->
                SettingsOptionChip(
                    label = mode.label,
                    subtitle = "",
                    selected = settings.touchMode == mode,
                    modifier = Modifier.weight(1f)
                ) {
                    onSettingsChanged(settings.copy(touchMode = mode))
                }

            }
        }
    }
}
