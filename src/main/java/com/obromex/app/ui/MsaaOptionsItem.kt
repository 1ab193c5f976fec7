/*
 * Renders the MSAA section of a settings list: a header, a 5 dp gap, then a row of equal-width
 * chips, one per MsaaMode labelled by its label and subtitle, with the chip matching
 * settings.msaaMode shown as selected.
 */
package com.obromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obromex.app.data.AppSettings
import com.obromex.app.data.MsaaMode

@Composable
internal fun LazyItemScope.MsaaOptionsItem(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    SettingsSectionHeader("ANTI-ALIASING (MSAA)")
    Spacer(Modifier.height(5.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // entries follows declaration order, so each new MsaaMode constant adds a chip and shrinks
        // the others, since every chip takes weight 1f.
        MsaaMode.entries.forEach { option ->
            SettingsOptionChip(
                option.label,
                option.subtitle,
                settings.msaaMode == option,
                Modifier.weight(1f)
            ) {
                onSettingsChanged(settings.copy(msaaMode = option))
            }
        }
    }
}
