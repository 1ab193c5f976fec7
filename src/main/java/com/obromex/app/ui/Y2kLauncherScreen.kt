/*
 * Builds the launcher's Compose UI: an animated backdrop, a two-column screen with a logo and a
 * stack of arcade buttons, and a modal overlay whose body depends on the LauncherModal passed in.
 * The caller holds the app state: the screen receives dataReady, settings and activeModal, and
 * reports every action through callbacks. The screen keeps only its bitmaps, focus requesters and
 * animation state. Opening a modal removes the logo, halo and PLAY sheen animations, covers the
 * screen with a scrim, and routes Back or Escape to cancel or dismiss; closing it asks for focus
 * on PLAY again. Static geometry and brushes are built in drawWithCache, while animated values are
 * read in graphicsLayer or Canvas blocks, so frames update without recomposition.
 */
package com.obromex.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.obromex.app.R
import kotlin.math.max
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obromex.app.data.AppSettings
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

// ── Y2K aesthetic palette ─────────────────────────────────────────────
private val NavyDeep = Color(0xFF050E24)
/**
 * CyanGlow is not private, unlike most palette values here, and is reused below for the selected
 * chip border, the import progress bar and the multiplayer text.
 */
val CyanGlow = Color(0xFF3CEBFF)
val SegaBlueTop = Color(0xFF287AF0)

private val SegaBlueMid = Color(0xFF144CB8)

private val SegaBlueBot = Color(0xFF0A266A)

/**
 * Gold, silver and blue each come as top, middle and bottom triples that Y2kArcadeButton turns
 * into a vertical face gradient, with the first color at the card's top edge.
 */
private val GoldTop = Color(0xFFFFD44F)

private val GoldMid = Color(0xFFFF9B14)

private val GoldBot = Color(0xFFD94F00)

private val SilverTop = Color(0xFFF5F9FF)

private val SilverMid = Color(0xFFBDD0EA)

private val SilverBot = Color(0xFF7B93B8)

private val GoldGradientColors = listOf(GoldTop, GoldMid, GoldBot)

private val SilverGradientColors = listOf(SilverTop, SilverMid, SilverBot)

private val SegaBlueGradientColors = listOf(SegaBlueTop, SegaBlueMid, SegaBlueBot)

/**
 * Two stops for the gloss rectangle over the upper half of an arcade button face; the first stop
 * sits at the top of the gloss.
 */
private val GlossHighlightColors = listOf(
    Color(0x9CFFFFFF), Color(0x12FFFFFF)
)

/**
 * Frame gradient used while a button is focused or pressed; IdleBorderColors replaces it
 * otherwise, and the frame stroke also narrows from 2.4dp to 1.8dp.
 */
private val HighlightBorderColors = listOf(
    Color.White, CyanGlow, Color(0xFFE0F7FF)
)

private val IdleBorderColors = listOf(
    Color(0xFFF2F7FF), Color(0xFF8FB4E6), Color(0xFFD0E3FC)
)

/**
 * Transparent at both ends, so the moving sheen streak fades in and out across its width instead
 * of showing hard edges.
 */
private val SheenGradientColors = listOf(
    Color.Transparent,
    Color(0x6EFFFFFF),
    Color.Transparent
)

/**
 * Blue wash over the whole backdrop; the linear gradient runs from the top-left corner toward a
 * point a quarter of the way down the right edge, and with the default clamp mode pixels past that
 * end keep the last stop.
 */
private val ScrimGradientColors = listOf(
    Color(0x6A051028),
    Color(0x9906122E),
    Color(0xD2040D24)
)

/**
 * Vignette stops run from the radial center outward, transparent in the middle and darkest at the
 * rim.
 */
private val VignetteGradientColors = listOf(
    Color.Transparent,
    Color(0x55020714),
    Color(0xBD010510)
)

/**
 * Stops for the pulsing halo behind the logo, ordered from the center of the radial gradient out
 * to its radius.
 */
private val LogoGlowColors = listOf(
    Color(0x802AD8FF),
    Color(0x421464E8),
    Color(0x00071840)
)

// ── Constants for settings options panels ─────────────────────────────
val OffscreenRtOptions = listOf(
    false to ("FULL RES (1.0x)" to "Original offscreen RTTs"),
    true to ("HALF RES (FAST)" to "4x faster 2D/offscreen GPU")
)

/**
 * Each entry pairs a Boolean value with a (label, subtitle) pair for a chip; FrameSkipOptions and
 * OffscreenRtOptions list false first, while the two lists below list true first.
 */
val FrameSkipOptions = listOf(
    false to ("OFF (60 FPS)" to "Render every frame"),
    true to ("ON (30 FPS)" to "Full speed, RTT-safe skip")
)

val SafeTextureResolveOptions = listOf(
    true to ("ON (FIX GLITCHES)" to "Standard CPU-safe texture resolve"),
    false to ("OFF (FAST DIRECT)" to "Direct GPU RT-to-texture copy")
)

val SkipIntroOptions = listOf(
    true to ("ON (FAST BOOT)" to "Skip SEGA / CRI logos"),
    false to ("OFF (ORIGINAL)" to "Show boot splash logos")
)

/**
 * ChipShape is shared by SettingsOptionChip and LobbyStubCard; TabShape has the same radius but is
 * kept separate for the settings tabs.
 */
val ChipShape = RoundedCornerShape(8.dp)

private val TabShape = RoundedCornerShape(8.dp)

// Selected/Unselected style colors for chips
private val ChipSelectedBg = Color(0xFF1966E0)

/**
 * The unselected chip colors are public while the selected ones stay private; SettingsOptionChip
 * and the settings tabs switch between the two sets on their selected flag.
 */
val ChipUnselectedBg = Color(0x660B1E4A)

private val ChipSelectedText = Color.White

val ChipUnselectedText = Color(0xFFB0C8EA)

private val ChipSelectedSubText = Color(0xFFD6F5FF)

val ChipUnselectedSubText = Color(0xFF85A5CE)

private val ChipSelectedBorder = CyanGlow

val ChipUnselectedBorder = Color(0x777EA6DA)

/**
 * Black at 72% alpha, laid over the whole launcher behind any open modal.
 */
private val ModalScrimColor = Color.Black.copy(alpha = 0.72f)

/**
 * Four-stop rim gradient for the modal card; with no start or end given, Brush.linearGradient runs
 * diagonally across the whole draw area from top-left to bottom-right.
 */
private val ModalBorderColors = listOf(Color(0xFFD9EBFF), ChipSelectedBorder, Color(0xFF7FA6D6), Color(0xFFE5F2FF))

/**
 * Fill for the modal card, spread vertically over the card's full height.
 */
private val ModalBgColors = listOf(Color(0xF00C2252), Color(0xF0061230), Color(0xF5040C20))

/**
 * Faint top sheen inside the modal card; the card applies it only between 4dp and 52dp from the
 * top.
 */
private val ModalHighlightColors = listOf(Color(0x2EFFFFFF), Color(0x04FFFFFF))

/**
 * Layers the launcher background: a navy fill, a bitmap that fades in once loaded, a scrim with
 * blue wash, vignette and scanlines, and optionally a pulsing halo. glow turns the halo on, and
 * paused removes it entirely rather than freezing it, because haloPhase is then null and the halo
 * Spacer is not composed.
 */
@Composable
fun Y2kBackdrop(
    glow: Boolean,
    paused: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Null until the load finishes; while null, only the NavyDeep fill and the scrim layer are
    // visible.
    val bg = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on Unit, so the load runs once when the backdrop enters composition and not on
    // recomposition; ctx is the context captured at that moment.
    LaunchedEffect(Unit) {
        bg.value = loadSampledImageBitmap(ctx, R.drawable.launcher_bg, 1920, 1080)
    }
    // Animates from 0 to 1 over 320 ms when the bitmap arrives; if the load yields null, the
    // target stays 0 and no Image is composed at all.
    val fade by animateFloatAsState(
        targetValue = if (bg.value != null) 1f else 0f,
        animationSpec = tween(320),
        label = "bgFade",
    )
    // Infinite transition only while glow is on and not paused.
    val haloPhase = if (glow && !paused) {
        // rememberInfiniteTransition is only called inside this branch, so the transition leaves
        // composition when glow turns off or paused turns on, and restarts from 0 when it returns.
        // With RepeatMode.Reverse, one full pulse up and back takes 2 × 4200 = 8400 ms.
        val inf = rememberInfiniteTransition(label = "backdropGlow")
        inf.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(4200, easing = LinearEasing), RepeatMode.Reverse),
            label = "haloPhase",
        )
    } else null
    // Children draw in declaration order: the image first, then the scrim layers, then the halo on
    // top.
    Box(modifier.background(NavyDeep)) {
        bg.value?.let { img ->
            Image(
                bitmap = img,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = fade },
            )
        }
        // drawWithCache builds the brushes and the scanline step only when the size changes; the
        // onDrawBehind block reuses them on every draw.
        Spacer(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    val w = size.width
                    val h = size.height
                    val blueWash = Brush.linearGradient(
                        colors = ScrimGradientColors,
                        start = Offset.Zero,
                        end = Offset(w, h * 0.25f),
                    )
                    // The radius uses the larger side: on a 1920 × 1080 layout it is 0.72 × 1920 =
                    // 1382.4 px, around a point just above the vertical center.
                    val vignette = Brush.radialGradient(
                        colors = VignetteGradientColors,
                        center = Offset(w * 0.5f, h * 0.48f),
                        radius = max(w, h) * 0.72f,
                    )
                    // Scanline spacing follows the height but never drops below 5 px: at h = 1080
                    // the step is about 9.8 px, giving about 110 lines; at h = 400 it would be 3.6
                    // and is raised to 5, giving 80 lines.
                    val step = max(5f, h / 110f)
                    onDrawBehind {
                        // Guards a zero-size layout, where the gradients and the line loop would
                        // have nothing to cover.
                        if (w <= 0f || h <= 0f) return@onDrawBehind
                        drawRect(blueWash)
                        drawRect(vignette)
                        var y = 0f
                        // Each line is 2 px thick and the first one starts at y = 0, so the
                        // pattern is anchored to the top edge.
                        while (y < h) {
                            drawLine(
                                color = Color(0x16000000),
                                start = Offset(0f, y),
                                end = Offset(w, y),
                                strokeWidth = 2f,
                            )
                            y += step
                        }
                    }
                },
        )
        // A non-null haloPhase already implies glow here; the halo layer exists only while the
        // transition does.
        if (glow && haloPhase != null) {
            Spacer(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The phase is read inside graphicsLayer, so each animation frame changes
                        // only the layer's alpha and scale, without recomposing or rebuilding the
                        // cached halo brush. At t = 0 alpha is 0.72 and scale 0.96; at t = 1 alpha
                        // is 1.0 and scale 1.04, scaled about the layer center.
                        val t = haloPhase.value
                        alpha = 0.72f + 0.28f * t
                        val s = 0.96f + 0.08f * t
                        scaleX = s
                        scaleY = s
                    }
                    .drawWithCache {
                        val w = size.width
                        val h = size.height
                        // The halo center sits at 27% of the width and 45% of the height, roughly
                        // over the left column where the logo is drawn.
                        val cx = w * 0.27f
                        val cy = h * 0.45f
                        // The radius is 45% of the height but at least 1 px, so radialGradient
                        // always gets a positive radius even on a tiny layout.
                        val r = (h * 0.45f).coerceAtLeast(1f)
                        val halo = Brush.radialGradient(
                            colors = LogoGlowColors,
                            center = Offset(cx, cy),
                            radius = r,
                        )
                        onDrawBehind {
                            if (w <= 0f || h <= 0f) return@onDrawBehind
                            drawCircle(halo, radius = r, center = Offset(cx, cy))
                        }
                    }
            )
        }
    }
}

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
    // Root launcher screen. It keeps no app state of its own: dataReady, settings and activeModal
    // come from the caller, and every button, key and modal action goes out through the callbacks.
    val context = LocalContext.current
    // The logo bitmap is requested once with 1024 × 1024 as arguments, and the logo Image is
    // composed only after it arrives.
    val logoBitmap = remember { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(Unit) {
        logoBitmap.value = loadSampledImageBitmap(
            context, R.drawable.launcher_logo, 1024, 1024,
        )
    }

    // Each button gets a FocusRequester attached to it, but this function only ever calls
    // requestFocus on playFocusRequester.
    val playFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    val multiFocusRequester = remember { FocusRequester() }
    val modsFocusRequester = remember { FocusRequester() }
    val dataFocusRequester = remember { FocusRequester() }

    // Entry: register PLAY with the hardware focus tree (D-pad / gamepad navigation).
    LaunchedEffect(Unit) { playFocusRequester.requestFocus() }
    // Close modal → restore focus to PLAY.
    LaunchedEffect(activeModal) {
        // The effect restarts on every change of activeModal, including its first run with None,
        // so PLAY is asked for focus at start as well as each time a modal closes.
        if (activeModal == LauncherModal.None) {
            playFocusRequester.requestFocus()
        }
    }

    // Logo animations run only while no modal is open.
    val guiActive = activeModal == LauncherModal.None
    // Backdrop dims while a modal is open.
    val modalActive = activeModal != LauncherModal.None

    // The logo transition exists only while guiActive; when a modal opens it leaves composition,
    // both states become null, and the logo rests at offset 0 and scale 1. With Reverse, the 3000
    // and 3400 ms tweens give cycles of 6000 and 6800 ms, so the float and the breathing only line
    // up again after 102 s.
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

    // Resolved once per context and passed to the modal as a plain string, where the data-required
    // message shows it.
    val unpackedPath = remember(context) { AppSettings.getUnpackedDir(context).absolutePath }

    MaterialTheme {
        // Root layout: logo on the left (0.54 weight), action buttons on the right (0.46 weight).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyUp) {
                        // This runs in the preview pass on the root, so it sees Back and Escape
                        // before any focused button does. Only key-up is handled; key-down always
                        // returns false here.
                        when (keyEvent.key) {
                            Key.Back, Key.Escape -> when (activeModal) {
                                is LauncherModal.Importing -> {
                                    // During an import, Back or Escape cancels the import instead
                                    // of just closing the dialog.
                                    onCancelImport()
                                    true
                                }

                                is LauncherModal.None -> false
                                else -> {
                                    // Any other open modal is dismissed; with no modal open, false
                                    // lets the event continue past this handler.
                                    onDismissModal()
                                    true
                                }
                            }
                            else -> false
                        }
                    } else {
                        false
                    }
                },
        ) {
            // glow is always on here, and paused follows modalActive, so opening a modal removes
            // the halo layer.
            Y2kBackdrop(true, modalActive, Modifier.fillMaxSize())

            // Cutout insets are applied first, then fixed padding; the 32dp bottom padding leaves
            // room for the version line drawn at the bottom center of the root Box.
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
                    logoBitmap.value?.let { bitmap ->
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Sonic the Fighters XBLA Logo",
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // floatY is in dp and converted to px here; both state reads
                                    // happen inside graphicsLayer, so the animation moves and
                                    // scales the layer without recomposing the Image.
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
                    // PLAY passes modalActive as paused, which stops its sheen while a modal is
                    // open. Weights 1.24, 1.00 three times and 0.78 sum to 5.02, so PLAY gets
                    // about 24.7% of the column height, each blue button about 19.9% and DATA
                    // about 15.5%, with bottom padding included in each share.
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

                    // The three blue buttons have fixed subtitles and take the default paused =
                    // false; only the gold variant ever runs a sheen, so they never animate one.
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

                    // DATA's subtitle switches with dataReady, but its click goes to
                    // onDataImportClick in both cases.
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

            // Declared after the Row, so it is drawn above it; it sits in the root Box and is not
            // inset for display cutouts the way the Row is.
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

            // The overlay is composed last, so it draws over the buttons and the version text and
            // receives pointer input before them.
            if (activeModal != LauncherModal.None) {
                // Scrim taps are ignored during an import; Back still cancels the import through
                // the root key handler.
                val canDismissOnScrim = activeModal !is LauncherModal.Importing
                // remember keyed on both inputs keeps one click lambda, rebuilt only when
                // dismissability or the callback changes.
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
                    // Taps on the card itself are consumed by the card's own clickable in
                    // Y2kGlassModalCard, so only taps on the scrim around it reach onScrimClick.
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

/**
 * Picks the modal body for each LauncherModal case; None renders nothing, and the root screen only
 * calls this while a modal is open. Importing, ImportError and Mods are matched with is and read
 * their fields, while the other cases are compared as single values.
 */
@Composable
private fun LauncherModalContent(
    modal: LauncherModal,
    settings: AppSettings,
    unpackedPath: String,
    onSelectGameFolderForPlay: () -> Unit,
    onCancelImport: () -> Unit,
    onSettingsChanged: (AppSettings) -> Unit,
    onEditControlsLayout: () -> Unit,
    onResetSettingsAndLayout: () -> Unit,
    onOpenReleasesPage: () -> Unit,
    onDismissModal: () -> Unit,
) {
    when (modal) {
        LauncherModal.None -> Unit
        // highlighted = true adds a CLOSE chip beside the title, so this dialog can be closed from
        // that chip, from LATER, from the scrim or with Back.
        LauncherModal.DataRequired -> Y2kGlassModalCard(
            title = "GAME DATA REQUIRED",
            subtitle = "First-time setup • Sonic the Fighters",
            highlighted = true,
            onDismiss = onDismissModal
        ) {
            // The message embeds unpackedPath exactly as the root screen resolved it.
            Text(
                text = "No unpacked Xbox 360 game files were found at:\n$unpackedPath\n\nTap SELECT _unpacked FOLDER to import your legally extracted game directory containing default.xex.",
                color = Color(0xFFE6F1FF),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Buttons are right-aligned; LATER only dismisses, while the orange chip hands off to
            // onSelectGameFolderForPlay.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Y2kActionChipButton(
                    label = "LATER",
                    fill = Color(0xFF172F66),
                    border = Color(0xFF7FA6D6),
                    onClick = onDismissModal
                )
                Spacer(modifier = Modifier.width(10.dp))
                Y2kActionChipButton(
                    label = "SELECT _unpacked FOLDER",
                    fill = Color(0xFFE67800),
                    border = Color(0xFFFFD86B),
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
            // highlighted is false and onDismiss does nothing, so no CLOSE chip is shown; CANCEL
            // IMPORT and Back are the only ways out of this dialog.
            Text(
                text = modal.progress.message,
                color = Color(0xFFE6F1FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // percent is on a 0–100 scale and is clamped into the bar's range: 45 gives 0.45, 130
            // gives 1.0, and a negative value gives 0.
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
            // An empty currentPath shows "Waiting..."; a long path is cut to one line with an
            // ellipsis.
            Text(
                text = modal.progress.currentPath.ifEmpty { "Waiting..." },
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
                    fill = Color(0xFF8C1D24),
                    border = Color(0xFFFF9EA6),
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
            // The error text comes straight from the modal; OK, CLOSE, the scrim and Back all
            // dismiss it.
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
                    fill = Color(0xFF1A4AA8),
                    border = CyanGlow,
                    onClick = onDismissModal
                )
            }
        }
        // Settings uses its own wrapper because its body is a lazy list, which needs a
        // non-scrolling card with a bounded height.
        LauncherModal.Settings -> SettingsModalCard(
            settings = settings,
            onSettingsChanged = onSettingsChanged,
            onEditControlsLayout = onEditControlsLayout,
            onResetSettingsAndLayout = onResetSettingsAndLayout,
            onOpenReleasesPage = onOpenReleasesPage,
            onDismiss = onDismissModal
        )
        // The lobby body is fixed text: a header line and the same session row composed twice by
        // repeat(2); it reads no fields from the modal.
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
                // The background sits between two paddings, so the tinted box starts 4dp in
                // vertically and its content sits 10dp inside the tint.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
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
            // An empty entries list shows a hint about where mods go; otherwise a count header is
            // followed by one line per entry.
            if (modal.entries.isEmpty()) {
                Text(
                    text = "No mods installed — place mods in Android/data/com.obromex.app/files/mods\n\nThis directory is scanned automatically for future texture overrides, audio packs, and XEX patches.",
                    color = Color(0xFFE6F1FF),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            } else {
                // The count uses entries.size, so three entries read "Detected 3 entry(s) in
                // mods/:".
                Text(
                    text = "Detected ${modal.entries.size} entry(s) in mods/:",
                    color = Color(0xFF8FE9FF),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Entries destructure into name and isDir; directories get a trailing slash, so a
                // folder named textures shows as "• textures/". Every entry is composed at once,
                // and the card's verticalScroll handles a long list.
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

/**
 * Tabbed settings dialog. The selected tab is local state, while every row reads settings from the
 * caller and reports edits through onSettingsChanged, so this card holds no copy of the settings.
 */
@Composable
private fun SettingsModalCard(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit,
    onEditControlsLayout: () -> Unit,
    onResetSettingsAndLayout: () -> Unit,
    onOpenReleasesPage: () -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key: the tab survives recomposition but goes back to VIDEO each time the
    // modal is reopened, since the card leaves composition when the modal closes.
    var selectedTab by remember { mutableStateOf(SettingsTab.VIDEO) }
    // The positional arguments are title, subtitle, highlighted = true, scrollable = false,
    // fillHeight = true and onDismiss. scrollable must stay false, because a LazyColumn inside a
    // verticalScroll in the same direction gets unbounded height and Compose throws; fillHeight
    // gives the list a bounded area instead.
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
            // Tabs follow the enum's declaration order, and weight(1f) gives each one an equal
            // share of the row.
            SettingsTab.entries.forEach { tab ->
                val selected = selectedTab == tab
                // clickable comes before padding, so the 7dp vertical padding is part of each
                // tab's tap target.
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
        // weight(1f) gives the list the card height left under the header and tabs, and the list
        // scrolls on its own inside that area.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the selected tab's items are emitted, each with a fixed key, so switching tabs
            // replaces the whole item set.
            when (selectedTab) {
                SettingsTab.VIDEO -> {
                    item(key = "screen_mode") {
                        SettingsModalCardAspectRatioItem(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "guest_resolution") {
                        GuestResolutionSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "display_surface") {
                        DisplaySurfaceSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "msaa") {
                        MsaaOptionsItem(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "offscreen_rt") {
                        OffscreenOptionsItem(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "frame_skip") {
                        FrameSkipOptionsItem(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "safe_texture_resolve") {
                        // Here the row is an object built from the same inputs, and its Content is
                        // called with that object as receiver.
                        with(SafeTextureResolveItem(settings = settings, onSettingsChanged = onSettingsChanged)) { Content() }
                    }
                }
                SettingsTab.CONTROLS -> {
                    item(key = "touch_mode") {
                        with(TouchControlModeItem(settings = settings, onSettingsChanged = onSettingsChanged)) { Content() }
                    }
                    item(key = "edit_touch_layout") {
                        // This row takes only onEditControlsLayout and no settings.
                        with(EditControlsLayoutItem(onEditControlsLayout = onEditControlsLayout)) { Content() }
                    }
                    item(key = "touch_opacity") {
                        SettingsModalCardOpacityItem(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    item(key = "touch_scale") {
                        SettingsModalCardScaleItem(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                }
                SettingsTab.GENERAL -> {
                    item(key = "skip_intro_logos") {
                        SkipIntroLogosSetting(settings = settings, onSettingsChanged = onSettingsChanged)
                    }
                    // The update and reset rows get only their callbacks and no settings.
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

/**
 * Small cyan bold heading shared by the settings rows.
 */
@Composable
internal fun SettingsSectionHeader(label: String) {
    Text(
        text     = label,
        color    = Color(0xFF8FE9FF),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * One selectable option. selected swaps the background, border and text colors and raises the
 * border from 1dp to 1.8dp. Background and border come before clickable and padding, so the whole
 * drawn chip is the tap target.
 */
@Composable
internal fun SettingsOptionChip(
    label: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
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
        Text(
            text     = label,
            color    = if (selected) ChipSelectedText else ChipUnselectedText,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // With an empty subtitle only the label line is composed, so that chip is shorter than
        // chips that have one.
        if (subtitle.isNotEmpty()) {
            Text(
                text     = subtitle,
                color    = if (selected) ChipSelectedSubText else ChipUnselectedSubText,
                fontSize = 9.5.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Bordered panel with a bold title over lighter body text; the caller's modifier is applied first,
 * so it sizes and places the panel outside the border.
 */
@Composable
internal fun LobbyStubCard(title: String, body: String, modifier: Modifier = Modifier) {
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

/**
 * Draws three layers in order: the shadow brush fills the whole rounded area, the top sheen goes
 * over it, and the rimLight stroke goes last so it stays visible above both. shadowCornerRadius is
 * used for both the fill and the rim, while the sheen has its own radius.
 */
private fun DrawScope.drawGlassModalLayers(
    shadow: Brush,
    shadowCornerRadius: CornerRadius,
    topSheenBrush: Brush,
    topSheenInset: Float,
    topSheenTop: Float,
    topSheenHeight: Float,
    topSheenCornerRadius: CornerRadius,
    rimLight: Brush,
    rimStrokeWidth: Float
) {
    // Fills the whole draw scope, since no topLeft or size is given. The sheen after it is
    // narrower: with a 24 px inset, a 400 px-wide card gets a 352 px sheen, and a card under 48 px
    // wide gets width 0 rather than a negative width.
    drawRoundRect(
        brush = shadow,
        cornerRadius = shadowCornerRadius
    )
    // The sheen spans the full width minus the inset on both sides.
    drawRoundRect(
        brush = topSheenBrush,
        topLeft = Offset(topSheenInset, topSheenTop),
        size = Size((size.width - 2f * topSheenInset).coerceAtLeast(0f), topSheenHeight),
        cornerRadius = topSheenCornerRadius
    )
    // The stroke is centered on the edge, so half of rimStrokeWidth falls outside the scope
    // bounds; a 2dp rim reaches 1dp past them.
    drawRoundRect(
        brush = rimLight,
        cornerRadius = shadowCornerRadius,
        style = Stroke(width = rimStrokeWidth)
    )
}

/**
 * 999dp is more than half the height of any chip here; RoundedCornerShape clamps corners to half
 * the smaller side, so the chips get fully rounded ends.
 */
private val PillChipShape = RoundedCornerShape(999.dp)

/**
 * Pill-shaped text button for modal actions; the caller picks fill and border, and the text is
 * always white, bold and on one line. clickable precedes padding, so the padding is tappable too.
 */
@Composable
private fun Y2kActionChipButton(
    label: String,
    fill: Color,
    border: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .background(fill, PillChipShape)
            .border(1.5.dp, border, PillChipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 12.5.sp,
            maxLines = 1
        )
    }
}

/**
 * Arcade-style launcher button: it scales on press and focus, runs a sheen animation on the
 * gold variant, clicks on center/enter/A key release and draws its gradients, gloss and frame.
 */
@Composable
private fun Y2kArcadeButton(
    variant: ArcadeButtonVariant,
    label: String,
    subtitle: String,
    paused: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // One interaction source is shared by focusable and clickable, so pointer presses show up in
    // isPressed. Key presses are tracked separately in isKeyPressed, because the key handler below
    // consumes them.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var isKeyPressed by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }

    // A press wins over focus: pressed targets 0.955, focused 1.025, otherwise 1.0. A damping
    // ratio of 0.5 is below critical, so the spring overshoots and settles with a small bounce.
    val currentScale by animateFloatAsState(
        targetValue = if (isPressed || isKeyPressed) 0.955f else if (isFocused) 1.025f else 1.0f,
        animationSpec = spring(dampingRatio = 0.50f, stiffness = 1500f),
        label = "btnScale"
    )

    // Only the gold variant gets a transition, and it is removed while paused. The value runs from
    // -0.35 to 1.45 over 2600 ms and then jumps back to the start, so the streak begins and ends
    // beyond the face.
    val sheenProgress = if (variant == ArcadeButtonVariant.PRIMARY_GOLD && !paused) {
        val transition = rememberInfiniteTransition(label = "sheen")
        transition.animateFloat(
            initialValue = -0.35f,
            targetValue = 1.45f,
            animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
            label = "sheenProgress"
        )
    } else {
        null
    }
    // activeFocus drives the frame colors, the frame width and the focus glow. It is computed
    // during composition, so a focus or press change recomposes the button and rebuilds the draw
    // cache below with the new values.
    val activeFocus = isFocused || isPressed || isKeyPressed

    // graphicsLayer comes first, so the scale covers the glow, shadow, sheen and text alike. The
    // caller's modifier precedes onFocusChanged and focusable, so a focusRequester in it attaches
    // to this focusable.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = currentScale; scaleY = currentScale }
            .onFocusChanged { isFocused = it.isFocused }
            .focusable(interactionSource = interactionSource)
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.ButtonA) {
                    // Both key-down and key-up of these keys return true, so they stop here and do
                    // not travel further down the chain to clickable.
                    if (event.type == KeyEventType.KeyDown) {
                        isKeyPressed = true
                        true
                    } else if (event.type == KeyEventType.KeyUp) {
                        isKeyPressed = false
                        // The click fires on key-up, so the button keeps its pressed scale while
                        // the key is held; other event types fall through unconsumed.
                        onClick() // Trigger click here manually
                        true
                    } else false
                } else false
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick // Pointer clicks go through Compose's click handling
            ),
        contentAlignment = Alignment.Center
    ) {
        // The button body is drawn behind this full-size Spacer, and drawWithCache rebuilds its
        // geometry and brushes only when the size or the captured activeFocus changes.
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .drawWithCache {
                    // A 4dp inset on each side leaves room outside the card. The 4.5dp glow stroke
                    // is centered on the card edge, so 2.25dp of it extends outward, and the
                    // shadow sits 2.5dp lower; both stay within the 4dp margin.
                    val insetPx = 4.dp.toPx()
                    val btnW = (size.width - insetPx * 2).coerceAtLeast(1f)
                    val btnH = (size.height - insetPx * 2).coerceAtLeast(1f)

                    // Corners scale with height: an 80 px-tall card gets 17.6 px corners, and the
                    // gloss gets 0.70 of that, 12.32 px.
                    val cornerRadiusPx = btnH * 0.22f
                    val cardCornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx)

                    val cardOffset = Offset(insetPx, insetPx)
                    val cardSize = Size(btnW, btnH)

                    // This when is an expression over the variants, so it must cover all three; a
                    // new variant has to be given colors here and a size in primaryFontSize before
                    // it compiles.
                    val faceGradient = when (variant) {
                        ArcadeButtonVariant.PRIMARY_GOLD -> GoldGradientColors
                        ArcadeButtonVariant.SILVER_UTILITY -> SilverGradientColors
                        ArcadeButtonVariant.SEGA_BLUE -> SegaBlueGradientColors
                    }
                    // The face gradient spans exactly from the card's top edge to its bottom edge.
                    val faceBrush = Brush.verticalGradient(
                        colors = faceGradient,
                        startY = insetPx,
                        endY = insetPx + btnH
                    )

                    // The gloss covers the upper half: 3dp in from each side, 2dp below the top,
                    // 50% of the card height, with its gradient ending a little lower at 52%.
                    val glossInsetPx = 3.dp.toPx()
                    val glossTopPx = 2.dp.toPx()
                    val glossWidth = (btnW - glossInsetPx * 2).coerceAtLeast(1f)
                    val glossHeight = btnH * 0.50f

                    val glossBrush = Brush.verticalGradient(
                        colors = GlossHighlightColors,
                        startY = insetPx + glossTopPx,
                        endY = insetPx + btnH * 0.52f
                    )
                    val glossOffset = Offset(insetPx + glossInsetPx, insetPx + glossTopPx)
                    val glossSize = Size(glossWidth, glossHeight)
                    val glossCornerRadius = CornerRadius(cornerRadiusPx * 0.70f, cornerRadiusPx * 0.70f)

                    val frameBrush = Brush.verticalGradient(
                        colors = if (activeFocus) HighlightBorderColors else IdleBorderColors,
                        startY = insetPx,
                        endY = insetPx + btnH
                    )

                    // The focus glow tint follows the variant: a gold tone for PRIMARY_GOLD and
                    // cyan for the others.
                    val focusGlowColor = if (variant == ArcadeButtonVariant.PRIMARY_GOLD) Color(0xAAFFE46B) else Color(0xAA3CEBFF)
                    val focusGlowStroke = Stroke(width = 4.5f.dp.toPx())
                    val frameStrokeWidth = if (activeFocus) 2.4f.dp.toPx() else 1.8f.dp.toPx()
                    val frameStroke = Stroke(width = frameStrokeWidth)

                    val shadowOffset = Offset(insetPx, insetPx + 2.5f.dp.toPx())

                    // Draw order is the focus glow (only when active), the offset shadow, the
                    // face, the gloss, and finally the frame stroke on top.
                    onDrawBehind {
                        if (activeFocus) {
                            drawRoundRect(
                                color = focusGlowColor,
                                topLeft = cardOffset,
                                size = cardSize,
                                cornerRadius = cardCornerRadius,
                                style = focusGlowStroke
                            )
                        }

                        drawRoundRect(
                            color = Color(0x70000000),
                            topLeft = shadowOffset,
                            size = cardSize,
                            cornerRadius = cardCornerRadius
                        )

                        drawRoundRect(
                            brush = faceBrush,
                            topLeft = cardOffset,
                            size = cardSize,
                            cornerRadius = cardCornerRadius
                        )

                        drawRoundRect(
                            brush = glossBrush,
                            topLeft = glossOffset,
                            size = glossSize,
                            cornerRadius = glossCornerRadius
                        )

                        drawRoundRect(
                            brush = frameBrush,
                            topLeft = cardOffset,
                            size = cardSize,
                            cornerRadius = cardCornerRadius,
                            style = frameStroke
                        )
                    }
                }
        )

        // Animated moving diagonal light streak (only on the primary gold variant when not paused)
        if (sheenProgress != null) {
            // The Path is remembered and reset on each draw instead of being allocated on every
            // frame.
            val sheenPath = remember { androidx.compose.ui.graphics.Path() }

            Canvas(modifier = Modifier.fillMaxSize()) {
                // sheenProgress is read in the Canvas draw block, so each frame only redraws this
                // Canvas without recomposing the button.
                val progress = sheenProgress.value

                // Outside -0.25 to 1.25 nothing is drawn: 0.3 of the 1.8-wide range is skipped,
                // about 433 ms of each 2600 ms pass.
                if (progress in -0.25f..1.25f) {
                    val insetPx = 4.dp.toPx()
                    val btnW = (size.width - insetPx * 2).coerceAtLeast(1f)
                    val btnH = (size.height - insetPx * 2).coerceAtLeast(1f)

                    // Example with a 300 by 80 px card and a 10 px inset: the streak is 54 px wide
                    // and slants 36 px. At progress 0.5, sheenX is 160, so the top edge runs from
                    // 106 to 160 and the bottom edge from 70 to 124.
                    val sheenX = insetPx + progress * btnW
                    val streakWidth = btnW * 0.18f
                    val streakHeight = btnH * 0.45f

                    sheenPath.reset()
                    // Each x is clamped to the card's left and right edges, so near either end the
                    // parallelogram narrows instead of spilling past the face.
                    sheenPath.moveTo(
                        x = (sheenX - streakWidth).coerceIn(insetPx, insetPx + btnW),
                        y = insetPx
                    )
                    sheenPath.lineTo(
                        x = sheenX.coerceIn(insetPx, insetPx + btnW),
                        y = insetPx
                    )
                    sheenPath.lineTo(
                        x = (sheenX - streakHeight).coerceIn(insetPx, insetPx + btnW),
                        y = insetPx + btnH
                    )
                    sheenPath.lineTo(
                        x = (sheenX - streakWidth - streakHeight).coerceIn(insetPx, insetPx + btnW),
                        y = insetPx + btnH
                    )
                    sheenPath.close()

                    // The gradient runs from the streak's lower-left x to its upper-right x,
                    // transparent at both ends and brightest in the middle.
                    drawPath(
                        path = sheenPath,
                        brush = Brush.horizontalGradient(
                            colors = SheenGradientColors,
                            startX = sheenX - streakWidth - streakHeight,
                            endX = sheenX
                        )
                    )
                }
            }
        }

        // Silver gets dark text with a light, tight shadow; gold and blue get white text with a
        // darker, wider shadow.
        val textColor = if (variant == ArcadeButtonVariant.SILVER_UTILITY) Color(0xFF0A1B42) else Color(0xFFFFFFFF)
        val subtextColor = if (variant == ArcadeButtonVariant.SILVER_UTILITY) Color(0xFF173D8C) else Color(0xFFE6F4FF)

        // The gold label is the largest at 21sp, then blue at 16sp and silver at 14sp.
        val primaryFontSize = when (variant) {
            ArcadeButtonVariant.PRIMARY_GOLD -> 21.sp
            ArcadeButtonVariant.SILVER_UTILITY -> 14.sp
            ArcadeButtonVariant.SEGA_BLUE -> 16.sp
        }

        // SpaceBetween pins the label to the left and the subtitle to the right, each 18dp in from
        // its side.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = label,
                maxLines = 1,
                style = TextStyle(
                    color = textColor,
                    fontSize = primaryFontSize,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.6.sp,
                    shadow = Shadow(
                        color = if (variant == ArcadeButtonVariant.SILVER_UTILITY) Color(0x80FFFFFF) else Color(0xB8000000),
                        offset = Offset(0f, 2f),
                        blurRadius = if (variant == ArcadeButtonVariant.SILVER_UTILITY) 2f else 5f
                    )
                )
            )
            Text(
                text = subtitle,
                maxLines = 1,
                style = TextStyle(
                    color = subtextColor,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp
                )
            )
        }
    }
}

// Glass-style modal card composable, which draws a gradient-backed panel with a title, optional
// subtitle, close chip and caller-supplied content.
@Composable
private fun Y2kGlassModalCard(
    title: String,
    subtitle: String,
    highlighted: Boolean,
    scrollable: Boolean = true,
    fillHeight: Boolean = false,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // widthIn clamps the available width to 320–600dp before fillMaxWidth takes 78% of it. With
    // 900dp available the card is 0.78 × 600 = 468dp, and with 500dp it is 390dp. With 350dp the
    // 273dp result is raised to the 320dp minimum.
    val widthModifier = Modifier.widthIn(min = 320.dp, max = 600.dp).fillMaxWidth(0.78f)
    // With fillHeight the card takes 92% of the available height; without it, the card wraps its
    // content.
    val modifier = if (fillHeight) widthModifier.fillMaxHeight(0.92f) else widthModifier
    // The background layers are built once per size in drawWithCache and drawn behind the content
    // by drawGlassModalLayers.
    val drawnModifier = modifier.drawWithCache {
        val radius = CornerRadius(14.dp.toPx(), 14.dp.toPx())
        val bgBrush = Brush.verticalGradient(ModalBgColors)
        // The highlight gradient runs from 4dp to 52dp, while the sheen rectangle starts at 4dp
        // and is 46dp tall, so the rectangle ends at 50dp, just before the gradient does.
        val highlightBrush = Brush.verticalGradient(ModalHighlightColors, startY = 4.dp.toPx(), endY = 52.dp.toPx())
        val borderBrush = Brush.linearGradient(ModalBorderColors)
        val borderWidth = 2.dp.toPx()
        val highlightInset = 8.dp.toPx()
        val highlightTop = 4.dp.toPx()
        val highlightHeight = 46.dp.toPx()
        val innerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
        onDrawBehind {
            drawGlassModalLayers(
                bgBrush,
                radius,
                highlightBrush,
                highlightInset,
                highlightTop,
                highlightHeight,
                innerRadius,
                borderBrush,
                borderWidth
            )
        }
    }

    val interactionSource = remember { MutableInteractionSource() }
    // Because this child handler consumes the tap, a tap on the card never reaches the scrim's
    // click handler, so it cannot dismiss the modal.
    val clickableModifier = drawnModifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = true,
        onClickLabel = null,
        role = null,
        onClick = {
            // Consumes taps on the card itself without any visual feedback.
        }
    )

    Box(modifier = clickableModifier) {
        // verticalScroll comes before padding, so the padding scrolls with the content rather than
        // staying fixed at the card edges.
        val scrollMod = if (scrollable) Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 14.dp) else Modifier.padding(horizontal = 22.dp, vertical = 14.dp)
        Column(Modifier.then(scrollMod)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title column the remaining width and keeps the CLOSE chip
                // at the right edge; the subtitle is cut to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    if (subtitle.isNotEmpty()) {
                        Text(subtitle, color = Color(0xFF7BE8FF), fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // highlighted only decides whether a CLOSE chip is shown, and that chip calls
                // onDismiss.
                if (highlighted) {
                    Spacer(Modifier.width(12.dp))
                    Y2kActionChipButton("CLOSE", Color(0xFF1A3A7A), Color(0xFF8DB9F2), onDismiss)
                }
            }

            Spacer(Modifier.height(10.dp))
            // A 1.5dp cyan-tinted rule separates the header from the caller's content.
            Box(Modifier.fillMaxWidth().height(1.5.dp).background(Color(0x553CEBFF)))
            Spacer(Modifier.height(12.dp))

            // content runs in this ColumnScope, so callers can use weight, as the settings list
            // does to fill the remaining height.
            content()
        }
    }
}
