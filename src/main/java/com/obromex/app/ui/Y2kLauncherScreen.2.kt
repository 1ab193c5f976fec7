package com.obromex.app.ui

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.obromex.app.R
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

private val NavyDeep = Color(0xFF050E24)

@Composable
fun Y2kBackdrop(
    glow: Boolean,
    paused: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val bg = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on Unit, so the image loads once while this stays in composition.
    LaunchedEffect(Unit) {
        bg.value = loadSampledImageBitmap(ctx, R.drawable.launcher_bg, 1920, 1080)
    }
    // Fades the image in over 320 ms once it arrives; until then only the navy fill shows.
    val fade by animateFloatAsState(
        targetValue = if (bg.value != null) 1f else 0f,
        animationSpec = tween(320),
        label = "bgFade",
    )
    // Infinite transition only while glow is on and not paused.
    val glowAlpha = if (glow && !paused) {
        val inf = rememberInfiniteTransition(label = "backdropGlow")
        inf.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(4200, easing = LinearEasing), RepeatMode.Reverse),
            label = "haloPhase",
        )
    } else null
    Box(modifier.background(NavyDeep)) {
        bg.value?.let { img ->
            Image(
                bitmap = img,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = fade },
            )
        }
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
                    val vignette = Brush.radialGradient(
                        colors = VignetteGradientColors,
                        center = Offset(w * 0.5f, h * 0.48f),
                        radius = max(w, h) * 0.72f,
                    )
                    // Line spacing tracks height, e.g. 1080 px gives about 9.8 px and roughly 110
                    // lines; the 5 px floor keeps short views from packing lines tightly and keeps
                    // the loop advancing.
                    val step = max(5f, h / 110f)
                    onDrawBehind {
                        // The cache block can run before layout gives a real size; nothing is
                        // drawn until both sides are positive.
                        if (w <= 0f || h <= 0f) return@onDrawBehind
                        drawRect(blueWash)
                        drawRect(vignette)
                        var y = 0f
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
        if (glow && glowAlpha != null) {
            Spacer(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Reading the animated value inside graphicsLayer changes only layer alpha
                        // and scale each frame, so the cached halo brush is not rebuilt.
                        val t = glowAlpha.value
                        // t runs 0 to 1 and back every 4200 ms, so alpha swings 0.72 to 1 and
                        // scale 0.96 to 1.04.
                        alpha = 0.72f + 0.28f * t
                        val s = 0.96f + 0.08f * t
                        scaleX = s
                        scaleY = s
                    }
                    .drawWithCache {
                        val w = size.width
                        val h = size.height
                        val cx = w * 0.27f
                        val cy = h * 0.45f
                        // Keeps the gradient radius positive when the height is zero, e.g. 1080 px
                        // height gives 486 px.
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
