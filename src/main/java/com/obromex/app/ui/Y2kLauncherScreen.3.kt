package com.obromex.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obromex.app.R
import com.obromex.app.data.AppSettings

/** Full-launcher scrim when any modal is open. */
private val ModalScrimColor = Color(0xCC0A1530)

/* ───────── Root screen ───────── */

@Composable
fun Y2kLauncherScreen(
    dataReady: Boolean,
    settings: AppSettings,
    activeModal: LauncherModal,
    onPlayClick: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenMultiplayer: () -> Unit,
    onOpenMods: () -> Unit,
    onDataImportClick: () -> Unit,
    onSelectGameFolderForPlay: () -> Unit,
    onCancelImport: () -> Unit,
    onSettingsChanged: (AppSettings) -> Unit,
    onEditControlsLayout: () -> Unit,
    onResetSettingsAndLayout: () -> Unit,
    onOpenReleasesPage: () -> Unit = {},
    onDismissModal: () -> Unit,
) {
    val context = LocalContext.current
    val logoBitmap = remember { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(Unit) {
        // The bitmap stays null until this load finishes, so the logo box is empty until then. It
        // loads once per entry into composition, not on recomposition.
        logoBitmap.value = loadSampledImageBitmap(
            context, R.drawable.launcher_logo, 1024, 1024,
        )
    }

    val playFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    val multiFocusRequester = remember { FocusRequester() }
    val modsFocusRequester = remember { FocusRequester() }
    val dataFocusRequester = remember { FocusRequester() }

    // Entry: register PLAY with the hardware focus tree (D-pad / gamepad navigation).
    LaunchedEffect(Unit) { playFocusRequester.requestFocus() }
    // Close modal → restore focus to PLAY.
    LaunchedEffect(activeModal) {
        // This effect also runs on first composition when no modal is open, so PLAY is asked for
        // focus by both effects at entry.
        if (activeModal == LauncherModal.None) {
            playFocusRequester.requestFocus()
        }
    }

    // Logo animations run only while no modal is open.
    val guiActive = activeModal == LauncherModal.None
    // Backdrop dims while a modal is open.
    val modalActive = activeModal != LauncherModal.None

    // The transition exists only while no modal is open. Opening a modal removes it from
    // composition, which stops the animations, and closing one starts them again from their
    // initial values. While it is absent, the logo falls back to no offset and a scale of 1.
    val transition = if (guiActive) rememberInfiniteTransition(label = "logoAnim") else null
    val floatYState = transition?.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "logoFloatY",
    )
    val breatheScaleState = transition?.animateFloat(
        initialValue = 0.985f,
        targetValue = 1.02f,
        animationSpec = infiniteRepeatable(
            animation = tween(3400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "logoScale",
    )

    // The path is computed once per context rather than on every recomposition.
    val unpackedPath = remember(context) { AppSettings.getUnpackedDir(context).absolutePath }

    MaterialTheme {
        // Root layout: logo on the left (0.54 weight), action buttons on the right (0.46 weight).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyUp) {
                        when (keyEvent.key) {
                            // Back and Escape act only on key-up. An import is cancelled rather
                            // than dismissed. With no modal open the event is not consumed, so the
                            // system handles Back as usual.
                            Key.Back, Key.Escape -> when (activeModal) {
                                is LauncherModal.Importing -> {
                                    onCancelImport()
                                    true
                                }

                                is LauncherModal.None -> false
                                else -> {
                                    // Every other modal closes and the event is consumed so
                                    // nothing else reacts to it.
                                    onDismissModal()
                                    true
                                }
                            }
                            else -> false
                        }
                    } else {
                        // Key-down and other event types are never consumed here and pass on to
                        // the focused children.
                        false
                    }
                },
        ) {
            Y2kBackdrop(true, modalActive, Modifier.fillMaxSize())

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.displayCutout)
                    .padding(start = 26.dp, end = 26.dp, top = 16.dp, bottom = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Left: animated logo.
                Box(
                    modifier = Modifier
                        .weight(0.54f)
                        .fillMaxHeight()
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Nothing is drawn while the bitmap is still null.
                    logoBitmap.value?.let { bitmap ->
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Sonic the Fighters XBLA Logo",
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // The animated values are read inside graphicsLayer, so each
                                    // frame only redraws the layer instead of recomposing. The
                                    // float range is in dp and converted here; at density 2.0, ±6
                                    // dp moves the logo ±12 px.
                                    translationY = (floatYState?.value ?: 0f).dp.toPx()
                                    val breatheScale = breatheScaleState?.value ?: 1f
                                    scaleX = breatheScale
                                    scaleY = breatheScale
                                },
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // Right: action buttons centered vertically.
                Column(
                    modifier = Modifier
                        .weight(0.46f)
                        .fillMaxHeight()
                        .padding(start = 14.dp, end = 6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Column weights total 5.02, so PLAY gets 1.24 / 5.02 ≈ 25% of the height,
                    // each blue button about 20%, and DATA about 16%. Bottom padding is taken
                    // inside each weighted slot.
                    Y2kArcadeButton(
                        ArcadeButtonVariant.PRIMARY_GOLD,
                        "PLAY",
                        if (dataReady) "READY TO FIGHT" else "INSTALL DATA",
                        modalActive,
                        modifier = Modifier
                            .weight(1.24f)
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .focusRequester(playFocusRequester),
                        onClick = onPlayClick,
                    )

                    Y2kArcadeButton(
                        variant = ArcadeButtonVariant.SEGA_BLUE,
                        label = "SETTINGS",
                        subtitle = "VIDEO & TOUCH",
                        modifier = Modifier
                            .weight(1.00f)
                            .fillMaxWidth()
                            .padding(bottom = 5.dp)
                            .focusRequester(settingsFocusRequester),
                        onClick = onOpenSettings,
                    )

                    Y2kArcadeButton(
                        variant = ArcadeButtonVariant.SEGA_BLUE,
                        label = "MULTIPLAYER",
                        subtitle = "XNET STUB",
                        modifier = Modifier
                            .weight(1.00f)
                            .fillMaxWidth()
                            .padding(bottom = 5.dp)
                            .focusRequester(multiFocusRequester),
                        onClick = onOpenMultiplayer,
                    )

                    Y2kArcadeButton(
                        variant = ArcadeButtonVariant.SEGA_BLUE,
                        label = "MODS",
                        subtitle = "ADD-ONS",
                        modifier = Modifier
                            .weight(1.00f)
                            .fillMaxWidth()
                            .padding(bottom = 7.dp)
                            .focusRequester(modsFocusRequester),
                        onClick = onOpenMods,
                    )

                    Y2kArcadeButton(
                        variant = ArcadeButtonVariant.SILVER_UTILITY,
                        label = "DATA",
                        subtitle = if (dataReady) "RE-IMPORT _unpacked/" else "SETUP REQUIRED",
                        modifier = Modifier
                            .weight(0.78f)
                            .fillMaxWidth()
                            .focusRequester(dataFocusRequester),
                        onClick = onDataImportClick,
                    )
                }
            }

            // This text is placed in the outer Box, so the Row's cutout and edge padding do not
            // apply to it. The modal scrim covers it.
            Text(
                "v1.0.1 • Sonic the Fighters",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                maxLines = 1,
                style = TextStyle(
                    color = Color(0xFFD6E6FA),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    shadow = Shadow(
                        color = Color(0xCC000000),
                        offset = Offset(0f, 1.5f),
                        blurRadius = 4f,
                    ),
                ),
            )

            // The overlay is declared last in the Box, so it draws above the buttons and the
            // version text. The dim colour is applied before the insets and padding, so it fills
            // the whole screen. The clickable comes after them, so only the inset area catches
            // taps.
            if (activeModal != LauncherModal.None) {
                val canDismissOnScrim = activeModal !is LauncherModal.Importing
                // The lambda is remembered against both inputs, so it is rebuilt when the import
                // state or the callback changes. During an import, the scrim still takes the tap
                // but does nothing.
                val onScrimClick = remember(canDismissOnScrim, onDismissModal) {
                    { if (canDismissOnScrim) onDismissModal() }
                }
                // Modal overlay: a scrim click dismisses it unless an import is running.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ModalScrimColor)
                        .windowInsetsPadding(WindowInsets.displayCutout)
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onScrimClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content sits inside the clickable scrim. A tap on any part of it that
                    // does not consume the tap itself reaches the scrim's click handler.
                    LauncherModalContent(
                        modal = activeModal,
                        settings = settings,
                        unpackedPath = unpackedPath,
                        onSelectGameFolderForPlay = onSelectGameFolderForPlay,
                        onCancelImport = onCancelImport,
                        onSettingsChanged = onSettingsChanged,
                        onEditControlsLayout = onEditControlsLayout,
                        onResetSettingsAndLayout = onResetSettingsAndLayout,
                        onOpenReleasesPage = onOpenReleasesPage,
                        onDismissModal = onDismissModal,
                    )
                }
            }
        }
    }
}
