package com.obromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The same shape is used for both background and border, so they line up.
 */
internal val ChipShape = RoundedCornerShape(12.dp)

// Palettes
private val ChipSelectedBg         = Color(0xFF142414)
internal val ChipUnselectedBg       = Color(0xFF0D140A)
internal val ChipUnselectedText     = Color(0xFF909490)
private val ChipSelectedText       = Color(0xFFEEFFEA)
internal val ChipUnselectedSubText  = Color(0xFF6B706B)
private val ChipSelectedSubText    = Color(0xFF9FB79F)
private val ChipSelectedBorder     = Color(0xFF5FFF95)
internal val ChipUnselectedBorder   = Color(0xFF2A3028)

@Composable
internal fun SettingsSectionHeader(label: String) {
    Text(
        text     = label,
        color    = Color(0xFF8FE9FF),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun SettingsOptionChip(
    label: String,
    subLabel: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background and border come before clickable, and padding after it, so the whole chip
    // including its padding takes clicks and the content sits inside the border. Selection shows
    // by border width as well as color: 1.8 dp when selected, 1 dp otherwise.
    Column(
        modifier = modifier
            .background(if (selected) ChipSelectedBg else ChipUnselectedBg, ChipShape)
            .border(
                width = if (selected) 1.8.dp else 1.dp,
                color = if (selected) ChipSelectedBorder else ChipUnselectedBorder,
                shape = ChipShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A single line keeps long labels from growing the chip's height.
        Text(
            text     = label,
            color    = if (selected) ChipSelectedText else ChipUnselectedText,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // An empty subLabel drops the second line entirely, so such a chip is shorter than one
        // with a subLabel.
        if (subLabel.isNotEmpty()) {
            Text(
                text     = subLabel,
                color    = if (selected) ChipSelectedSubText else ChipUnselectedSubText,
                fontSize = 9.5.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun LobbyStubCard(title: String, body: String, modifier: Modifier = Modifier) {
    // Alpha 0x44 is about 27% opacity and 0x66 about 40%, so whatever is behind the card shows
    // through.
    Column(
        modifier = modifier
            .background(Color(0x440D204C), ChipShape)
            .border(1.2.dp, Color(0x667CA9E8), ChipShape)
            .padding(14.dp),
    ) {
        Text(
            text     = title,
            color    = Color(0xFFD5EAFF),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text       = body,
            color      = Color(0xFF91AFCF),
            fontSize   = 12.5.sp,
            lineHeight = 17.sp,
        )
    }
}
