/*
 * Renders a titled slider that sets the opacity of the touch controls. Each drag step passes a
 * copy of settings with the new globalOpacity to onSettingsChanged, and the slider only moves when
 * the caller feeds that stored value back in.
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
internal fun LazyItemScope.SettingsModalCardOpacityItem(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    // The fraction is shown as a rounded percentage, so 0.456 becomes 45.6 and displays as 46%.
    SettingsSectionHeader("TOUCH CONTROLS OPACITY (" + (settings.globalOpacity * 100).roundToInt() + "%)")
    androidx.compose.material3.Slider(
        value = settings.globalOpacity,
        onValueChange = { onSettingsChanged(settings.copy(globalOpacity = it)) },
        valueRange = AppSettings.MIN_OPACITY..AppSettings.MAX_OPACITY,
        modifier = Modifier.height(26.dp),
        colors = androidx.compose.material3.SliderDefaults.colors(
            thumbColor = CyanGlow,
            activeTrackColor = SegaBlueTop,
            inactiveTrackColor = Color(0x552B4C8C)
        )
    )
}
