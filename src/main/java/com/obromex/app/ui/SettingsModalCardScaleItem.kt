/*
 * Renders a titled slider that sets the size of the touch controls. Each drag step passes a copy
 * of settings with the new globalScale to onSettingsChanged, and the thumb follows only once the
 * caller stores that value and recomposes.
 */
package com.obromex.app.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obromex.app.data.AppSettings
import kotlin.math.roundToInt

@Composable
internal fun LazyItemScope.SettingsModalCardScaleItem(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    // The scale factor is shown as a rounded percentage, so 1.25 displays as 125%.
    SettingsSectionHeader("TOUCH CONTROLS SCALE (" + (settings.globalScale * 100).roundToInt() + "%)")
    androidx.compose.material3.Slider(
        value = settings.globalScale,
        onValueChange = { onSettingsChanged(settings.copy(globalScale = it)) },
        valueRange = AppSettings.MIN_SCALE..AppSettings.MAX_SCALE,
        modifier = Modifier.height(26.dp),
        colors = androidx.compose.material3.SliderDefaults.colors(
            thumbColor = CyanGlow,
            activeTrackColor = SegaBlueTop,
            inactiveTrackColor = Color(0x552B4C8C)
        )
    )
}
