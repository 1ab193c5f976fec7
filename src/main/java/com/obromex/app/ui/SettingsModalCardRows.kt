/*
 * Builds settings rows for a lazy list: three groups of option chips and two full-width action
 * buttons. Each chip group draws a section header, then places one chip per option across the row
 * with equal weight, marking the chip that equals the current setting as selected. A chip tap
 * changes no state itself; it hands a modified copy of the settings to onSettingsChanged, so the
 * caller owns the stored value and the recomposition that follows. The two buttons pass taps
 * straight to caller callbacks through SettingsButtonRow.
 */
package com.obromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obromex.app.data.AppSettings
import com.obromex.app.data.GuestResolution
import com.obromex.app.data.RenderResolution

/**
 * The LazyItemScope receiver means these rows can only be called inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.GuestResolutionSetting(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    SettingsSectionHeader("GUEST RESOLUTION")
    Spacer(Modifier.height(5.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per enum entry, in declaration order, so adding an entry adds a chip.
        // weight(1f) gives every chip the same share of the row after the 8 dp gaps.
        GuestResolution.entries.forEach { option ->
            SettingsOptionChip(
                option.label,
                option.subtitle,
                settings.guestResolution == option,
                Modifier.weight(1f)
            ) {
                // Only guestResolution changes in the copied settings.
                onSettingsChanged(settings.copy(guestResolution = option))
            }
        }
    }
}

@Composable
internal fun LazyItemScope.DisplaySurfaceSetting(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    SettingsSectionHeader("DISPLAY SURFACE")
    Spacer(Modifier.height(5.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection compares with renderResolution the same way the row above compares with
        // guestResolution.
        RenderResolution.entries.forEach { option ->
            SettingsOptionChip(
                option.label,
                option.subtitle,
                settings.renderResolution == option,
                Modifier.weight(1f)
            ) {
                // Only renderResolution changes in the copied settings.
                onSettingsChanged(settings.copy(renderResolution = option))
            }
        }
    }
}

@Composable
internal fun LazyItemScope.SkipIntroLogosSetting(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit
) {
    SettingsSectionHeader("SKIP INTRO LOGOS")
    Spacer(Modifier.height(5.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each element destructures into a skip value and a pair of labels, whose first and second
        // take the places that option.label and option.subtitle take in the rows above.
        SkipIntroOptions.forEach { (skip, labels) ->
            SettingsOptionChip(
                labels.first,
                labels.second,
                settings.skipIntroLogos == skip,
                Modifier.weight(1f)
            ) {
                // Only skipIntroLogos changes in the copied settings.
                onSettingsChanged(settings.copy(skipIntroLogos = skip))
            }
        }
    }
}

@Composable
internal fun LazyItemScope.UpdatesSetting(onOpenReleasesPage: () -> Unit) {
    // The tap goes straight to onOpenReleasesPage; this row keeps no state of its own.
    SettingsButtonRow("CHECK FOR UPDATES", Color(0xFF1A4AA8), CyanGlow, onOpenReleasesPage)
}

@Composable
internal fun LazyItemScope.ResetDefaultsSetting(onResetSettingsAndLayout: () -> Unit) {
    // Only the label and colours differ from the updates row; the reset itself is left entirely to
    // onResetSettingsAndLayout.
    SettingsButtonRow("RESET TO DEFAULTS", Color(0xFF8C1D24), Color(0xFFFF9EA6), onResetSettingsAndLayout)
}

/** A one-line button row, drawn like the EDIT TOUCH LAYOUT row. */
@Composable
private fun SettingsButtonRow(label: String, fill: Color, border: Color, onClick: () -> Unit) {
    // Modifier order matters here. Background, border and clickable come before padding, so the
    // fill, outline and tap target all cover the padded area, not just the text.
    Box(
        Modifier
            .fillMaxWidth()
            .background(fill, ChipShape)
            .border(1.5.dp, border, ChipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps every row one line high; a longer label is cut off rather than
        // wrapped.
        Text(
            label,
            color = Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}
