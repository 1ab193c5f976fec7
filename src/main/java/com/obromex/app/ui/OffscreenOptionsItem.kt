/*
 * Renders the offscreen effects section of a settings list: a header, a 5 dp gap, then a row of
 * equal-width chips, one per OffscreenRtOptions entry, with the chip whose value equals
 * settings.offscreenRtHalfRes shown as selected.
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

@Composable
internal fun LazyItemScope.OffscreenOptionsItem(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    SettingsSectionHeader("OFFSCREEN EFFECTS (RTT)")
    Spacer(Modifier.height(5.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each entry splits into the halfRes value to store and a label pair, and tapping a chip
        // sends onSettingsChanged a copy that differs only in offscreenRtHalfRes.
        OffscreenRtOptions.forEach { (halfRes, labels) ->
            SettingsOptionChip(
                labels.first,
                labels.second,
                settings.offscreenRtHalfRes == halfRes,
                Modifier.weight(1f)
            ) {
                onSettingsChanged(settings.copy(offscreenRtHalfRes = halfRes))
            }
        }
    }
}
