/*
 * Renders the aspect-ratio section of the settings list as a header, a 5dp gap and one row of
 * option chips, one per ScreenMode entry. It keeps no state: the chip whose mode equals
 * settings.screenMode is shown selected, and a tap passes a copy of settings with that mode to
 * onSettingsChanged, which must store it for the selection to change.
 */
package com.obromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obromex.app.data.AppSettings
import com.obromex.app.data.ScreenMode

@Composable
internal fun LazyItemScope.SettingsModalCardAspectRatioItem(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    SettingsSectionHeader("ASPECT RATIO")
    Spacer(modifier = Modifier.height(5.dp))
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f on each chip splits the row width evenly between all modes, after the 8dp
        // gaps.
        ScreenMode.entries.forEach { mode ->
            SettingsOptionChip(
                label = mode.label,
                subtitle = mode.subtitle,
                selected = settings.screenMode == mode,
                modifier = Modifier.weight(1f),
                onClick = { onSettingsChanged(settings.copy(screenMode = mode)) }
            )
        }
    }
}
