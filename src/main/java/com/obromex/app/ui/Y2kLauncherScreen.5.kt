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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obromex.app.data.AppSettings

private val TabShape = RoundedCornerShape(9.dp)

private val ChipSelectedBg = Color(0xFFE6F0FF)

internal val ChipUnselectedBg = Color(0xFFF6F8FB)

private val ChipSelectedText = Color(0xFF174690)

internal val ChipUnselectedText = Color(0xFF58657A)

private val ChipSelectedBorder = Color(0xFF7A9AB6)

internal val ChipUnselectedBorder = Color(0xFFC9D2DE)

@Composable
private fun SettingsModalCard(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit,
    onEditControlsLayout: () -> Unit,
    onResetSettingsAndLayout: () -> Unit,
    onOpenReleasesPage: () -> Unit,
    onDismiss: () -> Unit
) {
    // Plain remember, not rememberSaveable, so the tab goes back to VIDEO whenever this card
    // leaves composition or the activity is recreated.
    var selectedTab by remember { mutableStateOf(SettingsTab.VIDEO) }
    Y2kGlassModalCard(
        "SETTINGS",
        "Video, Touch Controls & General Preferences",
        true,
        false,
        true,
        onDismiss
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chips follow enum declaration order. A new SettingsTab entry adds a chip
            // automatically, and the when below will not compile until it gets a branch.
            SettingsTab.entries.forEach { tab ->
                val selected = selectedTab == tab
                // Equal weights give every chip the same width whatever its label. The clickable
                // comes before the padding, so the padded area also takes taps, and background and
                // border are drawn outside that padding.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            color = if (selected) ChipSelectedBg else ChipUnselectedBg,
                            shape = TabShape
                        )
                        .border(
                            width = if (selected) 1.5.dp else 1.dp,
                            color = if (selected) ChipSelectedBorder else ChipUnselectedBorder,
                            shape = TabShape
                        )
                        .clickable { selectedTab = tab }
                        .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // With maxLines = 1 a long label is cut off instead of wrapping, which keeps
                    // all chips at the same height.
                    Text(
                        text = tab.label,
                        color = if (selected) ChipSelectedText else ChipUnselectedText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the list whatever height is left below the tab row and spacer. A
        // LazyColumn needs that bounded height in order to scroll.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the selected tab's items are emitted, so switching tabs swaps the whole item
            // set. Keys must stay unique within a branch, because duplicate keys in one LazyColumn
            // throw at runtime.
            when (selectedTab) {
                SettingsTab.VIDEO -> {
                    item(key = "screen_mode") {
                        ScreenModeSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "guest_resolution") {
                        GuestResolutionSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "display_surface") {
                        DisplaySurfaceSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "msaa") {
                        MsaaSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "offscreen_rt") {
                        OffscreenRtSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "frame_skip") {
                        FrameSkipSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "safe_texture_resolve") {
                        SafeTextureResolveSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                }
                SettingsTab.CONTROLS -> {
                    item(key = "touch_mode") {
                        TouchModeSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    // The controls-layout, updates and reset rows receive only their callbacks,
                    // not the settings.
                    item(key = "edit_touch_layout") {
                        EditTouchLayoutSetting(onEditControlsLayout = onEditControlsLayout)
                    }
                    item(key = "touch_opacity") {
                        TouchOpacitySetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "touch_scale") {
                        TouchScaleSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                }
                SettingsTab.GENERAL -> {
                    item(key = "skip_intro_logos") {
                        SkipIntroLogosSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "updates") {
                        UpdatesSetting(onOpenReleasesPage = onOpenReleasesPage)
                    }
                    item(key = "reset_defaults") {
                        ResetDefaultsSetting(onResetSettingsAndLayout = onResetSettingsAndLayout)
                    }
                }
            }
        }
    }
}
