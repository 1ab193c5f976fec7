/*
 * Renders a titled row of option chips for the safe texture resolve setting, one chip per entry in
 * SafeTextureResolveOptions, each with an equal share of the width. The class keeps no state of
 * its own. It reads the current AppSettings and reports a tap by passing onSettingsChanged a copy
 * with only safeTextureResolve replaced, so the caller must store it and supply the new settings
 * for the highlight to move.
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

class SafeTextureResolveItem(
    private val settings: AppSettings,
    private val onSettingsChanged: (AppSettings) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSectionHeader("SAFE TEXTURE RESOLVE")
        Spacer(Modifier.height(5.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            SafeTextureResolveOptions.forEach { (enabled, labels) ->
                val (label, subtitle) = labels
                // If the stored value matches none of the options, no chip is highlighted.
                val selected = settings.safeTextureResolve == enabled
                SettingsOptionChip(
                    label = label,
                    subtitle = subtitle,
                    selected = selected,
                    modifier = Modifier.weight(1f)
                ) {
                    // Tapping the chip that is already selected still emits a copy carrying the
                    // same value, and copy keeps every other setting unchanged.
                    onSettingsChanged(
                        settings.copy(
                            safeTextureResolve = enabled
                        )
                    )
                }

            }
        }
    }
}
