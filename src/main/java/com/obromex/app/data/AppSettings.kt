/*
 * Holds the app's persisted settings and picks device-specific defaults for them. The first call
 * to detectGpuTier reads the GPU renderer string through a throwaway EGL context. It combines that
 * string with the SoC model and board name, and caches both renderer and tier for the life of the
 * process. defaultForDevice turns the tier into a video profile, load reads stf_settings.json over
 * those defaults and migrates older files, and save writes an instance back stamped with the
 * current version. The remaining helpers resolve app-specific directories for extracted game
 * files, cache and mods, preferring external storage.
 */
package com.obromex.app.data

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * These defaults are the base that defaultForDevice overrides per tier; touchMode, opacity, scale,
 * renderResolution and screenMode keep these values in every tier profile.
 */
data class AppSettings(
    val touchMode: TouchControlMode = TouchControlMode.AUTO,
    val globalOpacity: Float = DEFAULT_OPACITY,
    val globalScale: Float = DEFAULT_SCALE,
    val renderResolution: RenderResolution = RenderResolution.PERF_720P,
    val guestResolution: GuestResolution = GuestResolution.RES_720P,
    val msaaMode: MsaaMode = MsaaMode.GAME_DEFAULT,
    val screenMode: ScreenMode = ScreenMode.WIDE_16_9,
    val offscreenRtHalfRes: Boolean = false,
    val frameSkip30Fps: Boolean = false,
    val safeTextureResolve: Boolean = false,
    val skipIntroLogos: Boolean = true,
) {
    companion object {
        private const val LOG_TAG = "stf_xbla"

        /**
         * The settings file lives in internal filesDir, while game data, cache and mods below
         * prefer external app storage.
         */
        private const val SETTINGS_FILENAME = "stf_settings.json"
        /**
         * A file written with a lower settingsVersion, or with none, which load reads as 1, goes
         * through the migration branch in load; raising this sends every existing file through it
         * once.
         */
        private const val CURRENT_SETTINGS_VERSION = 3

        const val DEFAULT_OPACITY = 0.82f
        /**
         * Opacity and scale are clamped to these bounds when loading and again before saving, so
         * save never writes out-of-range values.
         */
        const val MIN_OPACITY = 0.2f
        const val MAX_OPACITY = 1.0f
        const val DEFAULT_SCALE = 1.0f
        const val MIN_SCALE = 0.65f
        const val MAX_SCALE = 1.45f

        enum class GpuTier {
            LOW_TIER,
            MID_TIER,
            HIGH_TIER,
        }

        /**
         * Both caches stay set for the process lifetime; an empty renderer string from a failed
         * probe is cached too, so the probe is not retried.
         */
        @Volatile
        private var cachedGpuTier: GpuTier? = null

        @Volatile
        private var cachedGpuRenderer: String? = null

        /**
         * Builds a minimal offscreen ES 2 context only to read GL_RENDERER; any failed step, or
         * any exception caught by runCatching, yields an empty string.
         */
        private fun queryEglRendererString(): String {
            cachedGpuRenderer?.let { return it }

            val renderer = runCatching {
                val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                if (display == EGL14.EGL_NO_DISPLAY) return@runCatching ""

                val version = IntArray(2)
                // The version array receives major and minor at offsets 0 and 1; the values are
                // not read afterwards.
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) return@runCatching ""
                try {
                    val cfgAttribs = intArrayOf(
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_NONE,
                    )
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val nConfigs = IntArray(1)
                    // Asks for one config that supports both pbuffer surfaces and ES 2 rendering;
                    // with zero matches there is nothing to bind.
                    if (!EGL14.eglChooseConfig(display, cfgAttribs, 0, configs, 0, 1, nConfigs, 0) ||
                        nConfigs[0] <= 0) return@runCatching ""

                    val cfg = configs[0] ?: return@runCatching ""
                    val surfAttribs = intArrayOf(
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE,
                    )
                    // A 1x1 pbuffer is enough because nothing is drawn; glGetString only needs
                    // some context and surface current on this thread.
                    val surface = EGL14.eglCreatePbufferSurface(display, cfg, surfAttribs, 0)
                    val ctxAttribs = intArrayOf(
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE,
                    )
                    val context = EGL14.eglCreateContext(display, cfg, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0)
                    // If only one of the two was created, it is released here, because the inner
                    // finally below is reached only once both exist.
                    if (surface == EGL14.EGL_NO_SURFACE || context == EGL14.EGL_NO_CONTEXT) {
                        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
                        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
                        return@runCatching ""
                    }

                    try {
                        // The previous draw and read surfaces and context are captured so that a
                        // thread which already had a context current gets it back after probing.
                        val oldDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
                        val oldRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
                        val oldCtx = EGL14.eglGetCurrentContext()
                        if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                            val name = GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
                            // Restore whatever was current before probing.
                            EGL14.eglMakeCurrent(display, oldDraw, oldRead, oldCtx)
                            name
                        } else {
                            ""
                        }
                    } finally {
                        // Context and surface are destroyed before the outer finally terminates
                        // the display; the nested try blocks enforce that order.
                        EGL14.eglDestroyContext(display, context)
                        EGL14.eglDestroySurface(display, surface)
                    }
                } finally {
                    EGL14.eglTerminate(display)
                }
            }.getOrDefault("")

            cachedGpuRenderer = renderer
            return renderer
        }

        fun detectGpuRenderer(): String = queryEglRendererString()

        /**
         * Classifies by lowercase substring checks in priority order high, mid, low. Anything
         * matching none of them is treated as HIGH_TIER, including an empty renderer with no
         * matching SoC or board.
         */
        fun detectGpuTier(): GpuTier {
            cachedGpuTier?.let { return it }

            val renderer = queryEglRendererString().lowercase()
            // Build.SOC_MODEL exists only from API 31, so older devices are classified on renderer
            // and board alone.
            val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (Build.SOC_MODEL ?: "").lowercase()
            } else {
                ""
            }
            val board = (Build.BOARD ?: "").lowercase()

            val high =
                renderer.contains("mali-g615") ||
                        renderer.contains("mali-g710") ||
                        renderer.contains("mali-g715") ||
                        renderer.contains("mali-g720") ||
                        renderer.contains("immortalis") ||
                        renderer.contains("xclipse")

            val mid =
                !high && (
                        renderer.contains("mali-g68") ||
                                renderer.contains("mali-g77") ||
                                renderer.contains("mali-g78")
                        )

            // SoC and board matches count only when the renderer matched neither the high nor the
            // mid list. For example, a renderer containing "xclipse" on a board named "bengal"
            // still yields HIGH_TIER.
            val low =
                !high && !mid && (
                        renderer.contains("adreno (tm) 610") ||
                                renderer.contains("adreno 610") ||
                                renderer.contains("adreno (tm) 612") ||
                                renderer.contains("adreno 612") ||
                                renderer.contains("adreno (tm) 50") ||
                                renderer.contains("adreno 50") ||
                                renderer.contains("mali-g52") ||
                                renderer.contains("mali-g57") ||
                                renderer.contains("mali-g71") ||
                                renderer.contains("powervr") ||
                                soc.contains("sm6225") ||
                                soc.contains("sm6115") ||
                                soc.contains("sm4250") ||
                                soc.contains("sm4350") ||
                                board.contains("bengal") ||
                                board.contains("khaje")
                        )

            val tier = when {
                low -> GpuTier.LOW_TIER
                mid -> GpuTier.MID_TIER
                else -> GpuTier.HIGH_TIER
            }
            cachedGpuTier = tier

            // The log text only describes each tier's profile; the values actually applied come
            // from defaultForDevice.
            Log.i(
                LOG_TAG,
                "GPU auto-detect: renderer='$renderer', soc='$soc', board='$board' -> " +
                        when (tier) {
                            GpuTier.LOW_TIER -> "LOW_TIER (Guest 480p + 1x MSAA + Half-Res RTT 0.5x [UI 1.0x] + 30 FPS Frame Skip + Skip Intro)"
                            GpuTier.MID_TIER -> "MID_TIER (Guest 480p + 1x MSAA + Half-Res RTT 0.5x [UI 1.0x] + 30 FPS Frame Skip + Skip Intro)"
                            GpuTier.HIGH_TIER -> "HIGH_TIER (Guest 720p + Game Default MSAA + Full-Res RTT + Native 60 FPS + Skip Intro)"
                        },
            )

            return tier
        }

        fun isLowTierMobileGpu(): Boolean = detectGpuTier() == GpuTier.LOW_TIER

        /**
         * The LOW_TIER and MID_TIER profiles differ only in safeTextureResolve, and the HIGH_TIER
         * profile is equal to a plain AppSettings() with all constructor defaults.
         */
        fun defaultForDevice(): AppSettings {
            return when (detectGpuTier()) {
                GpuTier.LOW_TIER -> AppSettings(
                    guestResolution = GuestResolution.RES_480P,
                    msaaMode = MsaaMode.OFF_1X,
                    offscreenRtHalfRes = true,
                    frameSkip30Fps = true,
                    safeTextureResolve = true,
                    skipIntroLogos = true,
                )
                GpuTier.MID_TIER -> AppSettings(
                    guestResolution = GuestResolution.RES_480P,
                    msaaMode = MsaaMode.OFF_1X,
                    offscreenRtHalfRes = true,
                    frameSkip30Fps = true,
                    safeTextureResolve = false,
                    skipIntroLogos = true,
                )
                GpuTier.HIGH_TIER -> AppSettings(
                    guestResolution = GuestResolution.RES_720P,
                    msaaMode = MsaaMode.GAME_DEFAULT,
                    offscreenRtHalfRes = false,
                    frameSkip30Fps = false,
                    safeTextureResolve = false,
                    skipIntroLogos = true,
                )
            }
        }

        /**
         * Returns the device defaults when the file is missing, and also when reading or parsing
         * throws, since the whole body runs inside runCatching.
         */
        fun load(context: Context): AppSettings {
            val fallback = defaultForDevice()
            val file = File(context.filesDir, SETTINGS_FILENAME)
            if (!file.isFile) return fallback
            return runCatching {
                val json = JSONObject(file.readText(Charsets.UTF_8))
                // A file without settingsVersion counts as version 1 and is therefore migrated.
                val oldVersion = json.optInt("settingsVersion", 1)
                val touchMode = TouchControlMode.fromKey(json.optString("touchMode", fallback.touchMode.key))
                // A missing value takes the default, and NaN also falls back to it; out-of-range
                // values are clamped, so a stored 1.7 becomes 1.0 and 0.05 becomes 0.2.
                val opacity = json.optDouble("globalOpacity", DEFAULT_OPACITY.toDouble())
                    .toFloat()
                    .takeIf { !it.isNaN() }
                    ?.coerceIn(MIN_OPACITY, MAX_OPACITY)
                    ?: DEFAULT_OPACITY
                val scale = json.optDouble("globalScale", DEFAULT_SCALE.toDouble())
                    .toFloat()
                    .takeIf { !it.isNaN() }
                    ?.coerceIn(MIN_SCALE, MAX_SCALE)
                    ?: DEFAULT_SCALE

                // Read before the version check because both the migration and the full-load path
                // keep the stored intro choice.
                val skipIntroLogos = json.optBoolean("skipIntroLogos", fallback.skipIntroLogos)

                // Versioned migration: bump per-device video profile defaults when the
                // profile/tier model changes, but never overwrite the user's touch
                // preferences or intro-skip choice.
                if (oldVersion < CURRENT_SETTINGS_VERSION) {
                    // Re-evaluate defaults for this specific device (GPU/SOC/Board)
                    val updated = fallback.copy(
                        touchMode = touchMode,
                        globalOpacity = opacity,
                        globalScale = scale,
                        skipIntroLogos = skipIntroLogos,
                    )
                    // For example, a version 2 file with its own msaaMode and guest resolution
                    // gets the tier's MSAA, guest resolution, render-target and frame-skip flags
                    // instead. Only touch mode, opacity, scale and the intro choice survive.
                    Log.i(LOG_TAG, "Migrated stf_settings.json v$oldVersion -> v$CURRENT_SETTINGS_VERSION (video defaults refreshed for device, touch/intro preserved)")
                    // Saving here stamps the file with the current version, so the next load takes
                    // the full path below and keeps whatever the user changes afterwards.
                    updated.save(context)
                    return@runCatching updated
                }

                // ── v3 path: full load with current model ─────────────────────────────────
                // Guest resolution: new key takes priority; old key (internalRenderScale) is mapped.
                val guestKey = if (json.has("guestResolution")) {
                    // The newer key wins when both are present, and save writes only
                    // guestResolution, so an internalRenderScale value is read but never written
                    // back.
                    json.optString("guestResolution")
                } else if (json.has("internalRenderScale")) {
                    json.optString("internalRenderScale")
                } else {
                    null
                }

                val renderResolution = RenderResolution.fromKey(
                    json.optString("renderResolution", fallback.renderResolution.key),
                )

                // When neither key is present, guestKey is null; whenever fromKey returns null,
                // the device profile's guest resolution is used.
                val guestResolution = GuestResolution.fromKey(guestKey) ?: fallback.guestResolution

                // msaaMode and screenMode pass null when the key is absent, and a null result is
                // replaced by the device default when the instance is built below.
                val msaaMode = MsaaMode.fromKey(
                    if (json.has("msaaMode")) json.optString("msaaMode") else null,
                )

                val screenMode = ScreenMode.fromKey(
                    if (json.has("screenMode")) json.optString("screenMode") else null,
                )

                // Boolean flags absent from the file take the device profile's values, so a
                // current-version file missing a key still follows the detected tier.
                AppSettings(
                    touchMode = touchMode,
                    globalOpacity = opacity,
                    globalScale = scale,
                    renderResolution = renderResolution,
                    guestResolution = guestResolution,
                    msaaMode = msaaMode ?: fallback.msaaMode,
                    screenMode = screenMode ?: fallback.screenMode,
                    offscreenRtHalfRes = json.optBoolean("offscreenRtHalfRes", fallback.offscreenRtHalfRes),
                    frameSkip30Fps = json.optBoolean("frameSkip30Fps", fallback.frameSkip30Fps),
                    safeTextureResolve = json.optBoolean("safeTextureResolve", fallback.safeTextureResolve),
                    skipIntroLogos = skipIntroLogos,
                )
            }.getOrDefault(fallback)
        }

        /** External app-specific storage for extracted game files (_unpacked). */
        fun getUnpackedDir(context: Context): File {
            // getExternalFilesDir returns null when shared storage is unavailable, and then
            // internal filesDir is used, so this path can differ between runs.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            return File(base, "_unpacked")
        }

        /** External app-specific cache directory, kept separate from _unpacked. */
        fun getCacheDir(context: Context): File {
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            // A sibling of _unpacked under the same base, so clearing either directory leaves the
            // other untouched.
            return File(base, "cache")
        }

        fun getDefaultXexFile(context: Context): File =
            File(getUnpackedDir(context), "default.xex")

        /** True when extracted game data is present and non-empty (real default.xex found). */
        fun hasValidGameData(context: Context): Boolean {
            val xex = getDefaultXexFile(context)
            // An empty default.xex counts as no game data, as does a directory at that path.
            return xex.isFile && xex.length() > 0L
        }

        /** External app-specific storage for mods/overrides. */
        fun getModsDir(context: Context): File {
            // Same base selection as the other directories, so mods land beside _unpacked and
            // cache.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            return File(base, "mods")
        }

        /**
         * Ensures the mods directory exists and returns it.
         */
        fun ensureModsDir(context: Context): File {
            val dir = getModsDir(context)
            // mkdirs also creates any missing parent directories, and nothing is created when the
            // path already exists.
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
    }

    /**
     * Clamps opacity and scale, then overwrites the whole file with JSON indented by two spaces.
     * Any write error is discarded, so callers get no signal of failure.
     */
    fun save(context: Context) {
        val sanitized = copy(
            globalOpacity = globalOpacity.coerceIn(MIN_OPACITY, MAX_OPACITY),
            globalScale = globalScale.coerceIn(MIN_SCALE, MAX_SCALE),
        )
        val file = File(context.filesDir, SETTINGS_FILENAME)
        runCatching {
            file.writeText(
                JSONObject().apply {
                    // Writing the current version here is what lets load skip migration on the
                    // next read.
                    put("settingsVersion", CURRENT_SETTINGS_VERSION)
                    put("touchMode", sanitized.touchMode.key)
                    put("globalOpacity", sanitized.globalOpacity)
                    put("globalScale", sanitized.globalScale)
                    put("renderResolution", sanitized.renderResolution.key)
                    put("guestResolution", sanitized.guestResolution.key)
                    put("msaaMode", sanitized.msaaMode.key)
                    put("screenMode", sanitized.screenMode.key)
                    put("offscreenRtHalfRes", sanitized.offscreenRtHalfRes)
                    put("frameSkip30Fps", sanitized.frameSkip30Fps)
                    put("safeTextureResolve", sanitized.safeTextureResolve)
                    put("skipIntroLogos", sanitized.skipIntroLogos)
                }.toString(2),
                Charsets.UTF_8,
            )
        }
    }
}
