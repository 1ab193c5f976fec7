/*
 * Draws one full-width, clickable, bordered chip with a fixed label that calls the supplied
 * callback when tapped. The class holds only that callback and renders through an extension
 * composable on LazyItemScope, so Content can only be called from inside a lazy list item.
 */
package com.obromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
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

/**
 * "Edit Touch Layout" button shown in the launcher settings list.
 */
class EditControlsLayoutItem(
    private val onEditControlsLayout: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding is applied after clickable, so the touch target covers the whole box, including
        // the padded area around the label.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF0E7A50), ChipShape)
                .border(1.5.dp, Color(0xFF66FFC0), ChipShape)
                .clickable(onClick = onEditControlsLayout)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "EDIT TOUCH LAYOUT",
                color = Color.White,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
        }
    }
}
