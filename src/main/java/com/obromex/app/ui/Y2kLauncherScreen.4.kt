package com.obromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obromex.app.data.AppSettings

// Accent colour shared by the launcher's modal cards.
private val CyanGlow = Color(0xFF3CEBFF)

@Composable
private fun LauncherModalContent(
    modal: LauncherModal,
    settings: AppSettings,
    unpackedPath: String,
    onSelectGameFolderForPlay: () -> Unit,
    onCancelImport: () -> Unit,
    onSettingsChange: (AppSettings) -> Unit,
    onSettingsAction1: () -> Unit,
    onSettingsAction2: () -> Unit,
    onSettingsAction3: () -> Unit,
    onDismissModal: () -> Unit,
) {
    // Exactly one card is drawn per modal state, and None draws nothing. The Importing card gets a
    // no-op dismiss, so dismissing it does nothing here and CANCEL IMPORT is the one way out from
    // this screen.
    when (modal) {
        LauncherModal.None -> Unit
        LauncherModal.DataRequired -> Y2kGlassModalCard(
            title = "GAME DATA REQUIRED",
            subtitle = "First-time setup • Sonic the Fighters",
            highlighted = true,
            onDismiss = onDismissModal
        ) {
            // The checked path is embedded so the user can see which location was searched.
            Text(
                text = "No unpacked Xbox 360 game files were found at:\n$unpackedPath\n\nTap SELECT _unpacked FOLDER to import your legally extracted game directory containing default.xex.",
                color = Color(0xFFE6F1FF),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            // With End arrangement both buttons sit on the right, with the primary SELECT action
            // last and furthest right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Y2kActionChipButton(
                    label = "LATER",
                    backgroundColor = Color(0xFF172F66),
                    textColor = Color(0xFF7FA6D6),
                    onClick = onDismissModal
                )
                Spacer(modifier = Modifier.width(10.dp))
                Y2kActionChipButton(
                    label = "SELECT _unpacked FOLDER",
                    backgroundColor = Color(0xFFE67800),
                    textColor = Color(0xFFFFD86B),
                    onClick = onSelectGameFolderForPlay
                )
            }
        }
        is LauncherModal.Importing -> Y2kGlassModalCard(
            title = "IMPORTING GAME DATA",
            subtitle = "Copying unpacked Xbox 360 assets into Android storage",
            highlighted = false,
            onDismiss = {}
        ) {
            Text(
                text = modal.progress.phase,
                color = Color(0xFFE6F1FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The 6dp corner radius is half the 12dp height, so the clipped bar ends are fully
            // rounded.
            LinearProgressIndicator(
                progress = { (modal.progress.percent / 100f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .clip(RoundedCornerShape(6.dp)),
                color = CyanGlow,
                trackColor = Color(0x55132B66)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = modal.progress.currentFile.ifEmpty { "Waiting..." },
                color = Color(0xFF9DDFFF),
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Y2kActionChipButton(
                    label = "CANCEL IMPORT",
                    backgroundColor = Color(0xFF8C1D24),
                    textColor = Color(0xFFFF9EA6),
                    onClick = onCancelImport
                )
            }
        }
        is LauncherModal.ImportError -> Y2kGlassModalCard(
            title = "IMPORT ERROR",
            subtitle = "Validation check failed",
            highlighted = true,
            onDismiss = onDismissModal
        ) {
            // The error message is shown exactly as the modal carries it.
            Text(
                text = modal.message,
                color = Color(0xFFE6F1FF),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Y2kActionChipButton(
                    label = "OK",
                    backgroundColor = Color(0xFF1A4AA8),
                    textColor = CyanGlow,
                    onClick = onDismissModal
                )
            }
        }
        // Settings has its own card and receives the settings and all three action callbacks
        // unchanged, plus the shared dismiss.
        LauncherModal.Settings -> SettingsModalCard(
            settings = settings,
            onSettingsChange = onSettingsChange,
            onSettingsAction1 = onSettingsAction1,
            onSettingsAction2 = onSettingsAction2,
            onSettingsAction3 = onSettingsAction3,
            onDismissModal = onDismissModal
        )
        LauncherModal.Multiplayer -> Y2kGlassModalCard(
            title = "MULTIPLAYER",
            subtitle = "XNet Session Lobby • Architecture Ready",
            highlighted = true,
            onDismiss = onDismissModal
        ) {
            Text(
                text = "Searching local IPv4/IPv6 segments for available connections...",
                color = CyanGlow,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(10.dp))
            repeat(2) {
                // Modifier order matters here: the outer 4dp vertical padding sits outside the
                // tinted background and leaves a gap between rows, while the 10dp padding after it
                // sits inside the tint.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The clip comes before the background so the 8dp fill is drawn as a circle
                    // rather than a square.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(CyanGlow)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(
                            text = "LAN_GAME_SESSION_99",
                            color = Color(0xFFE0E0FF),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "IPv6: fe80::c82e:cb49:b01:2f3a%2",
                            color = Color(0xFF9A9AAF),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.5.sp
                        )
                    }
                }
            }
        }
        is LauncherModal.Mods -> Y2kGlassModalCard(
            title = "MODS",
            subtitle = "Folder: ${modal.modsPath}",
            highlighted = true,
            onDismiss = onDismissModal
        ) {
            // An empty entry list shows the install instructions instead of a zero-count header
            // and an empty list.
            if (modal.entries.isEmpty()) {
                Text(
                    text = "No mods installed — place mods in Android/data/com.obromex.app/files/mods\n\nThis directory is scanned automatically for future texture overrides, audio packs, and XEX patches.",
                    color = Color(0xFFE6F1FF),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            } else {
                // The count covers files and directories alike.
                Text(
                    text = "Detected ${modal.entries.size} entry(s) in mods/:",
                    color = Color(0xFF8FE9FF),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Each entry is destructured as a name and a directory flag. Directories get a
                // trailing slash, so a folder named textures lists as "• textures/".
                modal.entries.forEach { (name, isDir) ->
                    Text(
                        text = "• $name${if (isDir) "/" else ""}",
                        color = Color(0xFFE6F1FF),
                        fontSize = 13.5.sp
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Note: Mod-loader hooks are ready for future runtime integration.",
                    color = Color(0xFF9CB8DC),
                    fontSize = 12.5.sp
                )
            }
        }
    }
}
